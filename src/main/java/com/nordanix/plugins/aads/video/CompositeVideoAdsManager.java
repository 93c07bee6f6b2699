/*
 * Tries a list of child managers in order, one at a time. Each child failure moves on to the next
 * child, until one reports preloaded or all have failed. mVideoAdIndex holds the child currently
 * tried or chosen, and show goes to that child. Child events reach the composite through one
 * CallbacksImpl, which is registered at init and removed at destroy.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class CompositeVideoAdsManager extends VideoAdsManager {
    private final XLogger mLog = getLogger();

    private final List<VideoAdsManager> mVideoAds = new ArrayList<VideoAdsManager>();
    private final Callbacks mCallbacks;
    /**
     * -1 when idle; it is set back to -1 when every child has failed or when a video finishes.
     */
    private int mVideoAdIndex;

    public CompositeVideoAdsManager() {
        super(getLogger());
        mCallbacks = new CallbacksImpl();
        resetState();
    }

    private static XLogger getLogger() {
        return XLoggerFactory.getXLogger(CompositeVideoAdsManager.class);
    }

    /**
     * Children must be added before init, because initCore initializes and subscribes to only the
     * children present then.
     */
    public void add(VideoAdsManager manager) {
        mVideoAds.add(manager);
    }

    @Override
    protected void initCore() {
        for (VideoAdsManager manager : mVideoAds) {
            manager.init();
            manager.addCallbacks(mCallbacks);
        }
    }

    @Override
    protected void destroyCore() {
        for (VideoAdsManager manager : mVideoAds) {
            if (mCallbacks != null) {
                manager.removeCallbacks(mCallbacks);
            }
            manager.destroy();
        }
    }

    @Override
    protected void resumeCore() {
        for (VideoAdsManager manager : mVideoAds) {
            manager.resume();
        }
    }

    @Override
    protected void pauseCore() {
        for (VideoAdsManager manager : mVideoAds) {
            manager.pause();
        }
    }

    @Override
    protected void preloadCore(String placement) {
        // Throws if a preload is still running or a preloaded ad is waiting, since the index is
        // not -1 in either case.
        Preconditions.checkState(mVideoAdIndex == -1, "mVideoAdIndex != -1");
        mVideoAdIndex = -1;
        preloadNextAd(null, placement, null);
    }

    @Override
    protected void showCore(String placement) {
        Preconditions.checkState(mVideoAdIndex >= 0, "video ad is not preloaded");

        VideoAdsManager manager = mVideoAds.get(mVideoAdIndex);
        manager.show(placement);
    }

    private void resetState() {
        mVideoAdIndex = -1;
    }

    private void preloadNextAd(String source, String placement, Throwable failure) {
        // With two children, preload moves the index from -1 to 0. If child 0 fails it moves to 1,
        // and if child 1 also fails it reaches 2, which is at least size 2, so it resets and
        // reports failure.
        mVideoAdIndex++;

        if (mVideoAdIndex >= mVideoAds.size()) {
            mLog.debug("No video ads available");
            resetState();
            // Reports the last child's source and failure, or nulls when the list is empty.
            onVideoFailed(source, placement, failure);
        } else {
            VideoAdsManager manager = mVideoAds.get(mVideoAdIndex);
            manager.preload(placement);
        }
    }

    private class CallbacksImpl implements Callbacks {
        @Override
        public void onVideoPreloaded(String source, String placement) {
            CompositeVideoAdsManager.this.onVideoPreloaded(source, placement);
        }

        @Override
        public void onVideoStarted(String source, String placement) {
            CompositeVideoAdsManager.this.onVideoStarted(source, placement);
        }

        @Override
        public void onVideoFailed(String source, String placement, Throwable failure) {
            // Any child failure, including one during a show, is not forwarded; it starts a
            // preload of the next child.
            CompositeVideoAdsManager.this.preloadNextAd(source, placement, failure);
        }

        @Override
        public void onVideoFinished(String source, String placement, boolean watched) {
            // Reset comes before forwarding, so a listener can start a new preload from inside
            // onVideoFinished.
            CompositeVideoAdsManager.this.resetState();
            CompositeVideoAdsManager.this.onVideoFinished(source, placement, watched);
        }

        @Override
        public void onVideoRewardReceived(String source, String placement, Reward reward) {
            CompositeVideoAdsManager.this.onVideoRewardReceived(source, placement, reward);
        }
    }
}
