/*
 * Checks the three ways AndroidUtils runs work on the main thread under Robolectric's paused main
 * looper, where posted work runs only when the test idles the looper. runOnUIThread always posts,
 * runOnUIThreadBlocking runs inline on the main thread but waits from another thread, and
 * runFutureOnUIThread returns a future that completes when the posted work runs.
 */
package com.nordanix.plugins.aads.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    private final List<String> ran = new ArrayList<>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runOnUIThreadAlwaysPosts() {
        // Even though the test runs on the main thread, the work is posted, so nothing has run
        // until the looper idles.
        AndroidUtils.runOnUIThread(() -> ran.add("posted"));
        assertTrue(ran.isEmpty());
        idle();
        assertEquals(1, ran.size());
    }

    @Test
    public void runOnUIThreadBlockingRunsInlineOnTheMainThreadAndWaitsFromAnother() throws Exception {
        // Called from the main thread, the blocking form runs the work at once.
        AndroidUtils.runOnUIThreadBlocking(() -> ran.add("inline"));
        assertEquals(1, ran.size());

        AtomicReference<Throwable> outcome = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                AndroidUtils.runOnUIThreadBlocking(() -> {
                    ran.add("on " + Thread.currentThread().getName());
                    throw new IllegalStateException("boom");
                });
            } catch (Throwable t) {
                outcome.set(t);
            }
        }, "worker");
        String mainThread = Thread.currentThread().getName();
        worker.start();
        // The worker blocks until the main thread runs its work, so the main looper must be idled
        // in this loop; join(10) waits briefly between rounds until the worker ends.
        while (worker.isAlive()) {
            idle();
            worker.join(10);
        }
        assertEquals("on " + mainThread, ran.get(1));
        // A throw inside the work reaches the caller on the other thread wrapped in an
        // ExecutionException, with the original as its cause.
        assertTrue(outcome.get() instanceof ExecutionException);
        assertEquals("boom", outcome.get().getCause().getMessage());
    }

    @Test
    public void runFutureOnUIThreadCompletesWithItsValue() throws Exception {
        ListenableFuture<Object> plain = AndroidUtils.runFutureOnUIThread(() -> { ran.add("plain"); });
        ListenableFuture<String> withValue = AndroidUtils.runFutureOnUIThread(() -> { ran.add("value"); }, "done");
        ListenableFuture<Integer> called = AndroidUtils.runFutureOnUIThread(() -> 42);
        // None of the futures is done before the looper idles, because all three are posted.
        assertFalse(plain.isDone() || withValue.isDone() || called.isDone());

        idle();
        assertNull(plain.get());
        assertEquals("done", withValue.get());
        assertEquals(42, (int) called.get());
        // Two entries, because the Callable form returns 42 without adding to ran.
        assertEquals(2, ran.size());
    }
}
