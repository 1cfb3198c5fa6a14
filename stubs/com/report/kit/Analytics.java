// Stand-in for the crash-report kit com.report.kit.Analytics (the kit object handed to
// report.sdk.core.app.ReportingSdk.init, and its static setValue for report keys). A reporting
// service is not rebuilt: keys are written to the Android log.
package com.report.kit;

import android.util.Log;

public class Analytics {
    public static void setValue(String key, String value) {
        Log.i("CrashReport", key + "=" + value);
    }
}
