// Stand-in for the AdColony video ad service (its SDK is not served here). It serves rewarded
// videos for the zones it was configured with: by default each zone is a V4VC (rewarded) zone with
// a few views that are each watched to the end and pay a reward; only a test's own call to offer()
// changes that.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdColony {
    private static final List<String> sZones = new ArrayList<String>();
    private static final List<AdColonyV4VCListener> sRewardListeners = new ArrayList<AdColonyV4VCListener>();
    private static boolean sZoneV4VC = true;
    private static int sAvailableViews = 3;
    private static int sRewardAmount = 5;
    private static boolean sRewardSuccess = true;
    private static boolean sWatched = true;
    private static boolean sPaused;

    public static void offer(boolean zoneV4VC, int availableViews, int rewardAmount, boolean rewardSuccess,
            boolean watched) {
        sZoneV4VC = zoneV4VC;
        sAvailableViews = availableViews;
        sRewardAmount = rewardAmount;
        sRewardSuccess = rewardSuccess;
        sWatched = watched;
    }

    public static void setCustomID(String customId) {
    }

    public static void configure(Activity activity, String clientOptions, String appId, String... zones) {
        sZones.clear();
        sZones.addAll(Arrays.asList(zones));
    }

    public static void pause() {
        sPaused = true;
    }

    public static void resume(Activity activity) {
        sPaused = false;
    }

    public static boolean isZoneV4VC(String zone) {
        return sZoneV4VC && sZones.contains(zone);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        sRewardListeners.add(listener);
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener) {
        sRewardListeners.remove(listener);
    }

    static int availableViews(String zone) {
        return sZones.contains(zone) ? sAvailableViews : 0;
    }

    /**
     * Plays one view of the zone: it starts, pays its reward if watched to the end and finishes,
     * each step posted in turn.
     */
    static void play(final AdColonyAd ad, final AdColonyAdListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        ad.mShown = false;
        ad.mSkipped = false;
        if (sPaused || availableViews(ad.mZone) <= 0) {
            handler.post(() -> listener.onAdColonyAdAttemptFinished(ad));
            return;
        }
        sAvailableViews--;
        ad.mShown = true;
        ad.mSkipped = !sWatched;
        final AdColonyV4VCReward reward = new AdColonyV4VCReward(sRewardSuccess, sRewardAmount);
        handler.post(() -> listener.onAdColonyAdStarted(ad));
        if (sWatched) {
            handler.post(() -> {
                for (AdColonyV4VCListener l : new ArrayList<AdColonyV4VCListener>(sRewardListeners)) {
                    l.onAdColonyV4VCReward(reward);
                }
            });
        }
        handler.post(() -> listener.onAdColonyAdAttemptFinished(ad));
    }
}
