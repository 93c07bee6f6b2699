/*
 * Gives a do-nothing Callbacks singleton for places that need a Callbacks but should ignore every
 * event; the private constructor keeps INSTANCE the only object.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;

public class EmptyCallbacks implements VideoAdsManager.Callbacks {
    public static final VideoAdsManager.Callbacks INSTANCE = new EmptyCallbacks();

    private EmptyCallbacks() {
    }

    @Override
    public void onVideoPreloaded(String source, String placement) {
    }

    @Override
    public void onVideoStarted(String source, String placement) {
    }

    @Override
    public void onVideoFailed(String source, String placement, Throwable failure) {
    }

    @Override
    public void onVideoFinished(String source, String placement, boolean watched) {
    }

    @Override
    public void onVideoRewardReceived(String source, String placement, Reward reward) {
    }
}
