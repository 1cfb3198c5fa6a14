// Stand-in for the crash reporter com.crashlytics.android.Crashlytics (the kit object handed to
// io.fabric.sdk.android.Fabric.with, and its static logException, setString and log). A reporting
// service is not rebuilt: each call writes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "CrashReport";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    /** Logs a line at a priority and tag. */
    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** Adds a line to the report. */
    public static void log(String message) {
        Log.d(TAG, message);
    }
}
