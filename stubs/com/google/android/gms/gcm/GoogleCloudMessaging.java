// Stand-in for Google Cloud Messaging, com.google.android.gms.gcm.GoogleCloudMessaging. A push
// service is not rebuilt: register gives this app a registration id for the sender, and
// getMessageType reads the type of a received message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The same app and sender always get the same id. */
    public String register(String senderId) throws IOException {
        return UUID.nameUUIDFromBytes((context.getPackageName() + ":" + senderId).getBytes("UTF-8")).toString();
    }

    /** The message's "message_type" extra; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
