/*
 * Shows a localized notice for a push message. The "message" extra is parsed as JSON whose loc-key
 * picks a string resource and whose loc-args fill its placeholders. Any parse or format failure is
 * logged and the message is dropped. The user's notification setting is checked only after
 * parsing, and a shown notice opens MainListActivity with the sync action, followed by a refresh
 * broadcast.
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
import com.garrebex.util.AppSettings;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import timber.log.Timber;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        Timber.d("Notification came in: type=%s, body=%s", messageType, intent.getStringExtra("message"));

        // handling gcm message
        Object[] args = null;
        String loc_key = null;
        try {
            ArrayList<String> argTemp = new ArrayList<String>();
            // A malformed message, or one lacking loc-key or loc-args, throws here and ends in the
            // catch below, so nothing is shown.
            JSONObject jsonObject = new JSONObject(intent.getStringExtra("message"));
            loc_key = jsonObject.getString("loc-key");

            JSONArray jsonArgs = jsonObject.getJSONArray("loc-args");
            // optString returns an empty string past the array's end, which is what stops this
            // loop. An empty argument inside the array stops it too, so ["a", "", "b"] yields only
            // ["a"].
            for (int index = 0; ; ++index) {
                String arg = jsonArgs.optString(index);
                if (arg.isEmpty()) {
                    break;
                } else {
                    argTemp.add(arg);
                }
            }                
            args = argTemp.toArray();
        } catch (Exception e) {
            Timber.e("Notification parse failed" + e.toString());
            return;
        }

        // check settings
        if (!AppSettings.isNotificationEnabled()) {
            Timber.i("Notification turned off");
            return;
        }

        // A loc-key matching none of the six names leaves 0, which getString rejects with an
        // exception, so the catch below drops such a message.
        int resourceId = 0;
        if (loc_key.equals("NOTIFICATION_ASSIGN")) {
            resourceId = R.string.notification_assign;
        } else if (loc_key.equals("NOTIFICATION_REOPEN")) {
            resourceId = R.string.notification_reopen;
        } else if (loc_key.equals("NOTIFICATION_DELETE")) {
            resourceId = R.string.notification_delete;
        } else if (loc_key.equals("NOTIFICATION_UPDATE")) {
            resourceId = R.string.notification_update;
        } else if (loc_key.equals("NOTIFICATION_COMPLETE")) {
            resourceId = R.string.notification_complete;
        } else if (loc_key.equals("NOTIFICATION_RECOVER")) {
            resourceId = R.string.notification_recover;
        }

        String text;
        try {
            // args is passed as the varargs array, so loc-args fill the format's specifiers in
            // order: with args ["x", "y"], the first %s gets "x" and the second gets "y". Fewer
            // arguments than specifiers throws and drops the message.
            text = String.format(context.getString(resourceId), args);
        } catch (Exception e) {
            Timber.i(e.toString());
            return;
        }
        
        // show notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Taskbook").setContentText(text)
            .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);

        Intent homeIntent = new Intent(context, MainListActivity.class);
        homeIntent.setAction("com.garrebex.sync");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras. Notification id 0 is shared with GarrebexBroadcastReceiver, so each new notice
        // replaces the last.
        PendingIntent notifyIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (notifyIntent != null) {
            builder.setContentIntent(notifyIntent);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());

        // notify ui
        Intent refreshIntent = new Intent("com.garrebex.refresh");
        context.sendBroadcast(refreshIntent);
    }
}
