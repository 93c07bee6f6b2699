package com.nordanix.plugins.aads;

/**
 * An offer wall that the host hands in.
 */
public interface OfferWall {

    void launchOfferWall();
}
