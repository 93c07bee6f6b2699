/*
 * Drives the video ads plug-in as the game would and checks what the game object "Ads" receives,
 * read back from the log lines tagged UnityPlayer. Each test sets how many videos each ad network
 * has, builds the game activity, calls init with a manager and some offer walls, opens the screen
 * from the intent launchScreen records, and taps its buttons by resource name. tearDown calls
 * VideoAds.destroy so the next test can call init again; without init, launchScreen throws.
 */
package com.nordanix.plugins.aads.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAds;
import com.jirbo.adcolony.AdColony;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.OfferWallData;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsActivity;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.tapjoy.TapjoyVideo;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The video-ads plug-in as the game drives it: each event reaches the game object as a Unity message. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    /**
     * Resolved on each call, so it always answers with whatever activity UnityPlayer currently
     * holds.
     */
    private final AAdsPlatformEnvironment host = () -> UnityPlayer.currentActivity;
    private final List<String> wallsLaunched = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() {
        // Every network starts with videos on offer; tests that need an empty network overwrite
        // these before init.
        AdColony.offer(true, 3, 5, true, true);
        FlurryAds.offer(3, true);
        TapjoyVideo.offer(3, 10, true);
        game = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        VideoAds.destroy();
    }

    private void init(VideoAdsManager manager, String... walls) {
        List<OfferWallData> offerWalls = new ArrayList<>();
        // Each wall records its icon name when launched, so wallsLaunched shows which walls ran
        // and in what order.
        for (String icon : walls) offerWalls.add(new OfferWallData(() -> wallsLaunched.add(icon), icon));
        VideoAds.init(host, new UnityVideoAdsCallbacks(host, "Ads"), false, manager, offerWalls,
                "video_ads_glucredit_medium", "video_ads_glucredit_small");
    }

    private VideoAdsManager allNetworks() {
        return new VideoAdsManager.Builder(host).initAdColony("app", "zone", "player").initFlurry("space", 3)
                .initTapjoy().build();
    }

    private ActivityController<VideoAdsActivity> openScreen() {
        VideoAds.launchScreen();
        // launchScreen only records the intent under Robolectric; building the activity from it
        // and idling runs its setup and the preload it posts.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<VideoAdsActivity> screen = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Button button(Activity screen, String name) {
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    private static void tap(Activity screen, String name) {
        button(screen, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every message sent toward Unity so far, in the order it was logged.
     */
    private static List<String> messages() {
        List<String> ret = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) ret.add(item.msg);
        return ret;
    }

    @Test
    public void launchScreenOpensTheChoiceOrTheOnlyOfferWall() {
        // Before init there is nothing to launch, so launchScreen throws.
        assertThrows(IllegalStateException.class, VideoAds::launchScreen);

        init(allNetworks(), "video_ads_tapjoy");
        Activity screen = openScreen().get();
        assertEquals(View.VISIBLE, button(screen, "video_ads_button_offerwall_0").getVisibility());
        // The expected labels keep the U+FFFC object replacement character at the spot the text
        // marks for its inline image.
        assertEquals("EARN FREE \uFFFC WITH OFFERS", button(screen, "video_ads_button_offerwall_0").getText().toString());
        assertEquals(View.GONE, button(screen, "video_ads_button_offerwall_1").getVisibility());
        assertEquals("WATCH A VIDEO FOR FREE \uFFFC", button(screen, "video_ads_button_watch_video").getText().toString());
        assertNotNull(button(screen, "video_ads_button_watch_video").getCompoundDrawables()[0]);

        VideoAds.destroy();
        // With no manager and a single wall, launchScreen starts no screen and launches that wall
        // at once, reporting its index 0.
        init(null, "video_ads_trialpay");
        VideoAds.launchScreen();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(Collections.singletonList("video_ads_trialpay"), wallsLaunched);
        assertTrue(messages().contains("Ads.OnVideoAdsLaunchingOfferWall(0)"));

        VideoAds.destroy();
        // With no walls, the screen offers only the video button and hides the first wall button.
        init(allNetworks());
        Activity videosOnly = openScreen().get();
        assertEquals(View.VISIBLE, button(videosOnly, "video_ads_button_watch_video").getVisibility());
        assertEquals(View.GONE, button(videosOnly, "video_ads_button_offerwall_0").getVisibility());
    }

    @Test
    public void watchingAVideoRewardsAndTellsTheGame() {
        init(allNetworks(), "video_ads_tapjoy");
        ActivityController<VideoAdsActivity> screen = openScreen();
        // Opening the screen preloads once, and AdColony, the first network, answers.
        assertEquals(Collections.singletonList("Ads.OnVideoPreloaded(adcolony|videoads)"), messages());

        tap(screen.get(), "video_ads_button_watch_video");
        // The toast shows the amount 5 that the AdColony offer set in setUp.
        assertEquals("You received 5 \uFFFC", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();

        List<String> messages = messages();
        assertEquals(Arrays.asList("Ads.OnVideoPreloaded(adcolony|videoads)", "Ads.OnVideoStarted(adcolony|videoads)",
                "Ads.OnVideoRewardReceived(adcolony|videoads|5)"), messages.subList(0, 3));
        // The finish reaches the game and the screen (which preloads the next video) in either order.
        assertEquals(new HashSet<>(Arrays.asList("Ads.OnVideoFinished(adcolony|videoads|true)",
                "Ads.OnVideoPreloaded(adcolony|videoads)")), new HashSet<>(messages.subList(3, 5)));
        // The closed message comes last, after the screen is destroyed.
        assertEquals(Arrays.asList("Ads.OnVideoAdsClosed()"), messages.subList(5, messages.size()));
    }

    @Test
    public void aNetworkWithoutAdsFallsThroughToTheNext() {
        // AdColony and Flurry have no videos, so the preload and the show both fall through to
        // Tapjoy, whose reward is 10.
        AdColony.offer(true, 0, 5, true, true);
        FlurryAds.offer(0, true);
        init(allNetworks(), "video_ads_tapjoy");
        ActivityController<VideoAdsActivity> screen = openScreen();
        tap(screen.get(), "video_ads_button_watch_video");

        assertEquals(Arrays.asList("Ads.OnVideoPreloaded(tapjoy|videoads)", "Ads.OnVideoStarted(tapjoy|videoads)",
                "Ads.OnVideoRewardReceived(tapjoy|videoads|10)", "Ads.OnVideoFinished(tapjoy|videoads|true)"),
                messages().subList(0, 4));
    }

    @Test
    public void whenAllNetworksFailTheFailureIsReportedOnceAndATapShowsNoVideos() {
        AdColony.offer(true, 0, 5, true, true);
        FlurryAds.offer(0, true);
        TapjoyVideo.offer(0, 10, true);
        init(allNetworks(), "video_ads_tapjoy");
        ActivityController<VideoAdsActivity> screen = openScreen();
        // With every network empty, only one failure reaches the game, from Tapjoy, the last
        // network tried, and opening the screen shows no toast.
        assertEquals(Collections.singletonList("Ads.OnVideoFailed(tapjoy|videoads)"), messages());
        assertNull(ShadowToast.getTextOfLatestToast());

        tap(screen.get(), "video_ads_button_watch_video");
        assertEquals("No videos are available right now. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOfferWallButtonLaunchesItsWallAndIgnoresPressesUntilTheTimeout() {
        init(allNetworks(), "video_ads_tapjoy", "video_ads_sponsorpay");
        ActivityController<VideoAdsActivity> screen = openScreen();

        // Tapping wall 1 then wall 0 straight away launches only wall 1: the second press falls
        // inside the lockout.
        tap(screen.get(), "video_ads_button_offerwall_1");
        tap(screen.get(), "video_ads_button_offerwall_0");
        assertEquals(Collections.singletonList("video_ads_sponsorpay"), wallsLaunched);
        assertTrue(messages().contains("Ads.OnVideoAdsLaunchingOfferWall(1)"));

        // Three seconds of looper time pass, which ends the lockout, so the next press of wall 0
        // launches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(screen.get(), "video_ads_button_offerwall_0");
        assertEquals(Arrays.asList("video_ads_sponsorpay", "video_ads_tapjoy"), wallsLaunched);
        assertTrue(messages().contains("Ads.OnVideoAdsLaunchingOfferWall(0)"));
    }

    @Test
    public void preloadAndShowWithoutAManagerReportAFailure() {
        init(null);
        VideoAds.preload();
        VideoAds.show();
        // Without a manager, preload and show each report a failure right away with an empty
        // source, one message per call.
        assertEquals(Arrays.asList("Ads.OnVideoFailed(|hc)", "Ads.OnVideoFailed(|hc)"), messages());
    }
}
