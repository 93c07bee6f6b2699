package com.nordanix.plugins.aads;

/**
 * A reward given for an ad. A negative amount means that no reward is provided.
 */
public interface Reward {

    int getAmount();
}
