// Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient (the MiPush SDK is not served here).
// There is no MiPush service: registerPush makes a device-local registration id (a random UUID kept in the app's
// SharedPreferences "mipush") and answers with the com.xiaomi.mipush.sdk.REGISTER_RESULT broadcast to the app's own
// package (command "register", arguments [id], resultCode 0), read by PushMessageReceiver.
// unregisterPush forgets the id.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {
	/**
	 * appId and appKey are ignored here; MiPush registers the app with its push service under
	 * them.
	 */
	public static void registerPush(Context context, String appId, String appKey) {
		SharedPreferences prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
		String regId = prefs.getString("regId", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString("regId", regId).apply();
		}
		Intent intent = new Intent(PushMessageReceiver.ACTION_REGISTER_RESULT);
		intent.putExtra("command", "register");
		intent.putExtra("arguments", new String[] { regId });
		intent.putExtra("resultCode", 0L);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void unregisterPush(Context context) {
		context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit().remove("regId").apply();
	}
}
