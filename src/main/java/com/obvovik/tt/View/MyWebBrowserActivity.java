/*
 * An activity built on a JS-bridge web browser that turns page requests into app navigation:
 * sharing content, opening chats, adding friends, returning to the main or login screens.
 * shareHandler copies the JSON fields into a ChatEvent and registers a listener on the
 * CallbackManager singleton, then calls apply(). That listener opens a picker chosen by "view",
 * and later routes a chosen contact or team to its chat screen while answering the page's
 * JsCallback. addFriend either opens a chat with a stored contact or starts a search with the
 * caller's Handler; webViewHandlerMessage turns a what==0 search result into a stored, broadcast
 * and server-synced friend, then opens its chat. Every handler relies on mContext, which is set
 * only in onCreate.
 */
package com.obvovik.tt.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.jsapi.core.CallbackManager;
import com.obvovik.jsapi.core.JsBridge.JsCallback;
import com.obvovik.jsapi.core.Urls;
import com.obvovik.jsapi.core.WebBrowserActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ItemData;
import com.obvovik.tt.share.ShareDialog.ChatEvent;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.UserModule;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.ContentType;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TextPacket;

import java.util.List;

import org.json.JSONObject;

public class MyWebBrowserActivity extends WebBrowserActivity {
	private static final String TAG = "MyWebBrowserActivity";
	/**
	 * Holds this activity itself once onCreate runs; handlers use it to build intents and cast it
	 * back to Activity to finish, so they need onCreate to have run first.
	 */
	private Context mContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = MyWebBrowserActivity.this;
		Urls.getInstance();
		Urls.activityClass = MyWebBrowserActivity.class;
	}

	/* 这个方法由jsb通过反射找到并调用，callback为回调JS的对象。*/
	@SuppressWarnings("unused")
    public void shareHandler(JSONObject jsonObject, final JsCallback callback) {
		Log.i(TAG, "反射调用了shareHandler");

		/**
		 * jsonObject的内容为：
         * {
         *     "view" : "Any",
         *     "showinput" : true, // 或false
         *     "type" :  "URL"，
         *     "title" : "分享标题",
         *     "message" : "Slogan Slogan",
         *     "image" : "http://img.example/image.png",
         *     "url" : "http://www.example.url",
         * }
		 */
		final String title = jsonObject.optString("title");
		// optString returns an empty string for any missing key, so none of these locals is null.
		final String message = jsonObject.optString("message");
		final String type = jsonObject.optString("type");
		final String image = jsonObject.optString("image");
		final String url = jsonObject.optString("url");
		// optBoolean yields false when "showinput" is absent or not a boolean.
		final Boolean showInput = jsonObject.optBoolean("showinput");
		final String view = jsonObject.optString("view");

		ChatEvent event = new ChatEvent();
		// Lowercasing lets "URL" and "url" map to the same ContentType; the unchanged type string
		// is what the picker intents carry.
		String typetolower = type.toLowerCase();
		event.title = title;
		event.desc = message;
		event.type = ContentType.fromLowerName(typetolower);
		event.image = image;
		event.url = url;

		// 先缓存此callback，在合适的时候拿出来回调JS
		CallbackManager callbackManager = CallbackManager.getInstance(mContext);
		// The listener is registered before apply() below so that it is in place when apply runs;
		// event and the final locals are captured for later callbacks.
		callbackManager.setOnCallBackListener(new CallbackManager.Listener() {
			// 去选择朋友界面，选择完毕后，自动调转到聊天界面。
			@Override
			public void onApply() {
				// Matching ignores case, so "All" and "ALL" behave alike; a missing view ("") or
				// any unknown value takes the else branch, which opens the same forward screen as
				// "all".
				String typetolower = view.toLowerCase();
				if (typetolower.equals("all")) {
					Intent i = new Intent(mContext,
							RedpacketForwardActivity.class);
					i.putExtra("type", type);
					i.putExtra("title", title);
					i.putExtra("message", message);
					i.putExtra("image", image);
					i.putExtra("url", url);
					i.putExtra("showinput", showInput);
					mContext.startActivity(i);
					((Activity) mContext).finish();
				} else if (typetolower.equals("contacts")) {
					Intent i = new Intent(mContext,
							SelectContactActivity.class);
					i.putExtra("type", type);
					i.putExtra("title", title);
					i.putExtra("message", message);
					i.putExtra("image", image);
					i.putExtra("url", url);
					i.putExtra("showinput", showInput);
					mContext.startActivity(i);
					((Activity) mContext).finish();
				} else if (typetolower.equals("teams")) {
					Intent i = new Intent(mContext, SelectTeamActivity.class);
					i.putExtra("type", type);
					i.putExtra("title", title);
					i.putExtra("message", message);
					i.putExtra("image", image);
					i.putExtra("url", url);
					i.putExtra("showinput", showInput);
					mContext.startActivity(i);
					((Activity) mContext).finish();
				} else {
					Intent i = new Intent(mContext,
							RedpacketForwardActivity.class);
					i.putExtra("type", type);
					i.putExtra("title", title);
					i.putExtra("message", message);
					i.putExtra("image", image);
					i.putExtra("url", url);
					i.putExtra("showinput", showInput);
					mContext.startActivity(i);
					((Activity) mContext).finish();
				}
			}
			@Override
			// 某个地方回调这个方法，相当于JS层面的回调。
			public void onCallback(Object object) {
				// A String or any other non-ChatItem reaches JS as the first argument of complete;
				// a null object also takes the second branch and is sent as "null". A ChatItem
				// alone produces no reply.
				if (object instanceof String) {
					callback.complete(String.valueOf(object), null);
				} else if (!(object instanceof ChatItem)) {
					callback.complete(String.valueOf(object), null);
				}
			}

			@Override
			public void onCallback(Object object1, Object object2) {
				// 选择了分享对象，根据不同的类型给出不同的结果
				if (object1 instanceof String) {
					callback.complete(String.valueOf(object1), null);
				} else if (object1 instanceof ChatItem){
					ChatItem chatItem = (ChatItem) object1;
					String leavemsg = String.valueOf(object2);
					// The item's numeric type picks the screen: the CONTACT value opens a
					// one-to-one chat, the TEAM value a team chat, and anything else answers JS
					// with an error text in the first argument.
					if (chatItem.type == ChatType.CONTACT.getValue()) {
						// A ChatActivity instance built directly with the context and item is
						// flagged for sharing and handed the event before the real screen is
						// started by intent.
						ChatActivity chatActivity = new ChatActivity(mContext, chatItem);
						chatActivity.isShare = true;
						chatActivity.onEventAdded(event);

						// Intent是为了跳转到ChatActivity页面
						Intent i = new Intent(mContext, ChatActivity.class);
						i.putExtra("withitem", chatItem);
						i.putExtra("action", "share");
						if (!TextUtils.isEmpty(leavemsg)) {
							i.putExtra("leavemsg", leavemsg);
						}
						mContext.startActivity(i);
						// Success is reported with null first and "OK" second, the reverse of the
						// error replies above.
						callback.complete(null, "OK");
					} else if (chatItem.type == ChatType.TEAM.getValue()) {
						
						// 向群发送消息，同上
						ChatTeamActivity chatTeamActivity = new ChatTeamActivity(mContext, chatItem);
						chatTeamActivity.isShare = true;
						chatTeamActivity.onEventAdded(event);
						Intent i = new Intent(mContext, ChatTeamActivity.class);
						i.putExtra("withitem", chatItem);
						i.putExtra("action", "share");
						if (!TextUtils.isEmpty(leavemsg)) {
							i.putExtra("leavemsg", leavemsg);
						}
						mContext.startActivity(i);
						callback.complete(null, "OK");
					} else {
						callback.complete("选择了不能识别的单元", null);
					}
				} else {
					callback.complete(String.valueOf(object1), null);
				}
			}	});
		callbackManager.apply();
	}
	
	public void HDBExperience() {
		Log.i(TAG, "反射调用了HDBExperience");
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking another;
		// the splashHide extra is passed along with it.
		Intent i = new Intent(mContext, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra("splashHide", "splashHideFlag");
        mContext.startActivity(i);
		// The cast requires AppConfig.currentActivity to be a MainActivity whenever it is
		// non-null.
		if (AppConfig.currentActivity != null) {
			((MainActivity)(AppConfig.currentActivity)).showHdbExperience();
        }
    }
	
	public void toSelectContact() {
		Log.i(TAG, "反射调用了HDBExperience");
		Intent i = new Intent(mContext, SelectContactActivity.class);
		// Started from this activity directly, with no extras and without finishing the browser.
		startActivity(i);
    }
	
	/**
	 * 跳转至添加好友界面添加
	 * @param jsonObject 好友的卡号
	 * @param jsCallback 接收搜索结果的Handler
	 */
	public void addFriend(String jsonObject, final Handler jsCallback) {
		Log.i(TAG, "反射调用了addFriend");
		// The string argument is used as the card number itself, not parsed as JSON.
		final String cardNo = jsonObject;
		
		// Requires a non-null card number and a logged-in AppConfig.currentUser; matching your own
		// account only shows a dialog.
		if (cardNo.equals(AppConfig.currentUser.account)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("发起失败").setMessage("不能向自己发起聊天！")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", null);
			builder.show();
		} else {
			// A contact already in the local friend store opens a chat straight away; otherwise
			// the card number and the caller's Handler go to AddFriendsSearchActivity.startSearch.
			ContactItem contactItem = FriendStore.getInstance(mContext).findContactDetail(cardNo);
			if (contactItem != null) {
				ChatItem chatItem = new ChatItem();
				chatItem.type = ChatType.CONTACT.getValue();
				chatItem.contact = contactItem;
				// Intent是为了跳转到ChatActivity页面
				Intent i = new Intent(mContext, ChatActivity.class);
				i.putExtra("withitem", chatItem);
				mContext.startActivity(i);
			} else {
				AddFriendsSearchActivity.startSearch(cardNo, jsCallback);
			}
		}
	}
	/**
	 * 获取跳转至添加好友界面，好友的相关信息（用来确定是否添加成功或者添加的头像和昵称）
	 */
	public void webViewHandlerMessage(Message msg) {
		Log.i(TAG, "反射调用了webViewHandlerMessage");
		// Only what==0 is acted on; every other code is ignored.
		switch (msg.what) {
		case 0:
			// msg.obj is parsed as a user list; an empty list does nothing and only the first
			// entry is used.
			List<ItemData> list = AddFriendsSearchActivity.parseUsers(msg.obj.toString());
			if (list.size() > 0) {
				ContactItem contactItem = new ContactItem();
				// ItemData fields map as count to sessionId, title to nickname, key to token and
				// subtitle to account.
				contactItem.userInfo.sessionId = list.get(0).count;
				contactItem.userInfo.nickname = list.get(0).title;
				contactItem.userInfo.token = list.get(0).key;
				contactItem.userInfo.account = list.get(0).subtitle;
				contactItem.avatar = null;
				contactItem.userInfo.sequence = FriendType.FRIEND.getValue();
				FriendStore store = FriendStore.getInstance(mContext);
				String alias = contactItem.userInfo.account;
				int resultUid = store.findUidByNameOrId(alias, contactItem.userInfo.sessionId);
				// A uid of 0 or less means the friend is unknown, so it is announced and then
				// saved; a known friend is updated, and announced only when its stored group id is
				// 0 or less.
				if (resultUid <= 0) {
					store.notifyFriendAdded(contactItem.userInfo);
					store.saveFriend(contactItem.userInfo);
				} else {
					int oldGroupId = store.getGroupId(contactItem.userInfo.sessionId);
					if (oldGroupId <= 0) {
						store.notifyFriendAdded(contactItem.userInfo);
					}
					store.updateFriendWithGroup(contactItem.userInfo);
				}

				// 将新加的朋友广播出去
				Intent intent2 = new Intent(
						"com.obvovik.tt.COMMON_OBJECT_ACTION");
				intent2.putExtra("object", contactItem);
				mContext.sendBroadcast(intent2);

				// 更新自身的好友新朋友信息到服务器
				TextPacket user = ChatConnection.getInstance(mContext).getUser();
				UserModule req = new UserModule(mContext);
				req.setLoginInfo(user);
				req.setUserInfo(contactItem.userInfo);
				req.startRequest(SyncOperation.USERDATA_EDIT.getCode());
			
				// Intent是为了跳转到ChatActivity页面
				ChatItem chatItem = new ChatItem();
				chatItem.type = ChatType.CONTACT.getValue();
				chatItem.contact = contactItem;
				Intent i = new Intent(mContext, ChatActivity.class);
				i.putExtra("withitem", chatItem);
				mContext.startActivity(i);
			}
			break;
		
		default:
			break;
		}
	}
	/**
	 * 跳转到登录界面
	 * @param loginUserPassword 用户名和密码，不足两项时只回退到登录界面
	 */
	public void intentLoginActivity(String[] loginUserPassword, boolean isFinish) {
		Log.i(TAG, "反射调用了intentLoginActivity");
		// With two or more entries the first is the user and the second the password, extra
		// entries ignored, sent with action "jslogin"; fewer entries send only "jsback". isFinish
		// closes this browser in both cases.
		if (loginUserPassword.length >= 2) {
			
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.putExtra("user", loginUserPassword[0]);
			intent.putExtra("pass", loginUserPassword[1]);
			intent.putExtra("action", "jslogin");
			mContext.startActivity(intent);
			if (isFinish) {
				((Activity) mContext).finish();
			}
		} else {
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.putExtra("action", "jsback");
			mContext.startActivity(intent);
			if (isFinish) {
				((Activity) mContext).finish();
			}
		}
	}
	/**
	 * 如果webView界面是从钱包来的，则回退到主页
	 */
	public void isComeFromMine(String toLogin,Intent intent) {
		// Only the "timeout" value acts, and only while HomeMineFragment.walletOpened is true;
		// MainActivity is then reordered to the front and this activity is not finished.
		if (toLogin.equals("timeout")) {
			if (HomeMineFragment.walletOpened) {
				Intent i = new Intent(mContext, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra("splashHide", "splashHideFlag");
				startActivity(i);
			}
		}
	}
}
