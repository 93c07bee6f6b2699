package com.nordanix.plugins.aads.util;

import android.os.SystemClock;

/**
 * Runs from start until the given time has passed or it is cancelled.
 */
public class KitchenTimer {
    private long mEndsAt;
    private boolean mStarted;

    public synchronized void start(long millis) {
        mEndsAt = SystemClock.uptimeMillis() + millis;
        mStarted = true;
    }

    public synchronized void cancel() {
        mStarted = false;
    }

    public synchronized boolean isRunning() {
        return mStarted && SystemClock.uptimeMillis() < mEndsAt;
    }
}
