// Stand-in for the crash-report key API com.analytics.reporting.Analytics (static setValue). A
// reporting service is not rebuilt: keys are written to the Android log.
package com.analytics.reporting;

import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    public static void setValue(String key, String value) {
        Log.i("CrashReport", key + "=" + value);
    }
}
