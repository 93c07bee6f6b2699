/*
 * Adapts the AdColony SDK's V4VC zone to VideoAdsManager. initCore configures the SDK on the main
 * thread and keeps that work as mInitializedFuture. Resume, pause, preload and show all wait on
 * that future, so they may be called before setup finishes. SDK events come back through an ad
 * listener and a static reward listener and are reported with the placement last stored by
 * preloadCore.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import javax.annotation.Nullable;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AdColonyManager extends VideoAdsManager {
    private static final String SOURCE = "adcolony";

    private final XLogger mLog = getLogger();
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final String mAppId;

    /**
     * Created in initCore and attached to the ad object when preloadCore first creates it.
     */
    private AdColonyAdListener mAdColonyAdListener;
    /**
     * Created on the first preload that reaches a V4VC zone and reused by every later preload and
     * show.
     */
    private AdColonyV4VCAd mAd;

    /**
     * Only preloadCore sets this; showCore ignores its own placement, so events during a show
     * carry the preloaded placement.
     */
    private String mPlacement;
    private final String mAdZone;
    private final String mCustomId;
    private ListenableFuture<?> mInitializedFuture;
    /**
     * Static, so only one reward listener stays registered with the SDK across instances and
     * repeated inits.
     */
    private static AdColonyV4VCListener sAdColonyRewardListener;

    public AdColonyManager(final AAdsPlatformEnvironment platformEnvironment, final String appId, String adZone,
            final String customId) {
        super(getLogger());

        mPlatformEnvironment = platformEnvironment;
        mAppId = appId;
        mAdZone = adZone;
        mCustomId = customId;
    }

    private static XLogger getLogger() {
        return XLoggerFactory.getXLogger(AdColonyManager.class);
    }

    @Override
    protected void initCore() {
        mAdColonyAdListener = new AdColonyAdListener() {
            @Override
            public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
                // Counts as watched only when the ad was shown and was neither skipped nor
                // canceled.
                onVideoFinished(SOURCE, mPlacement, ad.shown() && !ad.skipped() && !ad.canceled());
            }

            @Override
            public void onAdColonyAdStarted(AdColonyAd ad) {
                onVideoStarted(SOURCE, mPlacement);
            }
        };

        // The future completes after configure and listener registration, or it fails with
        // whatever this runnable throws.
        mInitializedFuture = AndroidUtils.runFutureOnUIThread(new Runnable() {
            @Override
            public void run() {
                String[] zones = new String[] { mAdZone };

                if (!Strings.isNullOrEmpty(mCustomId)) {
                    AdColony.setCustomID(mCustomId);
                }

                String clientOptions = String.format("version=%s", getPackageVersionName());
                AdColony.configure(mPlatformEnvironment.getCurrentActivity(), clientOptions, mAppId, zones);
                // Kept paused right after configuring until resumeCore resumes it with the current
                // activity.
                AdColony.pause();

                // Removes the listener an earlier init registered, so a second init does not
                // deliver each reward twice.
                if (sAdColonyRewardListener != null) {
                    AdColony.removeV4VCListener(sAdColonyRewardListener);
                    sAdColonyRewardListener = null;
                }

                final AdColonyV4VCListener acListener = new AdColonyV4VCListener() {
                    @Override
                    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {
                        // Unsuccessful rewards are dropped; a successful one is reported with the
                        // SDK's amount, tagged with the stored placement.
                        if (adColonyV4VCReward.success()) {
                            int amount = adColonyV4VCReward.amount();
                            onVideoRewardReceived(SOURCE, mPlacement, new SimpleReward(SOURCE, amount, mPlacement));
                        }
                    }
                };

                sAdColonyRewardListener = acListener;
                AdColony.addV4VCListener(acListener);
            }
        });
    }

    @Override
    protected void resumeCore() {
        // The function runs only if init completed successfully; its null result is discarded.
        Futures.transform(mInitializedFuture, new Function<Object, Object>() {
            @Nullable
            @Override
            public Object apply(@Nullable Object input) {
                AdColony.resume(mPlatformEnvironment.getCurrentActivity());
                return null;
            }
        });
    }

    @Override
    protected void pauseCore() {
        Futures.transform(mInitializedFuture, new Function<Object, Object>() {
            @Nullable
            @Override
            public Object apply(@Nullable Object input) {
                AdColony.pause();
                return null;
            }
        });
    }

    @Override
    protected void preloadCore(final String placement) {
        // Stored before waiting, so the failure callbacks and the SDK listeners report this
        // placement.
        mPlacement = placement;

        Futures.addCallback(mInitializedFuture, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                // A zone not set up as V4VC is reported as a failed preload instead of being
                // loaded.
                if (!AdColony.isZoneV4VC(mAdZone)) {
                    final String m = String.format("Not paid zone: %s", mAdZone);
                    mLog.warn(m);
                    onVideoFailed(SOURCE, mPlacement, new Exception(m));
                    return;
                }

                if (mAd == null) {
                    mAd = new AdColonyV4VCAd(mAdZone);
                    mAd.withListener(mAdColonyAdListener);
                }

                mLog.debug("Check AdColony zone {}, available={}", mAdZone, mAd.getAvailableViews());

                // Nothing is fetched here; preload succeeds only if the SDK already reports at
                // least one available view.
                if (mAd.getAvailableViews() > 0) {
                    onVideoPreloaded(SOURCE, mPlacement);
                } else {
                    onVideoFailed(SOURCE, mPlacement, new Exception("No ads available"));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLog.warn("Failed to preload AdColony", t);
                onVideoFailed(SOURCE, mPlacement, t);
            }
        });
    }

    @Override
    protected void showCore(final String placement) {
        Futures.addCallback(mInitializedFuture, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                // Shows the ad object created by preloadCore.
                mAd.show();
            }

            @Override
            public void onFailure(Throwable t) {
                onVideoFailed(SOURCE, mPlacement, t);
            }
        });
    }

    /**
     * Falls back to an empty name when the package lookup fails, which gives the client option
     * "version=". For versionName "2.1" the option is "version=2.1".
     */
    private String getPackageVersionName() {
        final Context context = mPlatformEnvironment.getCurrentActivity();
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mLog.warn("Couldn't get package name", e);
            versionName = "";
        }

        return versionName;
    }
}
