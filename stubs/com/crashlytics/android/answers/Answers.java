// Stand-in for the analytics-events API com.crashlytics.android.answers.Answers (getInstance gives
// the instance, logCustom sends an event). An analytics service is not rebuilt: each event is
// written to the Android log.
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Analytics", event.toString());
    }
}
