package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.OfferWallData;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Video Ads singleton. Main game code class should deal with this class only.
 */
public class VideoAds {

    public interface Callbacks extends VideoAdsManager.Callbacks {

        /**
         * Called when offer wall is about to be launched.
         * @param index offer wall index in the list provided in {@link VideoAds#init(AAdsPlatformEnvironment, Callbacks, boolean, VideoAdsManager, List, String, String)}
         */
        void onLaunchingOfferWall(int index);

        /**
         * Called when video ad screen is closed/removed.
         */
        void onCloseVideoAds();
    }

    private static final XLogger sLog = XLoggerFactory.getXLogger(VideoAds.class);

    private static boolean sInitialized;
    private static AAdsPlatformEnvironment sPlatformEnvironment;
    private static Callbacks sCallbacks;
    private static VideoAdsManager sVideoAdsManager;
    private static List<OfferWallData> sOfferWalls;
    private static String sVideoAdsCurrencyIconMedium;
    private static String sVideoAdsCurrencyIconSmall;

    /**
     * Initializes video ads system.
     * The method must be called before any other calls to {@link VideoAds} methods.
     *
     * @param platformEnvironment platform environment helper
     * @param callbacks callbacks
     * @param debug debug mode flag
     * @param videoAdsManager video ads manager (can be null)
     * @param offerWalls offer walls list
     * @param videoAdsCurrencyIconMedium big-size icon name for display inside message text
     * @param videoAdsCurrencyIconSmall small-size icon name for display inside message text
     */
    public static void init(AAdsPlatformEnvironment platformEnvironment,
                            Callbacks callbacks,
                            boolean debug,
                            VideoAdsManager videoAdsManager,
                            List<OfferWallData> offerWalls,
                            String videoAdsCurrencyIconMedium,
                            String videoAdsCurrencyIconSmall) {

        sLog.entry(platformEnvironment, callbacks, debug, videoAdsManager, offerWalls, videoAdsCurrencyIconMedium, videoAdsCurrencyIconSmall);

        // A second init is ignored with a warning, so the first call's callbacks, manager and
        // offer walls stay in effect until destroy.
        if (sInitialized) {
            sLog.warn("Already initialized - ignore");
            return;
        }

        // Clears leftover fields before the new values are stored.
        reset();
        sPlatformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
        sCallbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");
        sVideoAdsCurrencyIconMedium = videoAdsCurrencyIconMedium;
        sVideoAdsCurrencyIconSmall = videoAdsCurrencyIconSmall;
        sVideoAdsManager = videoAdsManager;
        if (sVideoAdsManager != null) {
            sVideoAdsManager.addCallbacks(sCallbacks);
        }

        // The caller's list is copied, so later changes to it do not shift the indexes passed to
        // onLaunchingOfferWall; a null list throws here, before sInitialized is set.
        sOfferWalls = new ArrayList<OfferWallData>(offerWalls);

        // Set only as the last step, so if a precondition check above throws, the class stays
        // uninitialized and later calls fail assertInitialized.
        sInitialized = true;
    }

    /**
     * Call should be done on application shutdown.
     */
    public static void destroy() {

        sLog.entry();

        if (sVideoAdsManager != null) {
            sVideoAdsManager.removeCallbacks(sCallbacks);
        }

        if (!sInitialized) {
            sLog.debug("Not initialized - ignore");
            return;
        }

        reset();
    }

    /**
     * Launches video ads screen.
     */
    public static void launchScreen() {

        sLog.entry();

        assertInitialized();

        // A video manager, however many networks it wraps, opens the screen for its watch button,
        // and so do two or more offer walls; a single offer wall alone is launched directly.
        if (getVideoAdsManager() != null || sOfferWalls.size() > 1) {
            // if we have a video manager or more than 1 offer wall, display the screen
            Activity activity = sPlatformEnvironment.getCurrentActivity();
            Intent i = new Intent(activity, VideoAdsActivity.class);

            ArrayList<String> offerWallIcons = new ArrayList<String>();
            for (OfferWallData offerWallData : sOfferWalls) {
                offerWallIcons.add(offerWallData.getIcon());
            }

            // Icon names keep list order, and the activity maps button slot i to offer wall index
            // i, so this order must match sOfferWalls.
            i.putStringArrayListExtra(VideoAdsActivity.ARGUMENT_OFFERWALL_ICONS, offerWallIcons);

            i.putExtra(VideoAdsActivity.ARGUMENT_CURRENCY_ICON_MEDIUM, sVideoAdsCurrencyIconMedium);
            i.putExtra(VideoAdsActivity.ARGUMENT_CURRENCY_ICON_SMALL, sVideoAdsCurrencyIconSmall);

            activity.startActivity(i);
        } else {
            // launch directly the only offer wall
            launchOfferWall(0);
        }
    }

    /**
     * Preloads video ad in background.
     * Callback {@link Callbacks#onVideoPreloaded(String, String)} will be called on success, {@link Callbacks#onVideoFailed(String, String, Throwable)} - on failure.
     */
    public static void preload() {

        sLog.entry();

        assertInitialized();

        if (getVideoAdsManager() == null) {
            // Without a manager the failure is reported through the callbacks with a null source
            // instead of throwing.
            getCallbacks().onVideoFailed(null, "hc", new IllegalStateException("No video ads"));
        } else {
            getVideoAdsManager().preload("hc");
        }
    }

    /**
     * Shows video ad.
     * Callback {@link Callbacks#onVideoStarted(String, String)} will be called on success, {@link Callbacks#onVideoFailed(String, String, Throwable)} - on failure.
     * Call can initiate preload in background.
     */
    public static void show() {

        sLog.entry();

        assertInitialized();

        if (getVideoAdsManager() == null) {
            getCallbacks().onVideoFailed(null, "hc", new IllegalStateException("No video ads"));
        } else {
            getVideoAdsManager().show("hc");
        }
    }

    static VideoAdsManager getVideoAdsManager() {

        return sVideoAdsManager;
    }

    static Callbacks getCallbacks() {

        return sCallbacks;
    }

    /**
     * The index must be within the offer wall list; the game is notified before the wall is looked
     * up and launched.
     */
    static void launchOfferWall(int offerWallIndex) {

        getCallbacks().onLaunchingOfferWall(offerWallIndex);

        OfferWallData offerWall = sOfferWalls.get(offerWallIndex);
        offerWall.getOfferWall().launchOfferWall();
    }

    private static void assertInitialized() {

        if (!sInitialized) {
            throw new IllegalStateException(String.format("%s is not initialized", VideoAds.class.getSimpleName()));
        }
    }

    private static void reset() {

        sInitialized = false;
        sPlatformEnvironment = null;
        sCallbacks = null;
        sVideoAdsManager = null;
        sVideoAdsCurrencyIconMedium = null;
        sVideoAdsCurrencyIconSmall = null;
    }
}
