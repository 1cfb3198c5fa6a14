// Stand-in for the scrambled notification builder android.support.v4.app.be (the support
// library's NotificationCompat.Builder): each call hands on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class be {
    private final Notification.Builder builder;

    public be(Context context) {
        builder = new Notification.Builder(context);
    }

    /** Small icon. */
    public be a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** Content title. */
    public be a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** Content text. */
    public be b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** Defaults (sound, vibration, lights). */
    public be b(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    /** Auto cancel. */
    public be a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /** Content intent. */
    public be a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public Notification a() {
        return builder.build();
    }
}
