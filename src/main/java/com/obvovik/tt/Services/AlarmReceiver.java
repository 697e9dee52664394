package com.obvovik.tt.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obvovik.tt.model.AppConfig;

/**
 * Keeps the chat connections up: a repeating alarm, started by MainActivity, that reconnects the
 * chat and team chat sockets when they have dropped while a user is logged in (a main screen is
 * alive).
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * One minute between checks.
	 */
	private static final long INTERVAL_MILLIS = 60 * 1000;

	public static void startAlarm(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// The same request code and FLAG_UPDATE_CURRENT reuse one PendingIntent. A second
		// startAlarm therefore replaces the alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The WAKEUP type fires the check even while the device sleeps.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL_MILLIS,
				INTERVAL_MILLIS, pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With no live main screen nobody is logged in, so nothing is reconnected.
		if (AppConfig.currentActivity == null) return;
		// ChatConnection.isConnected() stays true on a socket that was closed, so the services' own
		// flags tell.
		if (AppConfig.chatService != null && AppConfig.chatService.disconnected)
			AppConfig.chatService.reconnect();
		if (AppConfig.teamService != null && AppConfig.teamService.socketClosed)
			AppConfig.teamService.reconnect();
	}
}
