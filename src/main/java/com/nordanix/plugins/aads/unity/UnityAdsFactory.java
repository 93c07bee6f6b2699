/*
 * Static entry points that build ad components for a Unity game through one shared AAdsFactory and
 * UnityPlatformEnvironment. String arrays from the caller are flattened key/value lists, which
 * toMap turns into maps. Advertising and the UnityTrialPay wrapper are cached in static fields and
 * read by createVideoAds, so both must be created first to appear as offer walls for video ads.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.AAdsFactory;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Advertising;
import com.nordanix.plugins.aads.OfferWallData;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityAdsFactory {
    private static UnityTrialPay sTrialPay;
    private static Advertising sAdvertising;
    private static final AAdsPlatformEnvironment sPlatformEnvironment = new UnityPlatformEnvironment();
    /**
     * Built at class load from the shared environment; every create method goes through this one
     * factory.
     */
    private static final AAdsFactory sFactory = new AAdsFactory(sPlatformEnvironment);

    /**
     * Creates the Advertising instance on the first call only; later calls return it and ignore
     * their arguments. gameObject is not used.
     */
    public static Advertising createAdvertising(final String gameObject,
            final String[] nativeTapjoyOffers, final boolean enableLogging) {
        if (sAdvertising == null) {
            sAdvertising = sFactory.createAdvertising(toMap(nativeTapjoyOffers), enableLogging);
        }
        return sAdvertising;
    }

    public static FacebookAds createFacebookAds(final String gameObject,
            final String[] nativePlacementIds, final String debugTestId) {
        return sFactory.createFacebookAds(toMap(nativePlacementIds), debugTestId);
    }

    public static SponsorPay createSponsorPay(final String gameObject, final String appId, final String userId,
            final String securityToken, final String currencyName) {
        final UnitySponsorPayCallbacks callbacks = new UnitySponsorPayCallbacks(gameObject);
        return sFactory.createSponsorPay(callbacks, appId, userId, securityToken, currencyName);
    }

    /**
     * Each call builds a new UnityPlayHaven wrapper, whose constructor drops receivers registered
     * by earlier wrappers.
     */
    public static UnityPlayHaven createPlayHaven(final String gameObject, final String[] playHavenTokensSecrets,
            final boolean enableLogging) {
        sFactory.createPlayHaven(new UnityPlayHavenCallbacks(gameObject), toMap(playHavenTokensSecrets),
                enableLogging);
        return new UnityPlayHaven(sPlatformEnvironment);
    }

    /**
     * Offer walls are passed to the video ads in a fixed order: the advertising offer wall
     * first, then TrialPay.
     */
    public static void createVideoAds(final String gameObject, final String[] unitySources,
            final boolean enableLogging, final String adColonyZone) {
        final List<OfferWallData> offerWallDatas = new ArrayList<OfferWallData>();
        // Only offer walls already created are added, so with neither created the list is empty.
        if (sAdvertising != null) {
            final String title;
            // The title follows the advertising offer wall type; any type other than the two
            // listed gets the default title.
            switch (sAdvertising.getOfferWallType()) {
            case TAPJOY:
                title = "video_ads_tapjoy";
                break;
            case SPONSORPAY:
                title = "video_ads_sponsorpay";
                break;
            default:
                title = "video_ads_glucredit";
            }
            offerWallDatas.add(new OfferWallData(sAdvertising, title));
        }
        if (sTrialPay != null) {
            offerWallDatas.add(new OfferWallData(sTrialPay.getImplementation(), "video_ads_trialpay"));
        }
        sFactory.createVideoAds(new UnityVideoAdsCallbacks(sPlatformEnvironment, gameObject),
                toMap(unitySources), enableLogging, adColonyZone, offerWallDatas);
    }

    /**
     * The UnityTrialPay wrapper is created once and the same instance is returned afterwards.
     */
    public static UnityTrialPay createTrialPay(final String gameObject, final String[] trialPayAppIdsKey,
            final boolean enableLogging) {
        if (sTrialPay == null) {
            // The wrapper is assigned first and then passed as callbacks to createTrialPay, whose
            // result becomes its implementation.
            sTrialPay = new UnityTrialPay(gameObject);
            sTrialPay.setImplementation(sFactory.createTrialPay(sTrialPay, toMap(trialPayAppIdsKey), enableLogging));
        }
        return sTrialPay;
    }

    public static UnityChartboost createChartboost(final String appId, final String appSignature) {
        sFactory.createChartboost(appId, appSignature);
        return new UnityChartboost(sPlatformEnvironment);
    }

    private static Map<String, String> toMap(final String[] keyValues) {
        final Map<String, String> ret = new HashMap<String, String>();
        // size drops a trailing unpaired entry: for {"a","1","b","2","c"} size is 5 - 1 = 4,
        // giving {a=1, b=2}. A repeated key keeps its last value.
        for (int i = 0, size = keyValues.length - keyValues.length % 2; i < size; i += 2) {
            ret.put(keyValues[i], keyValues[i + 1]);
        }
        return ret;
    }
}
