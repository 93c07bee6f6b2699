/*
 * Exposes a SessionM instance to Unity. The constructor creates it with callbacks that send
 * UnitySendMessage calls to the named game object, and registers a receiver that feeds it activity
 * lifecycle and key broadcasts. Public methods forward to the instance and flatten results into
 * string or int arrays. destroy unregisters the receiver and destroys the instance; no other
 * method may be called afterwards, since they all use mSessionm without a null check.
 */
package com.nordanix.plugins.aads.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.sessionm.AchievementInfo;
import com.nordanix.plugins.aads.sessionm.SessionM;
import com.nordanix.plugins.aads.sessionm.UserInfo;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnitySessionM {
    private SessionM mSessionm;
    private LocalBroadcastManagerUtil.Disposable mDisposer;

    /**
     * className is the Unity game object that receives callback messages.
     */
    public UnitySessionM(final String appId, final String className) {
        final SessionM.Callbacks callbacks = new SessionMCallbacksImpl(className);
        final AAdsPlatformEnvironment aAdsPlatformEnvironment = new UnityPlatformEnvironment();
        mSessionm = SessionM.create(aAdsPlatformEnvironment, callbacks, appId);

        // Drop receivers left by earlier instances before registering this one.
        final LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(getClass());
        lbm.unregisterAll();

        // All six lifecycle and key actions handled by SessionMBroadcastReceiver are registered
        // here; an action left out of the filter would never reach it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_UP");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_RESUME");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_PAUSE");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_START");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_STOP");
        mDisposer = lbm.registerReceiver(aAdsPlatformEnvironment.getCurrentActivity(),
                new SessionMBroadcastReceiver(mSessionm), intentFilter);
    }

    /**
     * Every callback becomes one UnitySendMessage call whose parameter is the packed argument
     * list; user info and achievement objects are not sent, only the method name with an empty
     * parameter.
     */
    private class SessionMCallbacksImpl implements SessionM.Callbacks {
        /**
         * Logger named after the inner class; unitySendMessage logs each message at debug level
         * before sending it.
         */
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        private final String mGameObject;

        public SessionMCallbacksImpl(final String gameObject) {
            mGameObject = gameObject;
        }
        
        @Override
        public void onSessionFailed(final int errorCode) {
            // Codes are sent as decimal text, for example error code 12 as "12".
            unitySendMessage("OnSessionFailed", Integer.toString(errorCode));
        }

        @Override
        public void onSessionStatusChanged(final int sessionStatus) {
            unitySendMessage("OnSessionStatusChanged", Integer.toString(sessionStatus));
        }

        @Override
        public void onUserInfoChanged(final UserInfo userInfo) {
            unitySendMessage("OnUserInfoChanged");
        }

        @Override
        public void onUnclaimedAchievementReceived(final AchievementInfo achievementInfo) {
            unitySendMessage("OnUnclaimedAchievementReceived");
        }

        @Override
        public void onActivityStatusChanged(final int activityStatus) {
            unitySendMessage("OnActivityStatusChanged", Integer.toString(activityStatus));
        }

        /**
         * With no parameters the packed string is empty, so the Unity method receives "".
         */
        private void unitySendMessage(final String method, final String... parameters) {
            final String parameter = packArguments(Arrays.asList(parameters));
            // The logged parameter is the packed, escaped string exactly as Unity receives it.
            mLog.debug("UnitySendMessage({}, {}, {})", mGameObject, method, parameter);
            UnityPlayer.UnitySendMessage(mGameObject, method, parameter);
        }

        // Joins the arguments with '|', escaping backslashes and '|' inside them.
        private String packArguments(Iterable<String> strings) {
            List<String> escapedStrings = new ArrayList<>();
            for (String string : strings) {
                escapedStrings.add(escapeString(string));
            }
            // For example, "x|y" and "z" pack to "x\|y|z".
            return Joiner.on("|").join(escapedStrings);
        }

        /**
         * Backslashes are doubled before '|' is escaped, so the added backslashes are not doubled
         * again: "a\|b" becomes "a\\\|b".
         */
        private String escapeString(String string) {
            return string.replace("\\", "\\\\").replace("|", "\\|");
        }
    }

    /**
     * Forwards activity lifecycle and key broadcasts to the SessionM listener.
     */
    private static class SessionMBroadcastReceiver extends BroadcastReceiver {
        /**
         * One listener per receiver, so the back-key flag lives as long as this registration.
         */
        private SessionMGluActivityListener mListener;

        public SessionMBroadcastReceiver(final SessionM sessionM) {
            mListener = new SessionMGluActivityListener(sessionM);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Lifecycle actions map one to one onto listener methods; onResume also clears the
            // back-key flag.
            if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_START")) {
                mListener.onStart(context);
            } else if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_STOP")) {
                mListener.onStop(context);
            } else if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_RESUME")) {
                mListener.onResume(context);
            } else if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_PAUSE")) {
                mListener.onPause(context);
            } else if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP")
                    || Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN")) {
                // A key intent already marked handled is skipped; otherwise the listener decides,
                // and only a true result is written back to the 'handled' extra. Missing extras
                // give key code 0 and a null KeyEvent.
                boolean handled = intent.getBooleanExtra("handled", false);
                if (!handled) {
                    final int keyCode = intent.getIntExtra("keyCode", 0);
                    final KeyEvent keyEvent = intent.getParcelableExtra("keyEvent");
                    if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP")) {
                        handled = mListener.onKeyUp(context, keyCode, keyEvent);
                    } else {
                        handled = mListener.onKeyDown(context, keyCode, keyEvent);
                    }
                    if (handled) {
                        intent.putExtra("handled", true);
                    }
                }
            }
        }
    }

    /**
     * A null achievement yields an empty array; otherwise it yields five strings in the order
     * action, message, name, custom flag as "1" or "0", and point value.
     */
    private static String[] convertToArray(final AchievementInfo achievement) {
        final String[] ret;
        if (achievement == null) {
            ret = new String[0];
        } else {
            ret = new String[5];
            ret[0] = achievement.getAction();
            ret[1] = achievement.getMessage();
            ret[2] = achievement.getName();
            ret[3] = Integer.toString(achievement.isCustom() ? 1 : 0);
            ret[4] = Integer.toString(achievement.getMPointValue());
        }
        return ret;
    }

    /**
     * Each field is nulled after release, so calling destroy again does nothing.
     */
    public void destroy() {
        if (mDisposer != null) {
            mDisposer.dispose();
            mDisposer = null;
        }
        if (mSessionm != null) {
            mSessionm.destroy();
            mSessionm = null;
        }
    }

    public boolean isAutoPresentModeEnabled() {
        return mSessionm.isAutoPresentModeEnabled();
    }

    public void setAutoPresentModeEnabled(final boolean enabled) {
        mSessionm.setAutoPresentModeEnabled(enabled);
    }

    public void launchPortal() {
        mSessionm.launchPortal();
    }

    public void logAction(final String action) {
        mSessionm.logAction(action);
    }

    public void showAchievement() {
        mSessionm.showAchievement();
    }

    public String[] getLastUnclaimedAchievement() {
        final AchievementInfo achievementInfo = mSessionm.getLastUnclaimedAchievement();
        // The latest unclaimed achievement goes through convertToArray, so a missing achievement
        // arrives as an empty array rather than null.
        return convertToArray(achievementInfo);
    }

    public int getSessionStatus() {
        return mSessionm.getSessionStatus();
    }

    /**
     * A null UserInfo yields an empty array; otherwise it yields point balance, unclaimed count,
     * unclaimed value and opted-out as 1 or 0, for example {250, 2, 40, 0}.
     */
    public int[] getUserInfo() {
        int[] ret;
        final UserInfo userInfo = mSessionm.getUserInfo();
        if (userInfo == null) {
            ret = new int[0];
        } else {
            ret = new int[4];
            ret[0] = userInfo.getPointBalance();
            ret[1] = userInfo.getUnclaimedAchievementCount();
            ret[2] = userInfo.getUnclaimedAchievementValue();
            ret[3] = userInfo.isOptedOut() ? 1 : 0;
        }
        return ret;
    }
}
