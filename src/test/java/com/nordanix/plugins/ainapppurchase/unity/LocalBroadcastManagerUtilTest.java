/*
 * Checks that LocalBroadcastManagerUtil keeps one instance per key and that each instance can drop
 * one of its receivers or all of them without touching another instance's receivers. Every
 * receiver records its name and the action it got into one list, and send idles the main looper
 * after broadcasting, because LocalBroadcastManager delivers sendBroadcast later on the main
 * thread.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcastManagerUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    private BroadcastReceiver receiver(String name) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(name + " got " + intent.getAction());
            }
        };
    }

    private void send(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        // Without this idle, the receivers would not have run yet when the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachKeyHasOneInstanceWhoseReceiversCanBeStopped() {
        LocalBroadcastManagerUtil first = LocalBroadcastManagerUtil.getInstance("first");
        // The same key gives back the same instance, and the no-key form also gives one stable
        // instance.
        assertSame(first, LocalBroadcastManagerUtil.getInstance("first"));
        assertSame(LocalBroadcastManagerUtil.getInstance(), LocalBroadcastManagerUtil.getInstance());
        LocalBroadcastManagerUtil second = LocalBroadcastManagerUtil.getInstance("second");
        assertNotSame(first, second);

        BroadcastReceiver a = receiver("a"), b = receiver("b"), c = receiver("c");
        // Only a's registration is kept as a Disposable, so only a can be dropped alone.
        LocalBroadcastManagerUtil.Disposable aHandle = first.registerReceiver(context, a, new IntentFilter("ping"));
        first.registerReceiver(context, b, new IntentFilter("ping"));
        second.registerReceiver(context, c, new IntentFilter("ping"));
        send("ping");
        assertEquals(3, received.size());

        received.clear();
        aHandle.dispose();
        // Disposing a second time changes nothing.
        aHandle.dispose();
        send("ping");
        // b and c still get the broadcast, in the order they were registered.
        assertEquals(Arrays.asList("b got ping", "c got ping"), received);

        received.clear();
        // unregisterAll on the first instance drops only b, its last receiver; c on the second
        // instance keeps receiving.
        first.unregisterAll();
        send("ping");
        assertEquals(Arrays.asList("c got ping"), received);
        // The per-key instances outlive the test, so the second instance is emptied too and leaves
        // no receiver for later tests.
        second.unregisterAll();
    }
}
