package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.ext.XLogger;

/**
 * Base class for more particular video managers. Implements common logic for video managers.
 */
public abstract class VideoAdsManager {
    /**
     * Video Ads Builder helper.
     */
    public static class Builder {
        private final AAdsPlatformEnvironment mPlatformEnvironment;
        private CompositeVideoAdsManager mVideoAdsManagers;

        public Builder(AAdsPlatformEnvironment platformEnvironment) {

            mPlatformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
            mVideoAdsManagers = new CompositeVideoAdsManager();
        }

        /**
         * Add AdColony network to the network list.
         *
         * @param appId APP ID
         * @param zone zone ID
         * @param customId custom ID
         *
         * @return this
         */
        public Builder initAdColony(String appId, String zone, String customId) {

            Preconditions.checkNotNull(appId, "appId == null");
            Preconditions.checkNotNull(zone, "zone == null");

            mVideoAdsManagers.add(new AdColonyManager(mPlatformEnvironment, appId, zone, customId));

            return this;
        }

        /**
         * Add Flurry network to the network list.
         *
         * @param adSpace AD Space
         * @param rewardAmount reward amount (must not be negative)
         *
         * @return this
         */
        public Builder initFlurry(String adSpace, int rewardAmount) {

            Preconditions.checkNotNull(adSpace, "adSpace == null");
            // Zero is allowed; only negative amounts are rejected.
            Preconditions.checkArgument(rewardAmount >= 0, "rewardAmount < 0");

            mVideoAdsManagers.add(new FlurryClipsManager(mPlatformEnvironment, adSpace, rewardAmount));

            return this;
        }

        /**
         * Add Tapjoy network to the network list.
         *
         * @return this
         */
        public Builder initTapjoy() {

            mVideoAdsManagers.add(new TapjoyVideoManager());

            return this;
        }

        public VideoAdsManager build() {

            // The builder is single-use: after build the field is null, so a second build or any
            // init call throws NullPointerException.
            VideoAdsManager ret = mVideoAdsManagers;
            mVideoAdsManagers = null;

            ret.init();

            return ret;
        }
    }

    /**
     * Transitions are INITIAL to PRELOADING in preloadImpl, then PRELOADED in onVideoPreloaded,
     * then SHOWING in showImpl, and back to INITIAL on finish or failure.
     */
    private enum State {
        INITIAL,
        PRELOADING,
        PRELOADED,
        SHOWING
    }

    /**
     * Video ads callbacks.
     */
    public interface Callbacks {

        /**
         * Called when video ad is started.
         * @param source video source name
         * @param placement ad placement
         */
        void onVideoStarted(String source, String placement);

        /**
         * Called when the video is finished.
         * @param source video source name
         * @param placement ad placement
         * @param completed Indicates if the video was completed successfully from the beginning and to the end.
         */
        void onVideoFinished(String source, String placement, boolean completed);

        /**
         * Called when a reward for the video is received.
         * @param source video source name
         * @param placement ad placement
         * @param reward description of the reward (amount can be negative - no reward is provided).
         */
        void onVideoRewardReceived(String source, String placement, Reward reward);

        /**
         * Called when video ad is ready to be displayed.
         * @param source video source name
         * @param placement ad placement
         */
        void onVideoPreloaded(String source, String placement);

        /**
         * Called when some video ad failure occurs.
         * @param source video source name
         * @param placement ad placement
         * @param throwable error description
         */
        void onVideoFailed(String source, String placement, Throwable throwable);
    }

    private final XLogger mLog;
    private State mState;
    private final Collection<Callbacks> mCallbacks;
    private String mSource;
    private boolean mShow;

    /**
     * Constructor.
     *
     * @param log logger
     */
    protected VideoAdsManager(XLogger log) {

        mLog = log;
        mState = State.INITIAL;
        // Being a set, registering the same callbacks twice keeps one entry, and notification
        // order is not defined.
        mCallbacks = new HashSet<Callbacks>();
    }

    /**
     * Implementations will override this for actual initialization logic.
     */
    protected void initCore() {

        // default impl: do nothing
    }

    /**
     * Implementations will override this for actual shutdown.
     */
    protected void destroyCore() {

        // default impl: do nothing
    }

    public final void init() {

        initCore();
    }

    public final void destroy() {

        destroyCore();
        // Clears the registered callbacks but leaves the preload or show state as it is.
        mCallbacks.clear();
    }

    /**
     * Implementations will override this for actual resume logic.
     */
    protected void resumeCore() {

        // default impl: do nothing
    }

    public final void resume() {

        resumeCore();
    }

    /**
     * Implementations will override this for actual pause logic.
     */
    protected void pauseCore() {

        // default impl: do nothing
    }

    public final void pause() {

        pauseCore();
    }

    /**
     * Preloads video ad in background.
     * Callback {@link Callbacks#onVideoPreloaded(String, String)} will be called on success, {@link Callbacks#onVideoFailed(String, String, Throwable)} - on failure.
     * The actual logic is implemented on subclass!
     *
     * @param placement ad placement
     */
    public final void preload(String placement) {

        mLog.entry(placement);

        // In PRELOADED state the preloaded event is raised again with the stored source, without
        // calling the network.
        switch (mState) {
            case INITIAL:

                preloadImpl(placement);
                break;

            case PRELOADING:

                mLog.debug("Already preloading - ignore");
                break;

            case PRELOADED:

                onVideoPreloaded(mSource, placement);
                break;

            case SHOWING:

                mLog.debug("Already showing - ignore");
                break;

            default:

                mLog.warn("Unknown state {}", mState);
                resetState();
        }
    }

    /**
     * Implementations will override this for actual preload logic.
     *
     * @param placement ad placement
     */
    protected abstract void preloadCore(String placement);

    /**
     * Shows video ad.
     * Callback {@link Callbacks#onVideoStarted(String, String)} will be called on success, {@link Callbacks#onVideoFailed(String, String, Throwable)} - on failure.
     * Call can initiate ad preload in background; the ad is shown once it is preloaded.
     * The actual logic is implemented on subclass!
     *
     * @param placement ad placement
     */
    public final void show(String placement) {

        mLog.entry(placement);

        // Remembered before the switch so a show requested in INITIAL or PRELOADING runs once
        // onVideoPreloaded arrives; resetState clears it.
        mShow = true;

        switch (mState) {
            case INITIAL:

                preloadImpl(placement);
                break;

            // The pending show is started from onVideoPreloaded.
            case PRELOADING:

                // do nothing
                break;

            case PRELOADED:

                showImpl(placement);
                break;

            case SHOWING:

                mLog.debug("Already showing - ignore");
                break;

            default:

                mLog.warn("Unknown state {}", mState);
                resetState();
        }
    }

    /**
     * Implementations will override this for actual show logic.
     *
     * @param placement ad placement
     */
    protected abstract void showCore(String placement);

    /**
     * Adds callbacks to this manager.
     *
     * @param callbacks callbacks
     */
    public void addCallbacks(Callbacks callbacks) {

        Preconditions.checkNotNull(callbacks, "callbacks == null");

        mCallbacks.add(callbacks);
    }

    /**
     * Remove callbacks from this manager.
     *
     * @param callbacks callbacks to remove
     */
    public void removeCallbacks(Callbacks callbacks) {

        Preconditions.checkNotNull(callbacks, "callbacks == null");

        mCallbacks.remove(callbacks);
    }

    /**
     * Called on video ad is started.
     * The method is intended for subclasses to notify their clients on the ad started event.
     *
     * @param source ad source
     * @param placement ad placement
     */
    protected void onVideoStarted(String source, String placement) {

        // Callbacks must not add or remove callbacks while being notified, since the HashSet
        // iterator would throw ConcurrentModificationException.
        for (Callbacks c : mCallbacks) {
            c.onVideoStarted(source, placement);
        }
    }

    /**
     * Called on video ad is finished.
     * The method is intended for subclasses to notify their clients on the ad finished event.
     * Clients are notified only if the ad was being shown.
     *
     * @param source ad source
     * @param placement ad placement
     * @param completed Indicates if the video was completed successfully from the beginning and to the end.
     */
    protected void onVideoFinished(String source, String placement, boolean completed) {

        // State is captured before the reset so callbacks already see INITIAL and can preload
        // again from inside onVideoFinished; a finish reported while not SHOWING reaches no
        // client.
        State state = mState;
        resetState();

        if (state == State.SHOWING) {
            for (Callbacks c : mCallbacks) {
                c.onVideoFinished(source, placement, completed);
            }
        }
    }

    /**
     * Called on video ad reward is received.
     * The method is intended for subclasses to notify their clients on the reward received event.
     *
     * @param source ad source
     * @param placement ad placement
     * @param reward reward description. Reward amount can be negative - no reward is provided.
     */
    protected void onVideoRewardReceived(String source, String placement, Reward reward) {

        for (Callbacks c : mCallbacks) {
            c.onVideoRewardReceived(source, placement, reward);
        }
    }

    /**
     * Called on video ad is preloaded.
     * The method is intended for subclasses to notify their clients on the ad preloaded event.
     * If a show was requested, the ad is shown right away.
     *
     * @param source ad source
     * @param placement ad placement
     */
    protected void onVideoPreloaded(String source, String placement) {

        // Preload events that arrive during a show are dropped, so the state cannot fall back to
        // PRELOADED mid-show.
        if (mState != State.SHOWING) {
            mState = State.PRELOADED;
            mSource = source;

            for (Callbacks c : mCallbacks) {
                c.onVideoPreloaded(source, placement);
            }

            if (mShow) {
                // Checked again because a callback in the loop above may already have called show,
                // making the state SHOWING, or caused a failure that reset it; this prevents a
                // second showImpl.
                if (mState == State.PRELOADED) {
                    showImpl(placement);
                }
            }
        }
    }

    /**
     * Called when video operations (preload/show) fail.
     * The method is intended for subclasses to notify their clients on the ad failed event.
     * State is reset and the failure is reported to all clients.
     *
     * @param source ad source
     * @param placement ad placement
     * @param failure failure description
     */
    protected void onVideoFailed(String source, String placement, Throwable failure) {

        // Reset before notifying, so clients may immediately retry with preload or show.
        resetState();

        for (Callbacks c : mCallbacks) {
            c.onVideoFailed(source, placement, failure);
        }
    }

    private void preloadImpl(String placement) {

        // State is set before calling the core, so a preloaded or failed event raised
        // synchronously inside preloadCore overrides it instead of being overwritten.
        mState = State.PRELOADING;

        try {
            preloadCore(placement);
        } catch (Exception e) {
            mLog.error("Failed to preload", e);
            // Any exception from the core is reported as a normal failure, which resets state;
            // from INITIAL mSource is still null.
            onVideoFailed(mSource, placement, e);
        }
    }

    private void showImpl(String placement) {

        // Set before showCore for the same reason as in preloadImpl: a synchronous finish or
        // failure resets it.
        mState = State.SHOWING;

        try {
            showCore(placement);
        } catch (Exception e) {
            mLog.error("Failed to show", e);
            onVideoFailed(mSource, placement, e);
        }
    }

    private void resetState() {

        mState = State.INITIAL;
        mSource = null;
        mShow = false;
    }
}
