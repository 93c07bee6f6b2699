/*
 * Holds one process-wide PlayHaven2x in a static field and forwards static calls to it. Until init
 * succeeds, and after destroy, every forwarding call does nothing.
 */
package com.nordanix.plugins.aads.playhaven;

import android.content.Context;
import android.content.Intent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AdTimer;

public class PlayHavenGlu
{
    private static PlayHaven2x sImpl;

    public static void init(AAdsPlatformEnvironment platformEnvironment, PlayHaven2x.Callbacks callbacks,
            String token, String secret, boolean debug, AdTimer adTimer)
    {
        // sImpl is assigned only after init returns, so a failed init leaves any earlier instance
        // in place.
        PlayHaven2x impl = new PlayHaven2x(platformEnvironment, callbacks, token, secret, null, debug, adTimer);
        impl.init();

        sImpl = impl;
    }

    public static void destroy()
    {
        PlayHaven2x impl = sImpl;
        // The field is cleared before destroy runs, so calls that come afterwards do nothing.
        sImpl = null;

        if (impl != null)
        {
            impl.destroy();
        }
    }

    public static void show(String placement)
    {
        if (sImpl != null)
        {
            sImpl.show(placement);
        }
    }

    public static void showSync(String placement)
    {
        if (sImpl != null)
        {
            sImpl.showSync(placement);
        }
    }

    public static void reportResolution(String sku, int quantity, String resolution)
    {
        if (sImpl != null)
        {
            sImpl.reportResolution(sku, quantity, resolution);
        }
    }

    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data)
    {
        if (sImpl != null)
        {
            sImpl.onActivityResult(context, requestCode, resultCode, data);
        }
    }
}
