// Stand-in for the scrambled GCM entry point com.google.android.gms.gcm.b_2: a(Context) gives the
// GoogleCloudMessaging instance, as GoogleCloudMessaging.getInstance does.
package com.google.android.gms.gcm;

import android.content.Context;

public final class b_2 {
    private b_2() {
    }

    public static GoogleCloudMessaging a(Context context) {
        return GoogleCloudMessaging.getInstance(context);
    }
}
