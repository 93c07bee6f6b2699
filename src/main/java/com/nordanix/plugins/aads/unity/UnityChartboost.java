/*
 * Wraps the static ChartboostGlu calls for Unity and feeds them activity events that arrive as
 * local broadcasts. The constructor registers a receiver for key-down, key-up and resume actions
 * on the current activity and keeps a Disposable, which destroy uses to unregister it. Key
 * broadcasts carry a 'handled' extra that the receiver both reads and sets.
 */
package com.nordanix.plugins.aads.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Objects;

public class UnityChartboost {
    /**
     * Null once destroy has run, so a second destroy only repeats ChartboostGlu.destroy.
     */
    private LocalBroadcastManagerUtil.Disposable mDisposer;

    public UnityChartboost(final AAdsPlatformEnvironment platformEnvironment) {
        // Drop receivers left by earlier instances before registering this one.
        final LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(UnityChartboost.class);
        lbm.unregisterAll();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_UP");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_RESUME");
        mDisposer = lbm.registerReceiver(platformEnvironment.getCurrentActivity(),
                new ChartboostBroadcastReceiver(), intentFilter);
    }

    public void destroy() {
        ChartboostGlu.destroy();
        if (mDisposer != null) {
            mDisposer.dispose();
            mDisposer = null;
        }
    }

    public void show(final String location) {
        ChartboostGlu.show(location);
    }

    public void onBackPressed() {
        // ChartboostGlu.onBackPressed is run through AndroidUtils.runOnUIThread, not on the
        // calling thread.
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ChartboostGlu.onBackPressed();
            }
        });
    }

    private static class ChartboostBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_RESUME")) {
                // Resume is forwarded with the receiving context.
                ChartboostGlu.onResume(context);
            } else if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP")
                    || Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN")) {
                // An intent already marked handled is skipped, so the key is not acted on twice.
                boolean handled = intent.getBooleanExtra("handled", false);
                if (!handled) {
                    // Missing extras fall back to key code 0 and a null KeyEvent.
                    final int keyCode = intent.getIntExtra("keyCode", 0);
                    final KeyEvent keyEvent = intent.getParcelableExtra("keyEvent");
                    if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP")) {
                        handled = ChartboostGlu.onKeyUp(context, keyCode, keyEvent);
                    } else {
                        handled = ChartboostGlu.onKeyDown(context, keyCode, keyEvent);
                    }
                    // Only a true result is written back into the 'handled' extra.
                    if (handled) {
                        intent.putExtra("handled", true);
                    }
                }
            }
        }
    }
}
