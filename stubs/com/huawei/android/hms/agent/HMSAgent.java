// Stand-in for the Huawei HMS agent com.huawei.android.hms.agent.HMSAgent, with its push API HMSAgent.Push
// (the HMS SDK is not served here). There is no HMS service: connect() answers 0 at once, and
// Push.getToken(callback) makes a device-local token (a random UUID kept in the app's SharedPreferences "hms_push"),
// sends it to the app's own package as the com.huawei.hms.support.api.push.TOKEN broadcast (extra "token", read
// by PushReceiver) and answers 0. Push.enableReceiveNormalMsg / enableReceiveNotifyMsg switch message kinds of the push service; with no
// push service they have nothing to switch.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;
import com.huawei.hms.support.api.push.TokenResult;

import java.util.UUID;

public class HMSAgent {
	private static Context appContext;

	public static void connect(Activity activity, ConnectHandler callback) {
		appContext = activity.getApplicationContext();
		callback.onConnect(0);
	}

	public static class Push {
		/** Get token. Needs connect() first; answers -1 without it. */
		public static void getToken(GetTokenHandler callback) {
			Context context = appContext;
			if (context == null) {
				callback.onResult(-1, null);
				return;
			}
			SharedPreferences prefs = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
			String token = prefs.getString("token", null);
			if (token == null) {
				token = UUID.randomUUID().toString();
				prefs.edit().putString("token", token).apply();
			}
			Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
			intent.putExtra("token", token);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
			callback.onResult(0, new TokenResult());
		}

		public static void enableReceiveNormalMsg(boolean enable) {
		}

		public static void enableReceiveNotifyMsg(boolean enable) {
		}
	}
}
