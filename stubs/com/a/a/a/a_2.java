// Stand-in for the scrambled analytics-events API com.a.a.a.a_2 (c() gives the instance, a(o)
// sends an event). An analytics service is not rebuilt: each event is written to the Android log.
package com.a.a.a;

import android.util.Log;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    public static a_2 c() {
        return INSTANCE;
    }

    public void a(o event) {
        Log.i("Analytics", event.toString());
    }
}
