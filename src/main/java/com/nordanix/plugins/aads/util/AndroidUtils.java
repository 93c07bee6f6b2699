/*
 * Posts work to the Android main thread through a Handler on the main Looper. The work can be
 * fire-and-forget, a Guava ListenableFuture the caller can chain on, or a blocking wait until it
 * has run. Every posting path goes through runOnUIThreadImpl, which throws when the post is
 * refused.
 */
package com.nordanix.plugins.aads.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AndroidUtils {

    @Deprecated
    public static void runOnUIThreadBlocking(final Runnable runnable) throws ExecutionException, InterruptedException {
        Preconditions.checkNotNull(runnable, "runnable == null");

        if (isOnUIThread()) {
            runnable.run();
        } else {
            final FutureTask<?> task = new FutureTask<>(runnable, null);
            runOnUIThreadImpl(task);
            task.get();
        }
    }

    public static void runOnUIThread(final Runnable runnable) {
        Preconditions.checkNotNull(runnable, "runnable == null");
        runOnUIThreadImpl(runnable);
    }

    /**
     * The future completes with null once the runnable has run on the main thread, or it fails
     * with what the runnable threw.
     */
    public static ListenableFuture<Object> runFutureOnUIThread(final Runnable runnable) {
        final ListenableFutureTask<Object> ret = ListenableFutureTask.create(runnable, null);
        runOnUIThread(ret);
        return ret;
    }

    public static <V> ListenableFuture<V> runFutureOnUIThread(final Runnable runnable, final V value) {
        final ListenableFutureTask<V> ret = ListenableFutureTask.create(runnable, value);
        runOnUIThread(ret);
        return ret;
    }

    public static <V> ListenableFuture<V> runFutureOnUIThread(final Callable<V> callable) {
        final ListenableFutureTask<V> ret = ListenableFutureTask.create(callable);
        runOnUIThread(ret);
        return ret;
    }

    private static void runOnUIThreadImpl(final Runnable runnable) {
        // post returns false when the main Looper is quitting, and that refusal is turned into an
        // IllegalStateException here.
        final Handler h = new Handler(Looper.getMainLooper());
        if (!h.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    private static boolean isOnUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
