package com.nordanix.plugins.aads.chartboost;

import android.content.Context;
import android.view.KeyEvent;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Tracks whether Chartboost took a back-key press, so the matching key-up is also consumed.
 */
class ChartboostGluActivityListener {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    // Used for determining if the back key was handled by Chartboost
    // or should be handled by the app
    private boolean mChartboostBackKeyHandled;

    /**
     * ChartboostGlu.onBackPressed() is only called for the back key. A true result from it means
     * the press belongs to Chartboost.
     */
    public boolean onKeyDown(Context activity, int keyCode, KeyEvent event) {
        mLog.entry(activity, keyCode, event);

        // If Chartboost wants to handle the back key,
        // set the Chartboost back key handled flag so onKeyUp
        // will consume the event.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && ChartboostGlu.onBackPressed()) {
            mChartboostBackKeyHandled = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The key code is not checked here. The first key-up after a handled back press is consumed,
     * whatever key it is.
     */
    public boolean onKeyUp(Context activity, int keyCode, KeyEvent event) {
        mLog.entry(activity, keyCode, event);

        // Consume event if Chartboost handled on the corresponding KeyDown
        if (mChartboostBackKeyHandled) {
            mChartboostBackKeyHandled = false;
            return true;
        } else {
            return false;
        }
    }

    public void onResume(Context context) {
        mLog.entry(context);

        // Clear the Chartboost back key handled flag
        mChartboostBackKeyHandled = false;
    }
}
