/*
 * Posts every message notification under one fixed id, so each new message replaces the previous
 * notification instead of stacking. clearNotification cancels all of this app's notifications.
 */
package com.obvovik.tt.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Message notifications. A tap sends com.obvovik.tt.PUSH_MESSAGE_OPENED_ACTION to this app's
 * TTReceiver, which opens the main screen.
 */
public class NotificationHelper {
	private static final String CHANNEL_ID = "tt_message";
	private static final int MESSAGE_NOTIFICATION_ID = 1;

	public static void showMessageNotification(Context context, NotificationManager nm, String title, String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from API 26. Creating the same channel id again does not add a
			// second channel, so calling this on every notification is fine.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_HIGH));
		}
		Intent intent = new Intent("com.obvovik.tt.PUSH_MESSAGE_OPENED_ACTION");
		// Restricting the broadcast to this package keeps it from reaching receivers in other
		// apps.
		intent.setPackage(context.getPackageName());
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE exists only from API 23, hence the version check.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
		Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(pendingIntent)
				.build();
		nm.notify(MESSAGE_NOTIFICATION_ID, notification);
	}

	public static void clearNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
}
