/*
 * Static wrapper over android.util.Log that tags every message "PriveBexSdk", so all SDK output
 * can be filtered by one tag.
 */
package com.privebex.sdk.core;

import android.util.Log;

public final class SdkLogger {

    private static final String TAG = "PriveBexSdk";

    private SdkLogger() {}

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
