package com.garrebex.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.be;

import com.garrebex.R;
import com.garrebex.ui.MainListActivity;

import timber.log.Timber;

public class GarrebexBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "text" extra yields null here.
        String text = intent.getStringExtra("text");
        Timber.d("Alarm: " + text);

        be builder = new be(context).a(R.drawable.ic_launcher).a("Taskbook").b(text)
                .b(-1).a(true);

        Intent homeIntent = new Intent(context, MainListActivity.class);
        // This action differs from the push receiver's, so the two pending intents stay distinct
        // even though both use request code 0.
        homeIntent.setAction("com.garrebex.refresh");
        PendingIntent notifyIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (notifyIntent != null) {
            builder.a(notifyIntent);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.a());
        Intent refreshIntent = new Intent("com.garrebex.refresh");
        context.sendBroadcast(refreshIntent);
    }
}
