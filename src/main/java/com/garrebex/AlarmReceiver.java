/*
 * Turns an alarm broadcast into a notification. The "text" extra becomes the notification body,
 * and tapping the notification opens MainListActivity with the refresh action. A
 * "com.garrebex.refresh" broadcast goes out afterwards so listeners can reload.
 */
package com.garrebex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("text");
		
		Logger.info("Alarm: " + message);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("Garrebex")
			.setContentText(message)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true);
		
		Intent notificationIntent = new Intent(context, MainListActivity.class);
		notificationIntent.setAction("com.garrebex.refresh");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm and
		// updates it instead of creating another.
		PendingIntent pintent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pintent != null) {
			builder.setContentIntent(pintent);
		}
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each alarm replace the previous notification rather than add a new
		// one.
		nm.notify(0, builder.build());
		
		context.sendBroadcast(new Intent("com.garrebex.refresh"));
	}
}
