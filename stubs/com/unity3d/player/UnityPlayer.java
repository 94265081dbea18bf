/*
 * Stand-in for Unity's UnityPlayer, which no registry serves: only the members that the app calls.
 * A message for Unity is written to android.util.Log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
