// Stand-in for the reporting SDK's start call io.fabric.sdk.android.Fabric.with(Context, kit).
// A reporting service is not rebuilt: the start is written to the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Crashlytics kit) {
        Log.i("CrashReport", "reporting started for " + context.getPackageName());
    }
}
