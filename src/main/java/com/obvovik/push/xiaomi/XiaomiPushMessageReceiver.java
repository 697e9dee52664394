/*
 * Receives MiPush callbacks. A successful register result stores the regId and broadcasts it
 * inside the app with the same action and REGISTRATIONID extra that the Huawei receiver uses, so
 * one listener can handle either push service. Failed or unrelated results are only logged.
 * Notification callbacks record the message's topic, or its alias if there is no topic, in
 * instance fields.
 */
package com.obvovik.push.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaomiPushMessageReceiver extends PushMessageReceiver {
    private static final String LOG_TAG = "XiaomiPushMessageReceiver";

    private String regId;
    private String topic;
    private String alias;
    private String category;
    private String payload;
    private String messageType;


    /**
     * Records the topic when it is non-empty, otherwise the alias when that is non-empty; the
     * other field keeps its earlier value.
     */
    @Override  
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }

    }

    @Override  
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Reads the first and second command arguments, with null when the list is null or too
        // short. For example, a one-element list gives cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of zero is treated as success. Here the regId is only stored, with no
            // broadcast; onReceiveRegisterResult is the callback that broadcasts.
            if (message.getResultCode() == 0L) {
                regId = cmdArg1;
            } else {
                Log.e(LOG_TAG, "onCommandResult other message:");
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                regId = cmdArg1;
                Log.i(LOG_TAG, "regId: " + regId);  
            	// 广播 
            	Intent intent = new Intent("com.obvovik.tt.PUSH_REGISTRATION_ID_ACTION");
         	   	Bundle bundle = new Bundle();
         	   	bundle.putString("REGISTRATIONID", regId);
         	   	intent.putExtras(bundle);
         	   	intent.setPackage(context.getPackageName());
         	   	context.sendBroadcast(intent);
            } else {
                Log.e(LOG_TAG, "message.getResultCode other message:");
            }
        } else {
            // Any command other than register reaching this callback is logged as a failure.
            Log.e(LOG_TAG, "MiPushClient.COMMAND_REGISTER fail:");
        }
    }

}
