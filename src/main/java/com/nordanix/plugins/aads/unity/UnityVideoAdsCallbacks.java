/*
 * Relays VideoAds callbacks to a Unity game object through UnitySendMessage, sending each event to
 * its own Unity method name with a '|'-joined parameter string. Each callback first logs its
 * arguments as a method entry.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.video.VideoAds;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.unity3d.player.UnityPlayer;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class UnityVideoAdsCallbacks implements VideoAds.Callbacks {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /** Joins message parts with '|', writing nulls as empty strings. */
    private final Joiner mJoiner;
    private final String mGameObject;

    public UnityVideoAdsCallbacks(final AAdsPlatformEnvironment platformEnvironment, final String gameObject) {
        // The environment is only checked for null; it is not stored.
        Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
        mGameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
        mJoiner = Joiner.on("|").useForNull("");
    }

    /**
     * Every callback goes through this one method to reach Unity.
     */
    private static void unitySendMessage(final String targetGameObject, final String methodName,
            final String encodedParameters) {
        UnityPlayer.UnitySendMessage(targetGameObject, methodName, encodedParameters);
    }

    @Override
    public void onCloseVideoAds() {
        mLog.entry();
        // This event has no data, so an empty parameter is sent.
        unitySendMessage(mGameObject, "OnVideoAdsClosed", "");
    }

    @Override
    public void onLaunchingOfferWall(final int offerWallIndex) {
        mLog.entry(offerWallIndex);
        // The index is sent as its decimal string.
        unitySendMessage(mGameObject, "OnVideoAdsLaunchingOfferWall", String.valueOf(offerWallIndex));
    }

    @Override
    public void onVideoPreloaded(final String source, final String placement) {
        mLog.entry(source, placement);
        // A null source or placement is sent as an empty field, for example "|p".
        unitySendMessage(mGameObject, "OnVideoPreloaded", mJoiner.join(source, placement));
    }

    @Override
    public void onVideoStarted(final String source, final String placement) {
        mLog.entry(source, placement);
        unitySendMessage(mGameObject, "OnVideoStarted", mJoiner.join(source, placement));
    }

    @Override
    public void onVideoFailed(final String source, final String placement, final Throwable failure) {
        mLog.entry(source, placement, failure);
        // The failure is only logged; Unity receives source and placement alone.
        unitySendMessage(mGameObject, "OnVideoFailed", mJoiner.join(source, placement));
    }

    @Override
    public void onVideoFinished(final String source, final String placement, final boolean playbackCompleted) {
        mLog.entry(source, placement, playbackCompleted);
        // The boolean is written as text: source "s", placement null and a completed playback give
        // "s||true".
        unitySendMessage(mGameObject, "OnVideoFinished", mJoiner.join(source, placement, playbackCompleted));
    }

    @Override
    public void onVideoRewardReceived(final String source, final String placement, final Reward videoReward) {
        mLog.entry(source, placement, videoReward);
        // A negative amount throws IllegalArgumentException before anything is sent; an amount of
        // 0 passes, giving for example "s|p|0".
        Preconditions.checkArgument(videoReward.getAmount() >= 0, "reward.amount < 0");
        unitySendMessage(mGameObject, "OnVideoRewardReceived",
                mJoiner.join(source,  placement, videoReward.getAmount()));
    }
}
