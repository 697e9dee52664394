// Stand-in for the Huawei HMS SDK's com.huawei.hms.support.api.push.PushReceiver (the HMS SDK is not served here).
// A BroadcastReceiver that hands push broadcasts on to onToken / onPushMsg. The app's subclass must be declared
// in the manifest with an intent-filter for these actions:
//   com.huawei.hms.support.api.push.TOKEN    extra "token" (String)   -> onToken(context, token, extras)
//   com.huawei.hms.support.api.push.MESSAGE  extra "message" (String) -> onPushMsg(context, message as UTF-8 bytes, extras)
// HMSAgent.Push.getToken(callback) sends the TOKEN broadcast to the app's own package.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class PushReceiver extends BroadcastReceiver {
	public static final String ACTION_TOKEN = "com.huawei.hms.support.api.push.TOKEN";
	public static final String ACTION_MESSAGE = "com.huawei.hms.support.api.push.MESSAGE";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		if (ACTION_TOKEN.equals(intent.getAction())) {
			onToken(context, extras.getString("token"), extras);
		} else if (ACTION_MESSAGE.equals(intent.getAction())) {
			String message = extras.getString("message", "");
			onPushMsg(context, message.getBytes(StandardCharsets.UTF_8), extras);
		}
	}

	public void onToken(Context context, String token, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}
}
