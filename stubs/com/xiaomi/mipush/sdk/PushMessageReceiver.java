// Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.PushMessageReceiver (the MiPush SDK is not served here),
// with the callbacks the app overrides. A BroadcastReceiver; the app's subclass must be declared
// in the manifest with an intent-filter for these actions, which it hands on as follows:
//   com.xiaomi.mipush.sdk.REGISTER_RESULT  extras command, arguments, resultCode -> onReceiveRegisterResult
//   com.xiaomi.mipush.sdk.COMMAND_RESULT   extras command, arguments, resultCode -> onCommandResult
//   com.xiaomi.mipush.sdk.MESSAGE_CLICKED  extras topic, alias                   -> onNotificationMessageClicked
//   com.xiaomi.mipush.sdk.MESSAGE_ARRIVED  extras topic, alias                   -> onNotificationMessageArrived
// (extras: see MiPushCommandMessage and MiPushMessage). MiPushClient.registerPush sends REGISTER_RESULT to the app's package.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_REGISTER_RESULT = "com.xiaomi.mipush.sdk.REGISTER_RESULT";
	public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.sdk.COMMAND_RESULT";
	public static final String ACTION_MESSAGE_CLICKED = "com.xiaomi.mipush.sdk.MESSAGE_CLICKED";
	public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.sdk.MESSAGE_ARRIVED";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		String action = intent.getAction();
		if (ACTION_REGISTER_RESULT.equals(action)) {
			onReceiveRegisterResult(context, new MiPushCommandMessage(extras));
		} else if (ACTION_COMMAND_RESULT.equals(action)) {
			onCommandResult(context, new MiPushCommandMessage(extras));
		} else if (ACTION_MESSAGE_CLICKED.equals(action)) {
			onNotificationMessageClicked(context, new MiPushMessage(extras));
		} else if (ACTION_MESSAGE_ARRIVED.equals(action)) {
			onNotificationMessageArrived(context, new MiPushMessage(extras));
		}
	}

	/** Register result. */
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}

	/** Command result. */
	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}

	/** Notification message clicked. */
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	/** Notification message arrived. */
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}
}
