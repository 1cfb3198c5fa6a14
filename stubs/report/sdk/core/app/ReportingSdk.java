// Stand-in for the reporting SDK's start call report.sdk.core.app.ReportingSdk.init(Context, kit).
// A reporting service is not rebuilt: the start is written to the Android log.
package report.sdk.core.app;

import android.content.Context;
import android.util.Log;

import com.report.kit.Analytics;

public final class ReportingSdk {
    private ReportingSdk() {
    }

    public static void init(Context context, Analytics kit) {
        Log.i("CrashReport", "reporting started for " + context.getPackageName());
    }
}
