// Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushCommandMessage (the MiPush SDK is not served here).
// The result of a push command such as "register", read by PushMessageReceiver from the broadcast's extras
// "command" (String), "arguments" (String[]; for "register" the first is the registration id) and "resultCode" (long, 0 = ok).
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public class MiPushCommandMessage {
	private final String command;
	private final List<String> arguments;
	private final long resultCode;

	MiPushCommandMessage(Bundle extras) {
		command = extras.getString("command");
		String[] args = extras.getStringArray("arguments");
		arguments = args == null ? null : Arrays.asList(args);
		resultCode = extras.getLong("resultCode", -1L);
	}

	public String getCommand() {
		return command;
	}

	public List<String> getCommandArguments() {
		return arguments;
	}

	public long getResultCode() {
		return resultCode;
	}
}
