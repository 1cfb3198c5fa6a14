/*
 * Turns an alarm broadcast into a status-bar notice. The "text" extra becomes the notice body, a
 * tap opens MainListActivity with the refresh action, and a refresh broadcast is then sent so
 * registered receivers can update.
 */
package com.garrebex.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.garrebex.R;
import com.garrebex.ui.MainListActivity;

import timber.log.Timber;

public class GarrebexBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra("text");
        Timber.d("Alarm: " + text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Taskbook").setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);

        // The action is part of a pending intent's identity, so this refresh-action intent and the
        // sync-action one in GcmBroadcastReceiver stay separate pending intents even though both
        // use request code 0.
        Intent homeIntent = new Intent(context, MainListActivity.class);
        homeIntent.setAction("com.garrebex.refresh");
        PendingIntent notifyIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (notifyIntent != null) {
            builder.setContentIntent(notifyIntent);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
        Intent refreshIntent = new Intent("com.garrebex.refresh");
        context.sendBroadcast(refreshIntent);
    }
}
