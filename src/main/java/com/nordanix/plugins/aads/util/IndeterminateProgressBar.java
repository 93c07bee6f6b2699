/*
 * Shows a full-screen layout with a centred indeterminate spinner over an activity and swallows
 * touches while it is up, then removes it. start() builds the view and posts its addition to the
 * UI thread, and stop() posts its removal. mView, guarded by the instance lock, marks whether an
 * overlay is active, so repeated start or stop calls do nothing.
 */
package com.nordanix.plugins.aads.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class IndeterminateProgressBar {
    private final Activity mActivity;
    private View mView;

    public IndeterminateProgressBar(Activity activity) {
        mActivity = activity;
    }

    public synchronized void start() {
        if (mView == null) {
            final LinearLayout layout = new LinearLayout(mActivity);
            // Returning true consumes every touch, so views underneath receive none while the
            // overlay is shown.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Absorb touches
                    return true;
                }
            });

            layout.setGravity(Gravity.CENTER);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

            ProgressBar progress = new ProgressBar(mActivity);
            progress.setIndeterminate(true);
            layout.addView(progress);

            // mView is set now, before the posted add runs, so a stop() right after start() still
            // finds it.
            mView = layout;

            AndroidUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Window window = mActivity.getWindow();
                    window.addContentView(layout, window.getAttributes());
                }
            });
        }
    }

    public synchronized void stop() {
        if (mView != null) {
            final View v = mView;
            // Cleared under the lock before the removal is posted, so a later start() can build a
            // new overlay at once.
            mView = null;

            AndroidUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = (ViewGroup)v.getParent();
                    // The parent can be null if the view was never attached or was already
                    // detached; removal is then skipped.
                    if (parent != null) {
                        parent.removeView(v);
                    }
                }
            });
        }
    }
}
