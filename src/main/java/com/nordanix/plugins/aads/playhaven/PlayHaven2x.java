/*
 * Wraps the PlayHaven SDK to show full-screen placements and pass on what the user did in them.
 * The outer class configures the SDK, gates show requests through the AdTimer, and keeps one
 * AdPlacement per tag, created on first use. Each AdPlacement either shows at once, or preloads
 * and shows from its contentLoaded callback, and then starts the full-screen activity for a result
 * under a fixed request code. The host must forward its activity results to onActivityResult,
 * which routes them by the placement tag extra to the matching AdPlacement. That placement turns
 * the purchase and reward data into Callbacks calls and resets its state.
 */
package com.nordanix.plugins.aads.playhaven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.AdTimer;
import com.google.common.base.Preconditions;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PlayHaven2x
{
    /**
     * Receives the outcomes decoded in AdPlacement.onActivityResult: special purchase SKUs go to
     * onCustomAction, other SKUs go to onRequestPurchase, and rewards with a positive amount go to
     * onRewardReceived.
     */
    public interface Callbacks
    {
        void onCustomAction(String action);
        void onRequestPurchase(String sku);
        void onRewardReceived(com.nordanix.plugins.aads.Reward reward);
    }

    /**
     * Request code passed to startActivityForResult in doShow; onActivityResult ignores any result
     * that carries a different code.
     */
    private final int SHOW_REQUEST_CODE = 89092;

    // max 3 seconds between a show request and startActivityForResult()
    private final int MAX_SHOW_TIMEOUT = 3000;

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Callbacks mCallbacks;
    private final String mToken;
    private final String mSecret;
    private final String mProjectNumber;
    /**
     * One AdPlacement per placement tag, filled lazily by getAdPlacement and read again in
     * onActivityResult; it is touched only from synchronized methods of the outer class.
     */
    private final Map<String, AdPlacement> mPlacements;
    private final boolean mDebug;
    private final AdTimer mAdTimer;

    public PlayHaven2x(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String token,
            String secret, String projectNumber, boolean debug, AdTimer adTimer)
    {
        mLog.entry(platformEnvironment, callbacks, token, secret, projectNumber, debug, adTimer);

        // projectNumber is the only argument left unchecked, so null is accepted for it, as
        // PlayHavenGlu passes.
        Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
        Preconditions.checkNotNull(callbacks, "callbacks == null");
        Preconditions.checkNotNull(token, "token == null");
        Preconditions.checkNotNull(secret, "secret == null");
        Preconditions.checkNotNull(adTimer, "adTimer == null");

        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
        mToken = token;
        mSecret = secret;
        mProjectNumber = projectNumber;
        mPlacements = new HashMap<String, AdPlacement>();
        mDebug = debug;
        mAdTimer = adTimer;
    }

    public void init()
    {
        mLog.entry();

        // The SDK logs everything in debug mode and nothing otherwise.
        PlayHaven.setLogLevel((mDebug ? Level.ALL : Level.OFF).intValue());

        try
        {
            PlayHaven.configure(mPlatformEnvironment.getCurrentActivity(),
                    mToken, mSecret, mProjectNumber);
        }
        catch (PlayHavenException e)
        {
            mLog.error("Failed to initialize PlayHaven");
            // A configuration failure is rethrown unchecked, so the caller's init fails and the
            // OpenRequest below is never sent.
            throw new RuntimeException("Failed to initialize PlayHaven", e);        // fatal error
        }

        new OpenRequest().send(mPlatformEnvironment.getCurrentActivity());
    }

    public synchronized void destroy()
    {
        mLog.entry();
    }

    public synchronized void show(String placement)
    {
        mLog.entry(placement);

        Preconditions.checkNotNull(placement, "placement == null");

        // The AdTimer gate applies only on this path; showSync skips it and shows regardless of
        // the timer.
        if (!mAdTimer.canShow(placement))
        {
            mLog.debug("Interstitial timeout - ignore");
            return;
        }

        AdPlacement pl = getAdPlacement(placement);
        pl.show(false);
    }

    public synchronized void showSync(String placement)
    {
        mLog.entry(placement);

        Preconditions.checkNotNull(placement, "placement == null");

        // Records the show with the timer before showing, without a canShow check; doShow records
        // it again when it actually starts the activity.
        mAdTimer.onShown(placement);
        
        AdPlacement pl = getAdPlacement(placement);
        pl.show(true);
    }

    public void reportResolution(String sku, int quantity, String resolution)
    {
        mLog.entry(sku, quantity, resolution);

        Purchase purchase = new Purchase();
        purchase.setSKU(sku);
        purchase.setQuantity(quantity);

        // Any resolution other than buy, cancel or error, including null, is reported as Unset.
        Purchase.Result res = Purchase.Result.Unset;

        if (resolution != null)
        {
            if (resolution.equals("buy"))
            {
                res = Purchase.Result.Bought;
            }
            else if (resolution.equals("cancel"))
            {
                res = Purchase.Result.Cancelled;
            }
            else if (resolution.equals("error"))
            {
                res = Purchase.Result.Error;
            }
        }

        purchase.setResult(res);

        new PurchaseTrackingRequest(purchase).send(mPlatformEnvironment.getCurrentActivity());
    }

    public synchronized void onActivityResult(Context context, int requestCode, int resultCode, Intent data)
    {
        // Results with other request codes pass through untouched, and a missing intent or missing
        // placementTag extra is dropped without a log.
        if (requestCode == SHOW_REQUEST_CODE)
        {
            mLog.entry(context, requestCode, resultCode, data);

            if (data != null)
            {
                String tag = data.getStringExtra("placementTag");

                if (tag != null)
                {
                    AdPlacement placement = mPlacements.get(tag);

                    if (placement == null)
                    {
                        mLog.warn("Unknown placement '{}' in onActivityResult()", tag);
                    }
                    else
                    {
                        placement.onActivityResult(context, requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    /**
     * Logs every extra at debug level and recurses into nested bundles, using the key as the new
     * prefix; for example, {a=1, b={c=2}} prints a, then a nested block for b that holds c.
     */
    private void logBundle(String prefix, Bundle b)
    {
        mLog.debug("{} = Bundle {", prefix);

        for (String key : b.keySet())
        {
            Object val = b.get(key);

            if (val instanceof Bundle)
            {
                logBundle(key, (Bundle)val);
            }
            else
            {
                mLog.debug("{} = {}", key, val);
            }
        }

        mLog.debug("}");
    }

    /**
     * Returns the cached placement for a tag, or creates and registers one, so repeated shows of
     * the same tag share one Placement and one set of show flags.
     */
    private AdPlacement getAdPlacement(String placement)
    {
        AdPlacement pl = mPlacements.get(placement);

        if (pl == null)
        {
            pl = new AdPlacement(placement);
            mPlacements.put(placement, pl);
        }

        return pl;
    }

    /**
     * Holds one SDK placement and acts as its listener. mShowing blocks new shows while an ad is
     * on screen, and mShowSync blocks asynchronous shows after a synchronous request. Both flags
     * are cleared only by reset, which runs on load failure, dismissal or activity result.
     */
    private class AdPlacement implements PlacementListener
    {
        private final Placement mPlacement;
        private boolean mShowing;
        private boolean mShowSync;
        private long mShowTimestamp;

        public AdPlacement(String placement)
        {
            mPlacement = new Placement(placement);
            mPlacement.setListener(this);
        }

        public synchronized void show(boolean sync)
        {
            if (mShowing)
            {
                mLog.debug("Already showing {} - ignore", mPlacement.getPlacementTag());
                return;
            }

            // Stamped before every branch, including the ignored one, so the timeout in doShow
            // always measures from the latest show request.
            mShowTimestamp = System.currentTimeMillis();

            if (mShowSync)
            {
                mLog.debug("showSync({}) was called - ignore", mPlacement.getPlacementTag());
            }
            else if (sync)
            {
                mShowSync = true;

                mLog.debug("Showing {} synchronously", mPlacement.getPlacementTag());

                doShow();
            }
            else if (mPlacement.isLoaded())
            {
                mLog.debug("Placement {} is loaded - try showing", mPlacement.getPlacementTag());

                doShow();
            }
            else
            {
                // The placement is not loaded yet, so the preload reply arrives in contentLoaded,
                // which calls doShow; if that takes longer than MAX_SHOW_TIMEOUT, the ad is not
                // shown.
                mLog.debug("Preloading placement {}", mPlacement.getPlacementTag());

                mPlacement.preload(mPlatformEnvironment.getCurrentActivity());
            }
        }

        @Override
        public synchronized void contentLoaded(Placement placement)
        {
            mLog.entry(placement);

            // Content that arrives is shown unless the timeout check in doShow rejects it.
            doShow();
        }

        @Override
        public synchronized void contentFailed(Placement placement, PlayHavenException e)
        {
            mLog.entry(placement, e);

            reset();
        }

        @Override
        public synchronized void contentDismissed(Placement placement,
                PlayHavenView.DismissType dismissType, Bundle bundle)
        {
            mLog.entry(placement, dismissType, bundle);

            reset();
        }

        public synchronized void onActivityResult(Context context, int requestCode, int resultCode, Intent data)
        {
            // Resets first, so the placement can be shown again even if decoding the extras below
            // throws.
            reset();

            mLog.debug("Action: {}", data.getAction());
            logBundle("Extras", data.getExtras());

            PlayHavenView.DismissType dismissType =
                    (PlayHavenView.DismissType)data.getSerializableExtra("dismissType");
            Bundle phData = data.getBundleExtra("data");

            // Purchase dismissals carry a list of Purchase objects under data.purchase, and each
            // one is handled in turn.
            if (dismissType == PlayHavenView.DismissType.Purchase && phData != null)
            {
                for (Purchase purchase : phData.<Purchase>getParcelableArrayList("data.purchase"))
                {
                    if (purchase != null)
                    {
                        String sku = purchase.getSKU();

                        if (sku == null)
                        {
                            mLog.warn("Purchase SKU is null");
                        }
                        else if (sku.equals("com.nordanix.tapjoy") || sku.startsWith("glu://"))
                        {
                            mCallbacks.onCustomAction(sku);
                        }
                        else
                        {
                            mCallbacks.onRequestPurchase(sku);
                        }
                    }
                    else
                    {
                        mLog.warn("Dismiss type={}, but no Purchase object is found", dismissType);
                    }
                }
            }
            else if (dismissType == PlayHavenView.DismissType.Reward && phData != null)
            {
                for (Reward reward : phData.<Reward>getParcelableArrayList("data.reward"))
                {
                    if (reward != null)
                    {
                        String sku = reward.getTag();

                        if (sku == null)
                        {
                            mLog.warn("Reward SKU is null");
                        }
                        else
                        {
                            // Quantity is rounded to the nearest int, so 2.5 becomes 3 and 0.4
                            // becomes 0; only positive amounts are reported, and zero or negative
                            // rewards are dropped without a log.
                            int amount = (int)Math.round(reward.getQuantity().doubleValue());

                            if (amount > 0)
                            {
                                com.nordanix.plugins.aads.Reward r =
                                        new SimpleReward("playhaven", amount, sku);

                                mCallbacks.onRewardReceived(r);
                            }
                        }
                    }
                    else
                    {
                        mLog.warn("Dismiss type={}, but no Reward object is found", dismissType);
                    }
                }
            }
        }

        /**
         * Starts the activity only if no more than MAX_SHOW_TIMEOUT ms have passed since show
         * stamped mShowTimestamp. A preload that finishes 3500 ms after the request is dropped
         * with mShowing cleared, while one that finishes after 1200 ms is shown.
         */
        private void doShow()
        {
            if (System.currentTimeMillis() - mShowTimestamp > MAX_SHOW_TIMEOUT)
            {
                mLog.debug("Too late to show ad - ignore");
                mShowing = false;
            }
            else
            {
                mShowing = true;

                // The timer is told only when the activity is actually started, not when a show is
                // merely requested or preloaded.
                mAdTimer.onShown(mPlacement.getPlacementTag());

                Activity activity = mPlatformEnvironment.getCurrentActivity();
                Intent contentIntent = FullScreen.createIntent(activity, mPlacement);
                activity.startActivityForResult(contentIntent, SHOW_REQUEST_CODE);
            }
        }

        private void reset()
        {
            // Clearing both flags is what lets show and showSync act again for this tag.
            mShowing = false;
            mShowSync = false;
            mPlacement.reset();
        }
    }
}
