// Stand-in for the Flurry ad service (its SDK is not served here). It serves full-screen video ads to
// the one listener set: by default each ad space has a few ads that are watched to the end; only a
// test's own call to offer() changes that. Each event is posted to the main thread in turn.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public class FlurryAds {
    private static final Set<String> sFetchedSpaces = new HashSet<String>();
    private static FlurryAdListener sListener;
    private static int sAvailableAds = 3;
    private static boolean sWatchedToEnd = true;

    public static void offer(int availableAds, boolean watchedToEnd) {
        sAvailableAds = availableAds;
        sWatchedToEnd = watchedToEnd;
        sFetchedSpaces.clear();
    }

    public static void setAdListener(FlurryAdListener listener) {
        sListener = listener;
    }

    public static void fetchAd(Context context, final String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
        final boolean received = sAvailableAds > 0;
        if (received) {
            sAvailableAds--;
            sFetchedSpaces.add(adSpace);
        }
        post(() -> {
            if (received) {
                sListener.spaceDidReceiveAd(adSpace);
            } else {
                sListener.spaceDidFailToReceiveAd(adSpace);
            }
        });
    }

    public static void displayAd(Context context, final String adSpace, ViewGroup viewGroup) {
        if (!sFetchedSpaces.remove(adSpace)) {
            post(() -> sListener.onRenderFailed(adSpace));
            return;
        }
        final boolean watched = sWatchedToEnd;
        post(() -> {
            if (sListener.shouldDisplayAd(adSpace, FlurryAdType.VIDEO_TAKEOVER)) {
                sListener.onRendered(adSpace);
                sListener.onAdOpened(adSpace);
                if (watched) {
                    sListener.onVideoCompleted(adSpace);
                }
                sListener.onAdClosed(adSpace);
            }
        });
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sListener != null) {
                event.run();
            }
        });
    }
}
