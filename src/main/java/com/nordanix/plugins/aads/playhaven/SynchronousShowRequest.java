/*
 * Wraps a PlayHaven publisher content request so that, while it is pending, a spinner covers the
 * activity and key presses are consumed. send() builds the wrapper, which installs its own content
 * and failure delegates, then starts the spinner and sends the request. The spinner goes away when
 * content is about to be displayed. The wrapper is marked completed, and the spinner stopped, on
 * dismissal, on didFail, or on a back-key press. Until then onKeyDown and onKeyUp report every key
 * as handled, and afterwards they pass keys on; mCompleted is read and written under the instance
 * lock.
 */
package com.nordanix.plugins.aads.playhaven;

import android.app.Activity;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.util.IndeterminateProgressBar;
import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;

import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SynchronousShowRequest {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final PHPublisherContentRequest mRequest;
    private final IndeterminateProgressBar mProgressBar;
    private boolean mCompleted;

    private SynchronousShowRequest(Activity activity, PHPublisherContentRequest request) {
        mRequest = request;
        // Both delegates are attached here, before send() issues the request.
        mRequest.setOnContentListener(new ContentDelegate());
        mRequest.setOnFailureListener(new FailureDelegate());

        mProgressBar = new IndeterminateProgressBar(activity);
    }

    public static SynchronousShowRequest send(Activity activity,
        PHPublisherContentRequest request) {
        SynchronousShowRequest ret = new SynchronousShowRequest(activity, request);
        // The spinner is shown before the request goes out, so the screen is covered for the whole
        // fetch.
        ret.onStartProgress();
        ret.send();

        return ret;
    }

    public synchronized boolean isCompleted() {
        return mCompleted;
    }

    public synchronized boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        boolean handled;

        // After completion, keys go on to the next listener.
        if (isCompleted()) {
            handled = false;
        } else {
            // Every key, not only back, counts as handled while the request is pending.
            handled = true;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mLog.debug("Cancelling request");
                // Completion is set here directly instead of waiting for a delegate callback.
                mRequest.cancel();
                onCompleted();
            }
        }

        return handled;
    }

    /**
     * When back is pressed while pending, onKeyDown cancels and completes, returning true, so the
     * matching key-up sees completed and returns false.
     */
    public synchronized boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
        // We’re supposed to return true here is a key event has been handled and should not
        // be passed on to next listener in the list, but the best way to see if our KeyDown
        // handler handled this is to ask if we are completed or not.
        return !isCompleted();
    }

    private void send() {
        mRequest.send();
    }

    private synchronized void onStartProgress() {
        mLog.debug("Start progress bar");
        mProgressBar.start();
    }

    private synchronized void onStopProgress() {
        mLog.debug("Stop progress bar");
        mProgressBar.stop();
    }

    private synchronized void onCompleted() {
        // This can run more than once, for example a back press followed by a late dismissal; that
        // is harmless because the flag is just set again and stopping an already stopped bar does
        // nothing.
        mLog.debug("Completed. State: {}", mRequest.getCurrentState());
        mCompleted = true;
        onStopProgress();
    }

    private class FailureDelegate implements PHPublisherContentRequest.FailureDelegate {
        @Override
        public void didFail(PHPublisherContentRequest request, String error) {
            mLog.error("didFail(): {}, {}", request, error);
            // A failed request ends the wait and removes the spinner.
            onCompleted();
        }

        @Override
        public void contentDidFail(PHPublisherContentRequest request, Exception e) {
            String msg = String.format("contentDidFail(): %s", request);
            // This only logs; mCompleted is not changed here.
            mLog.error(msg, e);
        }
    }

    private class ContentDelegate implements PHPublisherContentRequest.ContentDelegate {
        @Override
        public void willGetContent(PHPublisherContentRequest request) {
            mLog.entry();
        }

        @Override
        public void willDisplayContent(PHPublisherContentRequest request, PHContent content) {
            mLog.entry();
            // The spinner is removed as content appears, but the wrapper stays pending, so keys
            // are still consumed until dismissal.
            onStopProgress();
        }

        @Override
        public void didDisplayContent(PHPublisherContentRequest request, PHContent content) {
            mLog.entry();
        }

        @Override
        public void didDismissContent(PHPublisherContentRequest request,
           PHPublisherContentRequest.PHDismissType type) {
            onCompleted();
        }

        @Override
        public void requestSucceeded(PHAPIRequest request, JSONObject responseData) {
            mLog.entry();
        }

        @Override
        public void requestFailed(PHAPIRequest request, Exception e) {
            mLog.error("requestFailed()", e);
        }
    }
}
