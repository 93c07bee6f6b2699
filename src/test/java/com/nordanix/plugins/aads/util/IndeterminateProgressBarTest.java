/*
 * Checks that IndeterminateProgressBar adds one full overlay with an indeterminate spinner to the
 * activity's content view and takes it away again. Both start and stop are called twice to show
 * that repeats add no second overlay and that stopping twice is harmless; the looper is idled
 * after each pair because the changes are posted.
 */
package com.nordanix.plugins.aads.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndeterminateProgressBarTest {

    @Test
    public void startPutsOneTouchAbsorbingSpinnerOverTheActivityAndStopRemovesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The count before start lets the test find the overlay as the view appended after the
        // existing children.
        int before = content.getChildCount();
        IndeterminateProgressBar bar = new IndeterminateProgressBar(activity);

        bar.start();
        bar.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, content.getChildCount());
        ViewGroup overlay = (ViewGroup) content.getChildAt(before);
        assertTrue(((ProgressBar) overlay.getChildAt(0)).isIndeterminate());
        long now = SystemClock.uptimeMillis();
        // The overlay consumes a touch down, so taps cannot reach the views below while it is
        // shown.
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        bar.stop();
        bar.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, content.getChildCount());
        // After stop the overlay is detached, not merely hidden.
        assertNull(overlay.getParent());
    }
}
