/*
 * Builds and initializes the plugin's ad and offer-wall components from a string property map, and
 * every component gets the one platform environment held by this factory. The methods that return
 * an instance read their own keys, apply defaults, construct the component and call its init
 * before handing it back. PlayHaven, video ads and Chartboost are instead started through static
 * init calls and return nothing. Facebook parse failures are rethrown as IllegalArgumentException
 * naming the key and raw value, while missing TrialPay keys raise IllegalStateException.
 */
package com.nordanix.plugins.aads;

import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.playhaven.PlayHaven2x;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.trialpay.TrialPay;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.SimpleAdTimer;
import com.nordanix.plugins.aads.util.StringUtils;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AAdsFactory
{
    /**
     * Passed to every component this factory builds; the constructor rejects null, so no create
     * method needs to check it again.
     */
    private final AAdsPlatformEnvironment mPlatformEnvironment;

    public AAdsFactory(AAdsPlatformEnvironment platformEnvironment)
    {
        mPlatformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
    }

    public FacebookAds createFacebookAds(Map<String, String> properties)
    {
        // Delegates with a null test device id.
        return createFacebookAds(properties, null);
    }
    
    public FacebookAds createFacebookAds(Map<String, String> properties, String testDeviceId)
    {
        final String timeoutProperty = properties.get("AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS");
        // Timeout in seconds, used as the fallback given to parseLong: 20 * 60 = 1200 seconds.
        long timeout = 20 * 60L; // default 20 mins
        try 
        {
            timeout = StringUtils.parseLong(timeoutProperty, timeout);
        }
        catch (NumberFormatException e)
        {
            String m =
                    String.format(
                            "Failed to parse long in property '%s', value '%s",
                            "AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS",
                            timeoutProperty);
            // The original NumberFormatException is kept as the cause.
            throw new IllegalArgumentException(m, e);
        }      
        // Converts seconds to milliseconds for the timer, e.g. the default 1200 becomes 1,200,000.
        AdTimer timer = new SimpleAdTimer(1000L * timeout);
        
        final String mapProperty = properties.get("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING");
        Map<String,String> map;
        try 
        {
            // Any RuntimeException from parsing is turned into IllegalArgumentException with the
            // key and raw value.
            map = StringUtils.parseMap(mapProperty);
        } 
        catch (RuntimeException e)
        {
            String m =
                    String.format(
                            "Failed to parse map in property '%s', value '%s",
                            "AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING",
                            mapProperty);
            throw new IllegalArgumentException(m, e);
        }       
        
        FacebookAds ret = new FacebookAds(mPlatformEnvironment, testDeviceId, map, timer);
        // init runs before returning, so callers receive an initialized instance.
        ret.init();
        return ret;
    }
    
    public Advertising createAdvertising(Map<String, String> properties, boolean debug)
    {
        String offerWallAdvertizer = properties.get("OFFER_WALL_ADVERTIZER");
        // A missing key falls back to "tapjoy"; an empty string is kept as given.
        if (offerWallAdvertizer == null)
        {
            offerWallAdvertizer = "tapjoy";
        }
        
        Map<String, String> interstitials = new HashMap<String, String>();
        final String tapjoyPlacements = properties.get("TAPJOY_SUPPORTED_PLACEMENTS");
        for (String placement : StringUtils.parseList(tapjoyPlacements))
        {
            interstitials.put(placement, "tapjoy");
        }
        // This loop runs after the tapjoy loop and put overwrites, so a placement listed in both
        // properties ends up mapped to "facebook", e.g. "level_end" in both lists maps to
        // facebook.
        final String facebookPlacements = properties.get("AADS_ADVERTISING_FACEBOOK_SUPPORTED_PLACEMENTS");
        for (String placement : StringUtils.parseList(facebookPlacements))
        {
            interstitials.put(placement, "facebook");
        }
        
        Advertising ret = new Advertising(mPlatformEnvironment, offerWallAdvertizer, interstitials);
        ret.init();
        return ret;
    }

    public SponsorPay createSponsorPay(SponsorPay.Callbacks callbacks, String appId, String userId, String securityToken,
            String currencyName)
    {
        List<String> offerWallIds = new ArrayList<String>();
        // Each single argument is wrapped in a one-element list to fit the list-based overload,
        // and debug is fixed at false.
        offerWallIds.add("hc");

        List<String> appIds = new ArrayList<String>();
        appIds.add(appId);

        List<String> securityTokens = new ArrayList<String>();
        securityTokens.add(securityToken);
        
        List<String> currencyNames = new ArrayList<String>();
        currencyNames.add(currencyName);

        return createSponsorPay(callbacks, offerWallIds, appIds, securityTokens, currencyNames, userId, false);
    }
    
    public SponsorPay createSponsorPay(SponsorPay.Callbacks callbacks, List<String> offerWallIds, List<String> appIds,
            List<String> securityTokens, List<String> currencyNames, String userId, boolean debug)
    {
        SponsorPay ret = new SponsorPay(mPlatformEnvironment, callbacks, offerWallIds, appIds, securityTokens,
                currencyNames, userId, debug);
        ret.init();
        return ret;
    }

    public void createPlayHaven(PlayHaven2x.Callbacks callbacks, Map<String, String> properties, boolean debug)
    {
        final String token = properties.get("PLAYHAVEN_TOKEN");
        final String secret = properties.get("PLAYHAVEN_SECRET");
        // Ten-second timer. The anonymous subclass only changes which placements may bypass it.
        AdTimer adTimer = new SimpleAdTimer(10 * 1000L) {
            @Override
            public boolean canShow(String placement)
            {
                // "more_games" can always be shown regardless of the timer; Objects.equal is
                // null-safe, so a null placement falls through to the base check.
                if (Objects.equal(placement, "more_games"))
                {
                    return true;
                }
                return super.canShow(placement);
            }
        };
        PlayHavenGlu.init(mPlatformEnvironment, callbacks, token, secret, debug, adTimer);
    }

    public void createVideoAds(VideoAds.Callbacks callbacks, Map<String, String> properties, boolean debug,
            String adColonyCustomId, List<OfferWallData> offerWalls)
    {
        // Fails fast before any property is read.
        Preconditions.checkNotNull(offerWalls, "offerWalls == null");

        String adColonyAppId = properties.get("ADCOLONY_APPID");
        String adColonyVideoZoneId = properties.get("ADCOLONY_VIDEO_ZONE_IDS");

        // The reward property is only read when an ad space is configured. A non-numeric value
        // makes Integer.parseInt throw NumberFormatException, which is not wrapped here.
        int flurryRewardAmount = 1; // by default one Glu credit
        String flurryAdSpace = properties.get("FLURRY_CLIPS_ADSPACE");
        if (!Strings.isNullOrEmpty(flurryAdSpace))
        {
            final String flurryRewardAmountProp = properties.get("FLURRY_CLIPS_REWARD_AMOUNT");
            if (!Strings.isNullOrEmpty(flurryRewardAmountProp))
            {
                flurryRewardAmount = Integer.parseInt(flurryRewardAmountProp);
            }
        }

        final String tapjoyVideoAdsEnabledProp = properties.get("AADS_TAPJOY_VIDEO_ADS_ENABLED");

        String videoAdsCurrencyIconMedium = properties.get("AADS_VIDEO_ADS_CURRENCY_ICON_MEDIUM");
        String videoAdsCurrencyIconSmall = properties.get("AADS_VIDEO_ADS_CURRENCY_ICON_SMALL");
        // Null or empty icon names are replaced by the built-in resource names.
        if (Strings.isNullOrEmpty(videoAdsCurrencyIconMedium))
        {
            videoAdsCurrencyIconMedium = "video_ads_glucredit_medium";
        }
        if (Strings.isNullOrEmpty(videoAdsCurrencyIconSmall))
        {
            videoAdsCurrencyIconSmall = "video_ads_glucredit_small";
        }
        
        VideoAdsManager.Builder builder = new VideoAdsManager.Builder(mPlatformEnvironment);
        boolean hasVideoAds = false;
        // AdColony needs both the app id and the zone ids; if either is null or empty it is
        // skipped.
        if (!Strings.isNullOrEmpty(adColonyAppId) && !Strings.isNullOrEmpty(adColonyVideoZoneId))
        {
            hasVideoAds = true;
            builder.initAdColony(adColonyAppId, adColonyVideoZoneId, adColonyCustomId);
        }
        if (!Strings.isNullOrEmpty(flurryAdSpace))
        {
            hasVideoAds = true;
            builder.initFlurry(flurryAdSpace, flurryRewardAmount);
        }
        // Case-insensitive match on exactly "true": "TRUE" enables it, "yes" or "1" do not.
        // Locale.ENGLISH keeps lower-casing stable across device locales.
        if (tapjoyVideoAdsEnabledProp != null
                && tapjoyVideoAdsEnabledProp.toLowerCase(Locale.ENGLISH).equals("true"))
        {
            hasVideoAds = true;
            builder.initTapjoy();
        }
        // When no network is configured, VideoAds.init receives a null manager instead of an empty
        // one.
        VideoAdsManager videoAds = null;
        if (hasVideoAds)
        {
            videoAds = builder.build();
        }
        VideoAds.init(mPlatformEnvironment, callbacks, debug, videoAds, offerWalls,
                videoAdsCurrencyIconMedium, videoAdsCurrencyIconSmall);
    }
    
    public TrialPay createTrialPay(TrialPay.Callbacks callbacks, Map<String, String> properties, boolean debug)
    {
        final String touchpoint = properties.get("AADS_TRIALPAY_TOUCHPOINT");
        final String vic = properties.get("AADS_TRIALPAY_VIC");
        // checkState throws IllegalStateException with the given message when a key is null or
        // empty.
        Preconditions.checkState(!Strings.isNullOrEmpty(touchpoint), "AADS_TRIALPAY_TOUCHPOINT is not set");
        Preconditions.checkState(!Strings.isNullOrEmpty(vic), "AADS_TRIALPAY_VIC is not set");
        
        TrialPay ret = new TrialPay(mPlatformEnvironment, callbacks, touchpoint, vic);
        ret.init();
        return ret;
    }
    
    public void createChartboost(String appId, String appSecret)
    {
    	// App id and secret are passed through as given, with no checks in this method.
    	ChartboostGlu.init(mPlatformEnvironment, appId, appSecret);
    }
}
