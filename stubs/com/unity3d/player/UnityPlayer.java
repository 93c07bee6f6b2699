// Stand-in for the Unity engine's player class, which the game's engine provides. It holds the
// current activity and logs each message that the plug-ins send to the game, so a run shows what
// the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
