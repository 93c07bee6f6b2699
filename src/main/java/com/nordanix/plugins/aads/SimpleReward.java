package com.nordanix.plugins.aads;

/**
 * A reward of some amount of an item, from one ad source.
 */
public class SimpleReward implements Reward {
    private final String mSource;
    private final int mAmount;
    private final String mItem;

    public SimpleReward(String source, int amount, String item) {
        mSource = source;
        mAmount = amount;
        mItem = item;
    }

    @Override
    public int getAmount() {
        return mAmount;
    }

    @Override
    public String toString() {
        return "SimpleReward{source=" + mSource + ", amount=" + mAmount + ", item=" + mItem + "}";
    }
}
