/*
 * Adapts activity lifecycle and key events for a SessionM instance. Lifecycle calls pass straight
 * through, while the two key methods share one flag so that a key-up is consumed after SessionM
 * consumed the back key-down.
 */
package com.nordanix.plugins.aads.unity;

import android.content.Context;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.sessionm.SessionM;
import com.google.common.base.Preconditions;

/**
 * Forwards activity callbacks to SessionM. When SessionM consumes a back key-down,
 * the matching key-up is reported as handled too.
 */
class SessionMGluActivityListener {
    private SessionM mSessionm;
    /**
     * Set when a back key-down was consumed, and cleared by the next key-up or by onResume, so a
     * key-down consumed before a pause cannot swallow a key-up after resuming.
     */
    private boolean mBackKeyHandled;

    public SessionMGluActivityListener(final SessionM sessionm) {
        mSessionm = Preconditions.checkNotNull(sessionm, "sessionm == null");
    }

    public void onPause(final Context context) {
        mSessionm.onPause(context);
    }

    public void onResume(final Context context) {
        mBackKeyHandled = false;
        mSessionm.onResume(context);
    }

    public void onStart(final Context context) {
        mSessionm.onStart(context);
    }

    public void onStop(final Context context) {
        mSessionm.onStop(context);
    }

    public boolean onKeyDown(final Context context, final int keyCode, final KeyEvent event) {
        boolean ret;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mSessionm.onBackPressed()) {
            mBackKeyHandled = true;
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean onKeyUp(final Context context, final int keyCode, final KeyEvent event) {
        final boolean ret;
        // The key code is not checked here: after a consumed back key-down, the next key-up of any
        // key returns true, once.
        if (mBackKeyHandled) {
            mBackKeyHandled = false;
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
}
