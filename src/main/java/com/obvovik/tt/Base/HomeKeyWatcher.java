/*
 * Turns the system's close-system-dialogs broadcast into home-key and recent-apps callbacks. Call
 * setCallback first, since it creates the receiver; register and unregister do nothing until then.
 * Calling setCallback again replaces the receiver, so unregister then targets the new one rather
 * than any receiver already registered.
 */
package com.obvovik.tt.Base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 按Home键的监听程序
 */
public class HomeKeyWatcher {
	
	private Context context;
    private IntentFilter filter;
    private HomeKeyListener callback;
    private HomeReceiver receiver;

    /** Home键见监听接口 */
    public interface HomeKeyListener {
        public void onHomeKeyPressed();
        public void onRecentAppsPressed();
    }

    public HomeKeyWatcher(Context context) {

        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /** HomeKeyListener的home键监听时的回调 */
    public void setCallback(HomeKeyListener callback) {
        this.callback = callback;
        receiver = new HomeReceiver();
    }

    /** 注册广播接收者 */
    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /** 反注册广播接收者 */
    public void unregister() {
        if (receiver != null) {
            // Android's unregisterReceiver throws IllegalArgumentException if this receiver is not
            // currently registered, so unregister must follow a matching register.
            context.unregisterReceiver(receiver);
        }
    }
    
    /** 监听home键的广播接收者 */
    class HomeReceiver extends BroadcastReceiver {
        final String reasonExtra = "reason";
        final String globalActionsReason = "globalactions";
        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          // The reason extra says why system dialogs closed. "homekey" triggers onHomeKeyPressed
          // and "recentapps" triggers onRecentAppsPressed. Any other reason, including
          // "globalactions", is only logged, and a broadcast without a reason is ignored.
          if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
              String reason = intent.getStringExtra(reasonExtra);

              if (reason != null) {
                  Log.e(LOG_TAG, "action:" + action + ",reason:" + reason);
                  if (callback != null) {
                      if (reason.equals(homeKeyReason)) {
                          callback.onHomeKeyPressed();
                      }else if (reason.equals(recentAppsReason)) {
                          callback.onRecentAppsPressed();
                      }
                  }
              }
           }
        }
    }

    static final String LOG_TAG = "HomeListener";
}
