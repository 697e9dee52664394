// Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage (the MiPush SDK is not served here).
// A push message, read by PushMessageReceiver from the broadcast's extras "topic" and "alias".
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

public class MiPushMessage {
	private final String topic;
	private final String alias;

	MiPushMessage(Bundle extras) {
		topic = extras.getString("topic");
		alias = extras.getString("alias");
	}

	public String getTopic() {
		return topic;
	}

	public String getAlias() {
		return alias;
	}
}
