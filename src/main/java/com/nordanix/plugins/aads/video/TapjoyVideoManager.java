/*
 * Forwards video events from TapjoyGlu, which it registers itself with as callbacks, to its own
 * listeners with source "tapjoy". Two flags record whether a preload or a show was requested.
 * Preloaded is forwarded only while preloading, started and finished only while showing, failure
 * while either, and rewards always.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TapjoyVideoManager extends VideoAdsManager implements VideoAdsManager.Callbacks {
    private static final String SOURCE = "tapjoy";

    private boolean mPreloading;
    private boolean mShowing;

    protected TapjoyVideoManager() {
        super(getLogger());
    }

    private static XLogger getLogger() {
        return XLoggerFactory.getXLogger(TapjoyVideoManager.class);
    }

    @Override
    public void onVideoPreloaded(String source, String placement) {
        if (mPreloading) {
            super.onVideoPreloaded(SOURCE, placement);
        }
    }

    @Override
    public void onVideoStarted(String source, String placement) {
        if (mShowing) {
            super.onVideoStarted(SOURCE, placement);
        }
    }

    @Override
    public void onVideoFailed(String source, String placement, Throwable failure) {
        // Both flags are cleared, so later failures or finishes for the same request are not
        // reported again.
        if (mPreloading || mShowing) {
            mPreloading = false;
            mShowing = false;
            super.onVideoFailed(SOURCE, placement, failure);
        }
    }

    @Override
    public void onVideoFinished(String source, String placement, boolean watched) {
        if (mShowing) {
            mPreloading = false;
            mShowing = false;
            super.onVideoFinished(SOURCE, placement, watched);
        }
    }

    @Override
    public void onVideoRewardReceived(String source, String placement, Reward reward) {
        super.onVideoRewardReceived(SOURCE, placement, reward);
    }

    @Override
    protected void initCore() {
        TapjoyGlu.setVideoAdsCallbacks(this);
    }

    @Override
    protected void destroyCore() {
        TapjoyGlu.setVideoAdsCallbacks(null);
    }

    @Override
    protected void preloadCore(String placement) {
        mPreloading = true;
        TapjoyGlu.preloadVideoAd(placement);
    }

    @Override
    protected void showCore(String placement) {
        // Showing ends the preload phase, so a late preloaded event is dropped.
        mPreloading = false;
        mShowing = true;
        TapjoyGlu.showVideoAd(placement);
    }
}
