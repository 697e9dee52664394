/*
 * Receives push-service and system broadcasts and dispatches each one by its action string. A
 * registration id is uploaded with the app version on a background thread. A pushed message is
 * logged and turned into a status-bar notification by processCustomMessage, which also reports the
 * message back to the server. Tapping a notification brings MainActivity forward with the push
 * extras. Boot and unlock broadcasts are only logged, and a connectivity change is turned into one
 * of two app-level broadcasts for other components to act on.
 */
package com.obvovik.tt.Services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvovik.tt.Utils.NotificationHelper;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.async.ServerRequests;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.AppUtils;
import com.obvovik.utils.NetworkUtils;
import com.obvovik.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

//处理推送消息以及开机、解锁、网络变化等系统广播
public class TTReceiver extends BroadcastReceiver {
	private static final String TAG = "TTReceiver";
	private NotificationManager notificationManager;//消息栏通知条
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Fetched on the first broadcast and kept on this receiver instance.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		}

		Bundle bundle = intent.getExtras();
		//收到注册ID，上传
		if ("com.obvovik.tt.PUSH_REGISTRATION_ID_ACTION".equals(intent.getAction())) {
			String regid = bundle.getString("REGISTRATIONID");
			String version = MainActivity.getAppVersionName(context);
			LogUtils.logInfoAndSave(TAG, "[TTReceiver] 接收Registration Id : " + regid);
			// The post runs on its own thread, so onReceive returns without waiting on the
			// network.
			new ServerRequests.PostRegDeviceIdThread(regid,version).start();//上传registration到server
		} else if ("com.obvovik.tt.PUSH_MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
			//收到消息
        	if(bundle != null){
        		// Used only for the log line; processCustomMessage reads the same extra again from
        		// the bundle.
        		String postMsgStr = getMessageJson(bundle);
				LogUtils.logInfoAndSave(TAG, "[TTReceiver] 接收到推送下来的消息: " + postMsgStr);
				processCustomMessage(context,bundle);
        	}
		} else if ("com.obvovik.tt.PUSH_MESSAGE_OPENED_ACTION".equals(intent.getAction())) {
			//用户点击打开通知
			LogUtils.logInfoAndSave(TAG, "[TTReceiver] 用户点击打开了通知");
			//打开自定义的Activity
			Intent i = new Intent(context, MainActivity.class);
			// Copying the extras lets MainActivity read the push payload of the tapped
			// notification.
			i.putExtras(intent);
			// NEW_TASK is required because a receiver's context is not an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(i);
		} 
		else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
		    LogUtils.logInfoAndSave(TAG, "[TTReceiver] 用户收到 BOOT_COMPLETED");
		} 
		//当屏幕由未解锁状态变为已解锁状态时，会收到USER_PRESENT消息
		else if(intent.getAction().equals("android.intent.action.USER_PRESENT")){
		    LogUtils.logInfoAndSave(TAG, "[TTReceiver] 用户收到 USER_PRESENT");
		} 
		//当网络状态变化，如连接、断开或DNS变化结果，会收到CONNECTIVITY_CHANGE消息
		else if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
		    LogUtils.logInfoAndSave(TAG, "[TTReceiver] 用户收到 CONNECTIVITY_CHANGE");
		    int nNetwork = NetworkUtils.getNetworkType(context);
			// A network type of 0 is treated as no connection. Any other value, an unlisted type
			// (-1) too, asks listeners to start reconnecting.
			if(nNetwork == 0) {
				//无网络
				context.sendBroadcast(new Intent("com.obvovik.tt.NETWORK_NOT_CONNECT"));
			} else {			
		        context.sendBroadcast(new Intent("com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_START"));
			}

		} else {
			LogUtils.logInfoAndSave(TAG, "[TTReceiver] Unhandled intent - " + intent.getAction());
		}
	}
	

	// 获取推送的json串
	private static String getMessageJson(Bundle extras) {
		// String concatenation turns a missing MESSAGE_JSON extra into the text "null", so only a
		// null bundle yields an empty string.
		String allValue = "";
		if (extras == null) {
			return "";
		} else {
			allValue += extras.getString("MESSAGE_JSON");
		}
		return allValue;
	}

    //自定义消息提醒
	public static void processCustomMessage(Context context, Bundle bundle) {
		// A positive count stored in NUMS_ACTIVITY_FILE suppresses both the notification and the
		// server update for this message.
		int nums = AppUtils.readIntFromFile(StoragePaths.NUMS_ACTIVITY_FILE);
		if(nums > 0){
			return;
		}
		
		String message = "";
		
		String messageJson = bundle.getString("MESSAGE_JSON");
		// When StringUtils.isEmpty reports the payload empty, nothing is shown or sent.
		if(!StringUtils.isEmpty(messageJson)){
			
			try {
				// Only this constructor can throw JSONException, because the opt getters return ""
				// or 0 for missing keys. Malformed JSON therefore skips both the notification and
				// the update, while missing fields pass through as 0.
				JSONObject jsonObj = new JSONObject(messageJson);
				message = jsonObj.optString("message");
				int userid = jsonObj.optInt("userid");
				int teamid = jsonObj.optInt("teamid");
				int msgid = jsonObj.optInt("id");
				
                String nickName = FriendStore.getInstance(context).getNickname(userid);
                String team = TeamDao.getInstance(context).getTeamName(teamid);
                
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                            
                // A team id above 0 marks a team message: userid 5 in team 12 renders as
                // "<nickname>(<team name>):<message>", otherwise as "<nickname>:<message>".
                if (teamid > 0) {
                    NotificationHelper.showMessageNotification(context, nm, "TT商谈", nickName + "(" + team + "):" + message);
                } else {
                    NotificationHelper
                            .showMessageNotification(context, nm, "TT商谈", nickName + ":"+ message);
                }
                
                //update that the message received by the client.
            	ChatConnection kfc;
                kfc = ChatConnection.getInstance(context);
                
                // The push flag is updated under the current chat user's subject, together with
                // the message id and team id from the payload.
                String uid = kfc.getUser().subject;
                ServerRequests.PostUpdatePushFlagThread postThread = new ServerRequests.PostUpdatePushFlagThread(msgid,teamid,uid);
                postThread.start();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("tt", "processCustomMessage error:" + e.toString());
			}
		}
    }
}
