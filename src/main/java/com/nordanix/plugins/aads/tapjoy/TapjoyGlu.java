/*
 * Relays the Tapjoy video service's listener events to a single static callbacks object, tagging
 * each with the source "tapjoy" and the placement the event names. The callbacks field and the
 * listener are shared by the whole process, so setting new callbacks replaces the old ones for
 * every placement. Preload and show calls go straight to TapjoyVideo; their results come back only
 * through the listener, and only while callbacks are set. A failure string becomes an Exception's
 * message, and earned currency becomes a SimpleReward whose item is the placement.
 */
package com.nordanix.plugins.aads.tapjoy;

import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.video.EmptyCallbacks;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.tapjoy.TapjoyVideo;

/**
 * Drives the Tapjoy video service and passes each of its events to the video ads callbacks set.
 */
public class TapjoyGlu {
    private static final String SOURCE = "tapjoy";

    /**
     * Never null: it falls back to the empty callbacks, so the listener can call it without a
     * check even if an event arrives after callbacks were cleared.
     */
    private static VideoAdsManager.Callbacks sVideoAdsCallbacks = EmptyCallbacks.INSTANCE;

    private static final TapjoyVideo.Listener sVideoListener = new TapjoyVideo.Listener() {
        @Override
        public void onVideoReady(String placement) {
            sVideoAdsCallbacks.onVideoPreloaded(SOURCE, placement);
        }

        @Override
        public void onVideoStart(String placement) {
            sVideoAdsCallbacks.onVideoStarted(SOURCE, placement);
        }

        @Override
        public void onVideoError(String placement, String error) {
            sVideoAdsCallbacks.onVideoFailed(SOURCE, placement, new Exception(error));
        }

        @Override
        public void onVideoComplete(String placement, boolean watched) {
            sVideoAdsCallbacks.onVideoFinished(SOURCE, placement, watched);
        }

        @Override
        public void onEarnedCurrency(String placement, int amount) {
            // The placement is passed as the reward's item, so a reward of 10 for placement
            // "videoads" reads source=tapjoy, amount=10, item=videoads.
            sVideoAdsCallbacks.onVideoRewardReceived(SOURCE, placement, new SimpleReward(SOURCE, amount, placement));
        }
    };

    /**
     * @param callbacks the callbacks that get the video events; null clears them
     */
    public static void setVideoAdsCallbacks(VideoAdsManager.Callbacks callbacks) {
        sVideoAdsCallbacks = callbacks != null ? callbacks : EmptyCallbacks.INSTANCE;
        // The callbacks are stored before the listener is attached, so the first event the
        // listener relays already finds them; null detaches the listener so Tapjoy events stop
        // reaching any callbacks.
        TapjoyVideo.setListener(callbacks != null ? sVideoListener : null);
    }

    public static void preloadVideoAd(String placement) {
        TapjoyVideo.cacheVideo(placement);
    }

    public static void showVideoAd(String placement) {
        TapjoyVideo.showVideo(placement);
    }
}
