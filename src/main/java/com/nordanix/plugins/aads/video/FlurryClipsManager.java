/*
 * Drives Flurry full-screen ads for one ad space and turns Flurry's listener events into
 * VideoAdsManager events. preloadCore fetches into a fresh FrameLayout, and showCore displays into
 * that same container. resetState detaches the container and clears per-ad state when an ad closes
 * or fails. The class registers itself as Flurry's ad listener at init and clears it at destroy,
 * reporting events for its stored placement rather than the ad space Flurry passes.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.SimpleReward;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FlurryClipsManager extends VideoAdsManager implements FlurryAdListener {
    private static final String SOURCE = "flurry";

    private final XLogger mLog = getLogger();
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final String mAdSpace;
    /**
     * Fixed amount granted on every completed clip.
     */
    private final int mRewardAmount;

    private String mPlacement;
    private ViewGroup mViewGroup;
    /**
     * Set when a clip completes and read when the ad closes; resetState clears it.
     */
    private boolean mWatched;

    protected FlurryClipsManager(AAdsPlatformEnvironment platformEnvironment, String adSpace, int rewardAmount) {
        super(getLogger());

        mPlatformEnvironment = platformEnvironment;
        mAdSpace = adSpace;
        mRewardAmount = rewardAmount;
    }

    private static XLogger getLogger() {
        return XLoggerFactory.getXLogger(FlurryClipsManager.class);
    }

    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
        // Accepts every ad Flurry offers.
        return true;
    }

    @Override
    public void onAdClosed(String adSpace) {
        mLog.entry(adSpace);
        // Copied before resetState clears them, so the finished event still carries this ad's
        // result and placement.
        final boolean watched = mWatched;
        final String placement = mPlacement;
        resetState();
        onVideoFinished(SOURCE, placement, watched);
    }

    @Override
    public void onApplicationExit(String adSpace) {
        mLog.entry(adSpace);
    }

    @Override
    public void onRendered(String adSpace) {
        mLog.entry(adSpace);
    }

    @Override
    public void onRenderFailed(String adSpace) {
        mLog.warn("onRenderFailed({})", adSpace);
        final String placement = mPlacement;
        resetState();
        onVideoFailed(SOURCE, placement, new Exception("onRenderFailed"));
    }

    @Override
    public void spaceDidReceiveAd(String adSpace) {
        mLog.entry(adSpace);
        onVideoPreloaded(SOURCE, mPlacement);
    }

    @Override
    public void spaceDidFailToReceiveAd(String adSpace) {
        mLog.warn("spaceDidFailToReceiveAd({})", adSpace);
        final String placement = mPlacement;
        resetState();
        onVideoFailed(SOURCE, placement, new Exception("spaceDidFailToReceiveAd"));
    }

    @Override
    public void onAdClicked(String adSpace) {
        mLog.entry(adSpace);
    }

    @Override
    public void onAdOpened(String adSpace) {
        mLog.entry(adSpace);
        onVideoStarted(SOURCE, mPlacement);
    }

    @Override
    public void onVideoCompleted(String adSpace) {
        mLog.entry(adSpace);
        onVideoRewardReceived(SOURCE, mPlacement, new SimpleReward(SOURCE, mRewardAmount, mPlacement));
        // The watched flag reported on close is true only if a completion arrived since the last
        // reset.
        mWatched = true;
    }

    @Override
    protected void initCore() {
        FlurryAds.setAdListener(this);
    }

    @Override
    protected void destroyCore() {
        resetState();
        FlurryAds.setAdListener(null);
    }

    @Override
    protected void preloadCore(String placement) {
        mPlacement = placement;
        Context context = mPlatformEnvironment.getCurrentActivity();
        // A new container per preload; showCore must display into the same container that fetchAd
        // was given.
        mViewGroup = new FrameLayout(context);
        FlurryAds.fetchAd(context, mAdSpace, mViewGroup, FlurryAdSize.FULLSCREEN);
    }

    @Override
    protected void showCore(String placement) {
        FlurryAds.displayAd(mPlatformEnvironment.getCurrentActivity(), mAdSpace, mViewGroup);
    }

    private void resetState() {
        final ViewGroup vg = mViewGroup;
        mViewGroup = null;

        if (vg != null) {
            // Detaches the old container from its parent, if it has one, before it is dropped.
            final ViewManager vm = (ViewManager) vg.getParent();
            if (vm != null) {
                vm.removeView(vg);
            }
        }

        mPlacement = null;
        mWatched = false;
    }
}
