// Stand-in for the Unity engine's UnityPlayer, which Unity supplies when the game is built.
// It holds only the members the plugin calls; each message the game would receive is logged.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs, whereas Unity's delivers the message to the named object.
        Log.i(TAG, gameObject + " " + methodName + " " + message);
    }
}
