/*
 * Runs the video ads plug-in end to end under Robolectric, doing only what a game would do. It
 * builds the game activity, a manager over three ad networks and one offer wall, and hands them to
 * VideoAds. Because launchScreen only records an intent under Robolectric, the test builds the
 * screen from that intent itself. It then taps Watch, tears the screen down, and prints the
 * messages logged under the UnityPlayer tag, which carry the game object name given to the
 * callbacks.
 */
package com.nordanix.plugins.aads.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.OfferWallData;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsActivity;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.unity3d.player.UnityPlayer;
import com.zenbeTia.ScreenPng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Arrays;

/**
 * The README's video-ads example: the game's part and no more. It opens the video ads screen, taps
 * Watch, prints the messages the game object receives and writes target/tour/video-ads.png. It
 * asserts nothing and is left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoAdsExample {

    @Test
    public void watchAVideo() throws IOException {
        Activity game = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
        // The host reads UnityPlayer.currentActivity on each call instead of holding the game
        // activity.
        AAdsPlatformEnvironment host = () -> UnityPlayer.currentActivity;

        // The networks are tried in the order they are added, so AdColony is asked first, then
        // Flurry, then Tapjoy.
        VideoAdsManager manager = new VideoAdsManager.Builder(host)
                .initAdColony("example-app", "example-zone", "player-1")
                .initFlurry("example-space", 1)
                .initTapjoy()
                .build();
        OfferWallData offerWall = new OfferWallData(() -> System.out.println("Offer wall opened"), "video_ads_tapjoy");
        VideoAds.init(host, new UnityVideoAdsCallbacks(host, "VideoAdsObject"), true, manager,
                Arrays.asList(offerWall), "video_ads_glucredit_medium", "video_ads_glucredit_small");

        VideoAds.launchScreen();
        // Robolectric records the started activity instead of creating it, so the intent is taken
        // here and used to build the screen.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<VideoAdsActivity> screen = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup();
        // Lets posted work, such as the preload the screen starts, run before the picture is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        ScreenPng.write(screen.get().getWindow().getDecorView(), "video-ads.png");

        System.out.println("User taps: Watch");
        // The button is looked up by resource name at run time, so the test needs no compiled R
        // class.
        View watch = screen.get().findViewById(screen.get().getResources()
                .getIdentifier("video_ads_button_watch_video", "id", screen.get().getPackageName()));
        watch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen goes through pause, stop and destroy before VideoAds.destroy, in the order a
        // real screen would close.
        screen.pause().stop().destroy();
        VideoAds.destroy();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("Unity message: " + item.msg);
        }
    }
}
