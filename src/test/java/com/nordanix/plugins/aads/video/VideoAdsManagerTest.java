/*
 * Checks the rules each video manager keeps, one network at a time and through the composite from
 * the builder. Every event a manager sends is flattened by the recorder into one string, so each
 * test compares a list. setUp sets how many videos each network offers and its reward, and started
 * runs init, addCallbacks and resume in that order before any preload or show. Each test shows
 * that events come in phase order and that events sent outside a phase are dropped.
 */
package com.nordanix.plugins.aads.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.FlurryAds;
import com.jirbo.adcolony.AdColony;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.tapjoy.TapjoyVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the video managers rest on, with the ad services' stand-ins behind them. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdsManagerTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Keeps only the source, and the completion flag, reward amount or failure message, so
     * placements never affect a comparison.
     */
    private final VideoAdsManager.Callbacks recorder = new VideoAdsManager.Callbacks() {
        @Override
        public void onVideoStarted(String source, String placement) {
            events.add("started " + source);
        }

        @Override
        public void onVideoFinished(String source, String placement, boolean completed) {
            events.add("finished " + source + " " + completed);
        }

        @Override
        public void onVideoRewardReceived(String source, String placement, Reward reward) {
            events.add("reward " + source + " " + reward.getAmount());
        }

        @Override
        public void onVideoPreloaded(String source, String placement) {
            events.add("preloaded " + source);
        }

        @Override
        public void onVideoFailed(String source, String placement, Throwable throwable) {
            events.add("failed " + source + ": " + throwable.getMessage());
        }
    };
    private AAdsPlatformEnvironment host;

    @Before
    public void setUp() {
        // AdColony's reward is 5 and Tapjoy's is 10; Flurry's amount comes from the number given
        // to initFlurry.
        AdColony.offer(true, 3, 5, true, true);
        FlurryAds.offer(3, true);
        TapjoyVideo.offer(3, 10, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = () -> activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Callbacks are added after init and before resume, so the manager is set up and active before
     * the test calls it.
     */
    private <M extends VideoAdsManager> M started(M manager) {
        manager.init();
        manager.addCallbacks(recorder);
        manager.resume();
        return manager;
    }

    @Test
    public void aShowDuringPreloadingRunsOnceThePreloadIsDone() {
        TapjoyVideoManager manager = started(new TapjoyVideoManager());
        manager.preload("p");
        manager.show("p");
        // Nothing is reported before the looper idles: the show waits for the preload instead of
        // running at once or being dropped.
        assertEquals(Arrays.asList(), events);

        idle();
        assertEquals(Arrays.asList("preloaded tapjoy", "started tapjoy", "reward tapjoy 10", "finished tapjoy true"),
                events);
    }

    @Test
    public void eventsOutsideTheirPhaseAreDropped() {
        TapjoyVideoManager manager = started(new TapjoyVideoManager());
        // None of these calls follows a preload or a show, so the manager passes none of them on.
        manager.onVideoPreloaded("tapjoy", "p");
        manager.onVideoStarted("tapjoy", "p");
        manager.onVideoFinished("tapjoy", "p", true);
        manager.onVideoFailed("tapjoy", "p", new Exception("stray"));
        assertEquals(Arrays.asList(), events);

        // With one video that is not watched, the show reports finished false and no reward, and
        // the stray preloaded call after it is dropped.
        TapjoyVideo.offer(1, 10, false);
        manager.show("p");
        idle();
        manager.onVideoPreloaded("tapjoy", "p");
        assertEquals(Arrays.asList("preloaded tapjoy", "started tapjoy", "finished tapjoy false"), events);
    }

    @Test
    public void theCompositeTriesEachNetworkInTheOrderAdded() {
        // AdColony has no video, so the composite moves on to Flurry, whose reward is the 2 given
        // to initFlurry.
        AdColony.offer(true, 0, 5, true, true);
        VideoAdsManager manager = started(new VideoAdsManager.Builder(host).initAdColony("app", "zone", null)
                .initFlurry("space", 2).initTapjoy().build());
        manager.preload("p");
        idle();
        manager.show("p");
        idle();
        assertEquals(Arrays.asList("preloaded flurry", "started flurry", "reward flurry 2", "finished flurry true"),
                events);

        events.clear();
        // All three networks now have no video, so the only event is one failure from Tapjoy, the
        // last in the chain.
        FlurryAds.offer(0, true);
        TapjoyVideo.offer(0, 10, true);
        manager.preload("p");
        idle();
        assertEquals(Arrays.asList("failed tapjoy: No video available"), events);
    }

    @Test
    public void adColonyRefusesAnUnpaidZoneAndDropsAnUnsuccessfulReward() {
        // With the first flag false the zone is refused, and the failure names the zone.
        AdColony.offer(false, 3, 5, true, true);
        AdColonyManager unpaid = started(new AdColonyManager(host, "app", "zone", null));
        unpaid.preload("p");
        idle();
        assertEquals(Arrays.asList("failed adcolony: Not paid zone: zone"), events);

        events.clear();
        // With the fourth flag false the show still runs but the reward is not passed on.
        AdColony.offer(true, 3, 5, false, true);
        AdColonyManager manager = started(new AdColonyManager(host, "app", "zone", null));
        manager.show("p");
        idle();
        assertEquals(Arrays.asList("preloaded adcolony", "started adcolony", "finished adcolony true"), events);
    }

    @Test
    public void adColonyReportsASkippedVideoAsNotCompleted() {
        // With the last flag false the video counts as skipped, so finished carries false and no
        // reward is passed on.
        AdColony.offer(true, 3, 5, true, false);
        AdColonyManager manager = started(new AdColonyManager(host, "app", "zone", null));
        manager.show("p");
        idle();
        assertEquals(Arrays.asList("preloaded adcolony", "started adcolony", "finished adcolony false"), events);
    }
}
