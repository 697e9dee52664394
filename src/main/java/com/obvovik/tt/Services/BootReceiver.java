package com.obvovik.tt.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvovik.utils.LogUtils;

/**
 * The boot receiver MainActivity keeps a field for (and unregisters when it is set). A boot only
 * gets logged, as TTReceiver does; the keep-alive alarm starts with the main screen.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A boot only leaves a log line; nothing is started here.
		LogUtils.logInfoAndSave("tt", "[BootReceiver] " + intent.getAction());
	}
}
