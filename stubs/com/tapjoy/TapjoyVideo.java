// Stand-in for the Tapjoy video ad service (its SDK is not served here). It caches and plays
// rewarded videos for the one listener set: by default a few videos, each watched to the end and
// paying a reward; only a test's own call to offer() changes that. Each event is posted to the main
// thread in turn.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TapjoyVideo {

    public interface Listener {
        void onVideoReady(String placement);

        void onVideoStart(String placement);

        void onVideoError(String placement, String error);

        void onVideoComplete(String placement, boolean watched);

        void onEarnedCurrency(String placement, int amount);
    }

    private static Listener sListener;
    private static int sAvailableVideos = 3;
    private static int sRewardAmount = 10;
    private static boolean sWatchedToEnd = true;
    private static boolean sCached;

    public static void offer(int availableVideos, int rewardAmount, boolean watchedToEnd) {
        sAvailableVideos = availableVideos;
        sRewardAmount = rewardAmount;
        sWatchedToEnd = watchedToEnd;
        sCached = false;
    }

    public static void setListener(Listener listener) {
        sListener = listener;
    }

    public static void cacheVideo(final String placement) {
        if (sCached || sAvailableVideos > 0) {
            if (!sCached) {
                sAvailableVideos--;
                sCached = true;
            }
            post(() -> sListener.onVideoReady(placement));
        } else {
            post(() -> sListener.onVideoError(placement, "No video available"));
        }
    }

    public static void showVideo(final String placement) {
        if (!sCached) {
            post(() -> sListener.onVideoError(placement, "No video cached"));
            return;
        }
        sCached = false;
        final boolean watched = sWatchedToEnd;
        final int amount = sRewardAmount;
        post(() -> sListener.onVideoStart(placement));
        if (watched) {
            post(() -> sListener.onEarnedCurrency(placement, amount));
        }
        post(() -> sListener.onVideoComplete(placement, watched));
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sListener != null) {
                event.run();
            }
        });
    }
}
