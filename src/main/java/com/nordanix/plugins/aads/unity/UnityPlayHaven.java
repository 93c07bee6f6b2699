/*
 * Wraps the static PlayHavenGlu calls for Unity and forwards activity results to it. The
 * constructor registers a receiver for the activity-result broadcast on the current activity;
 * destroy disposes that registration and then destroys PlayHavenGlu. show, showSync and
 * reportResolution pass their arguments straight through.
 */
package com.nordanix.plugins.aads.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Objects;

public class UnityPlayHaven {
    /**
     * Cleared by destroy, so a second destroy skips the unregister but still calls
     * PlayHavenGlu.destroy.
     */
    private LocalBroadcastManagerUtil.Disposable mDisposer;

    public UnityPlayHaven(final AAdsPlatformEnvironment platformEnvironment) {
        // Drop receivers left by earlier instances before registering this one.
        final LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(UnityPlayHaven.class);
        lbm.unregisterAll();

        final IntentFilter intentFilter = new IntentFilter();
        // Only this one action is registered, and onReceive checks for it again before reading
        // extras.
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT");
        mDisposer = lbm.registerReceiver(platformEnvironment.getCurrentActivity(),
                new PlayHavenReceiver(), intentFilter);
    }

    public void destroy() {
        // The receiver is unregistered before PlayHavenGlu.destroy runs.
        if (mDisposer != null) {
            mDisposer.dispose();
            mDisposer = null;
        }
        PlayHavenGlu.destroy();
    }

    public void show(final String placement) {
        PlayHavenGlu.show(placement);
    }

    public void showSync(final String placement) {
        PlayHavenGlu.showSync(placement);
    }

    public void reportResolution(final String product, final int quantity, final String resolution) {
        PlayHavenGlu.reportResolution(product, quantity, resolution);
    }

    /**
     * Passes activity results on to PlayHaven.
     */
    private static class PlayHavenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT")) {
                // The broadcast is unpacked into the onActivityResult arguments; missing codes
                // default to 0 and missing data to null.
                final int requestCode = intent.getIntExtra("requestCode", 0);
                final int resultCode = intent.getIntExtra("resultCode", 0);
                final Intent data = intent.getParcelableExtra("data");
                PlayHavenGlu.onActivityResult(context, requestCode, resultCode, data);
            }
        }
    }
}
