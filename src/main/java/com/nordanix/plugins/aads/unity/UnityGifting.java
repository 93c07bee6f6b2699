/*
 * Initializes gifting for a Unity game object: it checks gameObject, wraps it in
 * UnityGiftingCallbacks, and calls Gifting.init with a fresh UnityPlatformEnvironment, the server
 * URL and the build type.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.gifting.Gifting;
import com.google.common.base.Preconditions;

public class UnityGifting {

    public static void init(final String gameObject, final String serverURL, final String buildType) {
        Preconditions.checkNotNull(gameObject, "gameObject == null");
        final Gifting.Callbacks callbacks = new UnityGiftingCallbacks(gameObject);
        com.nordanix.plugins.aads.gifting.Gifting.init(
                new UnityPlatformEnvironment(), callbacks, serverURL, buildType);
    }
}
