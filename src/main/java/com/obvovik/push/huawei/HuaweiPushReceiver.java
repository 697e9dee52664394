/*
 * Receives HMS push callbacks. Each new token is rebroadcast inside the app under the registration
 * ID action and the REGISTRATIONID extra, while pass-through messages are only decoded and logged.
 */
package com.obvovik.push.huawei;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.utils.LogUtils;

public class HuaweiPushReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        if (DebugConfig.logEnabled) {
            LogUtils.logInfoAndSave("tt", "获取到华为推送的token=" + token);
        }

        // 广播
        Intent intent = new Intent("com.obvovik.tt.PUSH_REGISTRATION_ID_ACTION");
        Bundle bundle = new Bundle();
        bundle.putString("REGISTRATIONID", token);
        intent.putExtras(bundle);
        // setPackage limits delivery of the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // The payload bytes are read as UTF-8 text; any decoding error is printed and the
            // method still returns false.
            String content = new String(msg, "UTF-8");
            LogUtils.logInfoAndSave("tt", "获取到华为推送的消息=" + content);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

}
