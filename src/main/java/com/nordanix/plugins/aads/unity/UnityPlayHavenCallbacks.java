/*
 * Turns PlayHaven2x callbacks into UnitySendMessage calls on one game object, encoding each event
 * as a single string. Purchase requests and custom actions both go to the same Unity method, and
 * rewards go to another.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.playhaven.PlayHaven2x;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.unity3d.player.UnityPlayer;

class UnityPlayHavenCallbacks implements PlayHaven2x.Callbacks {
    private String mGameObject;

    public UnityPlayHavenCallbacks(final String gameObject) {
        mGameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
    }

    @Override
    public void onRequestPurchase(final String customData) {
        // customData is inserted as is into a fixed URI; a null value appears as the text "null".
        final String parameter = String.format("glu://localhost/Glu/Plugins/AInAppPurchase/Product/%s", customData);
        UnityPlayer.UnitySendMessage(mGameObject, "OnPlayHavenCustomActionRequested",
                parameter);
    }

    @Override
    public void onRewardReceived(final Reward reward) {
        // Item and amount are joined with '|': an item "gem" with amount 3 is sent as "gem|3".
        final String parameters = String.format("%s|%d", reward.getItem(), reward.getAmount());
        UnityPlayer.UnitySendMessage(mGameObject, "OnPlayHavenRewardReceived", parameters);
    }

    @Override
    public void onCustomAction(final String action) {
        final String modifiedAction;
        // Only the exact action "com.nordanix.tapjoy" is mapped to the offer wall URI. Every other
        // action, null included, passes through unchanged.
        if (Objects.equal(action, "com.nordanix.tapjoy")) {
            modifiedAction = "glu://localhost/Glu/Plugins/AAds/Advertising/OfferWall";
        } else {
            modifiedAction = action;
        }
        UnityPlayer.UnitySendMessage(mGameObject, "OnPlayHavenCustomActionRequested",
                modifiedAction);
    }
}
