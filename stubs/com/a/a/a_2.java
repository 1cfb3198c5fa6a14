// Stand-in for the scrambled static crash-reporter API com.a.a.a_2 (exceptions, keys and log
// lines for crash reports). A reporting service is not rebuilt: each call writes to the Android log.
package com.a.a;

import android.util.Log;

public final class a_2 {
    private static final String TAG = "CrashReport";

    private a_2() {
    }

    /** Records a caught exception. */
    public static void a(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    /** Sets a key of the report. */
    public static void a(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    /** Logs a line at a priority and tag. */
    public static void a(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** Adds a line to the report. */
    public static void a(String message) {
        Log.d(TAG, message);
    }
}
