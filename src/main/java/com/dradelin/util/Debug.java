/*
 * Writes warnings and errors to Android's log, all under the one tag "Debug".
 */
package com.dradelin.util;

import android.util.Log;

public class Debug {
    public static final String TAG = "Debug";

    public static void Warning(String message) {
        Log.w(TAG, message);
    }

    public static void Error(String message) {
        Log.e(TAG, message);
    }
}
