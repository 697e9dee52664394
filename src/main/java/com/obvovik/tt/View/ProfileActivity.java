/*
 * Shows a profile screen for the ChatItem passed under the "withitem" extra. That item is either a
 * contact or an official account, and the screen fills in name, number, certification, company,
 * signature, avatar and relationship. onCreate reads the item and may first fetch the user's data
 * through a UserModule request. It then shows the action buttons for that relationship, fills the
 * views and registers ProfileReceiver. ProfileReceiver takes app broadcasts about this same user
 * and merges or replaces item.contact, then re-runs refreshHeader, refreshInfo or
 * updateActionButtons. Adding, deleting or regrouping a contact changes the local FriendStore and
 * sends a matching SyncOperation request.
 */
package com.obvovik.tt.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.FXAlertDialog;
import com.obvovik.tt.R;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.UserModule;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.CompanyStore;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.AppUtils;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.ActivityHelper;

import java.io.File;
import java.io.Serializable;

public class ProfileActivity extends BaseActivity {

	private TextView titleView = null;
	private TextView backTitleView = null;

	/**
	 * The one shared model for the screen; click listeners and ProfileReceiver both read and
	 * replace its contact, so every view refresh reads from here.
	 */
	public ChatItem item;
	
	private TextView nameView;
	private TextView numberView;
	private TextView signView;
	private TextView companyView;

	private ImageView avatarView;
	private TextView relationView;
	
	private Button sendMsgButton;
	private Button deleteButton;
	private Button addButton;

	private RelativeLayout companyLayout;
	private RelativeLayout relationLayout;
	
	private TextView certView;
	private RelativeLayout certLayout;
	
	/**
	 * Holds this activity itself, so the anonymous listeners can use it as a Context or cast it to
	 * Activity.
	 */
	private Context context;
	/**
	 * Stays null until registerReceivers runs, which onDestroy checks before unregistering.
	 */
	private ProfileReceiver receiver;
	private FriendStore contactDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		titleView = (TextView) findViewById(R.id.profiletitle);
		context = this;
		backTitleView = (TextView) findViewById(R.id.backTitle);
		nameView = (TextView) findViewById(R.id.txtprofilename);
		numberView = (TextView) findViewById(R.id.txtprofilenum);
		signView = (TextView) findViewById(R.id.tv_personSign);
		avatarView = (ImageView) findViewById(R.id.profileimgFace);
		relationView = (TextView) findViewById(R.id.tv_profilerelation_name);
		
		sendMsgButton = (Button)findViewById(R.id.btn_sendmsg);
		deleteButton = (Button)findViewById(R.id.btn_del);
		addButton = (Button)findViewById(R.id.btn_add);
		
		companyLayout = (RelativeLayout)findViewById(R.id.profilecompany);
		companyView = (TextView)findViewById(R.id.txtCompany);
		
		relationLayout = (RelativeLayout)findViewById(R.id.profilerelation);
		
		certView = (TextView)findViewById(R.id.tv_cername);
		certLayout = (RelativeLayout)findViewById(R.id.certification);

		
		
		// Local friend store, used to decide whether the contact is already known or grouped.
		contactDao = FriendStore.getInstance(context);
		
		Intent intent = getIntent();
		if (intent != null) {
			item = (ChatItem) intent.getSerializableExtra("withitem");
			
			// Listeners are bound on both branches, so the back row and the avatar tap work even
			// when the intent is missing.
			bindClickListeners();
			if (item.type == ChatType.CONTACT.getValue()) {
				// With no account, the item holds only a session id. findUid below 0 means the
				// user is not stored locally, so the profile is fetched from the server. Otherwise
				// the stored profile replaces the sparse one.
				if (TextUtils.isEmpty(item.contact.userInfo.account)) {
					if (contactDao.findUid(item.contact.userInfo.sessionId).intValue() < 0) {
						requestUserData(item.contact.userInfo.sessionId);
					} else {
						item.contact.userInfo = contactDao.findLocalProfile(item.contact.userInfo.sessionId);
					}
				} else {
					// The account is already known, but a USERDATA_GET request is still sent with
					// just the session id so the data can be refreshed. Unlike requestUserData,
					// this request leaves the cache setting unchanged.
					TextPacket user = ChatConnection.getInstance(context)
							.getUser();
					UserModule userModule = new UserModule(context);
					userModule.setLoginInfo(user);
					UserInfoPacket userInfo = new UserInfoPacket();
					userInfo.sessionId = item.contact.userInfo.sessionId;
					userModule.setUserInfo(userInfo);
					userModule.startRequest(SyncOperation.USERDATA_GET
							.getCode());
				}
				
			}
			
			// Buttons are chosen before refreshInfo runs, because refreshInfo hides the send and
			// delete buttons again when the profile is the user's own.
			updateActionButtons();
			refreshInfo();

			// Registered last, so broadcasts answering the requests above find item and the views
			// already set up.
			registerReceivers();
		}else{
			
			bindClickListeners();
			Toast.makeText(context, "参数不正确！", Toast.LENGTH_SHORT).show();
		}

	}
	/**
	 * 请求用户数据
	 * @param uid
	 */
	public void requestUserData(int uid) {
		TextPacket user = ChatConnection.getInstance(context).getUser();
		UserModule userModule = new UserModule(this);
		userModule.setLoginInfo(user);
		UserInfoPacket userInfo = new UserInfoPacket();
		userInfo.sessionId = uid;
		userModule.setUserInfo(userInfo);
		userModule.setUseCache(false);
		userModule.startRequest(SyncOperation.USERDATA_GET.getCode());
	}

	/**
	 * Binds the listeners that don't depend on the relationship. A tap on the avatar opens the
	 * avatar preview with the whole item, and only when an item exists. A tap on the back row
	 * closes the screen.
	 */
	private void bindClickListeners() {
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) {
					Intent intent = new Intent(context,
							ProfileAvatarPrevActivity.class);
					intent.putExtra("profileavatar", item);
					ProfileActivity.this.startActivity(intent);
				}
			}
		});
		
		LinearLayout back = (LinearLayout)findViewById(R.id.profileback);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 更新底部操作按钮
	 */
	private void updateActionButtons() {
		if (item.type == ChatType.CONTACT.getValue() && item.contact.userInfo.sessionId != AppConfig.currentUser.sessionId) {
			if (item.contact.userInfo.sequence <= 0 && contactDao.findGroupId(item.contact.userInfo.sessionId) <= 0) {
				addButton.setVisibility(View.VISIBLE);
				addButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Both guards make the user retry until the profile has a positive session
						// id and a non-empty account, as it would after the USERDATA_GET in
						// onCreate has answered.
						if(item.contact.userInfo.sessionId<=0){
							Toast.makeText(context, "请稍后再试！",
									Toast.LENGTH_SHORT).show();
						}
						else if(TextUtils.isEmpty(item.contact.userInfo.account)){
							Toast.makeText(context, "请稍后再试！",
									Toast.LENGTH_SHORT).show();
						}
						else{
							if (item.contact.userInfo.sessionId == AppConfig.currentUser.sessionId) {
								context.startActivity(new Intent(context, FXAlertDialog.class).putExtra("msg", "不能添加自己到联系人!"));
							}else{
								ContactItem contactItem = new ContactItem();
								// The userInfo reference is shared, not copied, so setting
								// sequence to FRIEND also changes item.contact.userInfo.
								contactItem.userInfo = item.contact.userInfo;
								contactItem.userInfo.sequence = FriendType.FRIEND.getValue();
								FriendStore  store =  FriendStore.getInstance(context);
								// A result of 0 or below means the user is not in the store, so
								// the friend is announced and saved. Otherwise the row is updated,
								// and the announcement is sent only when the user had no group.
								if (store.findUidByNameOrId(contactItem.userInfo.account, contactItem.userInfo.sessionId) <= 0) {
									store.notifyFriendAdded(contactItem.userInfo);
									store.saveFriend(contactItem.userInfo);
								} else {
									if(store.getGroupId(contactItem.userInfo.sessionId)<=0)
										store.notifyFriendAdded(contactItem.userInfo);
									store.updateFriendWithGroup(contactItem.userInfo);
								}
								// 同步数据
								TextPacket user = ChatConnection.getInstance(context).getUser();
								UserModule userModule = new UserModule(context);
								userModule.setLoginInfo(user);
								userModule.setUserInfo(contactItem.userInfo);
								// Pushes the new relationship to the server after the local store
								// has changed.
								userModule.startRequest(SyncOperation.USERDATA_EDIT.getCode());
								
								ChatItem chatItem = new ChatItem();
								chatItem.type = ChatType.CONTACT.getValue();
								chatItem.contact = item.contact;
								chatItem.contact.userInfo.sequence = FriendType.FRIEND.getValue();
								
								Intent intent = new Intent(context, ChatActivity.class);
								intent.putExtra("withitem", chatItem);
								context.startActivity(intent);
								AvatarDownloader.getInstance(context).queueContactAvatar(item.contact);
		
								// Tells other screens in the add-friend flow to close, then closes
								// this one, once the chat screen has been started.
								Intent intent2 = new Intent("com.obvovik.tt.ADDFRI_ACTIVITY_FINISH");
								((Activity)context).sendBroadcast(intent2);
								((Activity) context).finish();
								finish();
							}		
						}
						
					}
				});
			} else {
				sendMsgButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				
				sendMsgButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The activity's intent is not null in this flow, so the chat with this
						// same item opens once the session id and account guards pass.
						if (getIntent() != null) {
							if(item.contact.userInfo.sessionId<=0){
								Toast.makeText(context, "请稍后再试！",
										Toast.LENGTH_SHORT).show();
							}
							else if(TextUtils.isEmpty(item.contact.userInfo.account)){
								Toast.makeText(context, "请稍后再试！",
										Toast.LENGTH_SHORT).show();
							}
							else{
								Intent intent = new Intent(context,
										ChatActivity.class);
								intent.putExtra("withitem", item);
								context.startActivity(intent);
							}
						} else {
							finish();
						}
					}
				});

				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(item.contact.userInfo.sessionId<=0){
							Toast.makeText(context, "请稍后再试！",
									Toast.LENGTH_SHORT).show();
						}
						else if(TextUtils.isEmpty(item.contact.userInfo.account)){
							Toast.makeText(context, "请稍后再试！",
									Toast.LENGTH_SHORT).show();
						}
						else{
							// The delete request carries only the session id.
							ContactItem contactItem = new ContactItem();
							contactItem.userInfo.sessionId = item.contact.userInfo.sessionId;
							
							TextPacket user = ChatConnection.getInstance(context).getUser();
							UserModule userModule = new UserModule(context);
							userModule.setLoginInfo(user);
							userModule.setUserInfo(contactItem.userInfo);
							userModule.startRequest(SyncOperation.USERDATA_DELETE.getCode());
							
							// Two broadcasts follow: one asks for the local friend data to be
							// removed, the other is USER_DELETED. This activity's own receiver
							// answers USER_DELETED by finishing when the session id matches.
							Intent it = new Intent("com.obvovik.tt.DELETE_LOCAL_FRIEND_DATA");
							it.putExtra("object", item.contact.userInfo);
							context.sendBroadcast(it);
							
							Intent it2 = new Intent("com.obvovik.tt.USER_DELETED");
							it2.putExtra("object", item.contact.userInfo);
							context.sendBroadcast(it2);
						}			
					}
				});
			}
		}
	}

	public void refreshHeader() {
		if (item != null) {
			nameView.setText(item.contact.userInfo.nickname);
			if (item.type == ChatType.CONTACT.getValue()) {
				if(item.contact.avatar != null){
					Bitmap bm = BitmapUtil.decodeBytes(item.contact.avatar);
					avatarView.setImageBitmap(bm);
				}
			} 
		}
	}
	
	public void refreshInfo() {
		if (item != null) {
			if (item.type == ChatType.CONTACT.getValue()) {
				
				nameView.setText(item.contact.userInfo.nickname);
				numberView.setText(item.contact.userInfo.account);
				// A status above 0 is shown as real-name certified.
				if(item.contact.userInfo.status>0){
					certView.setText("实名");
				}
				else{
					certView.setText("非实名");
				}
				
				if(item.contact.userInfo.sessionId==AppConfig.currentUser.sessionId){
					item.contact.userInfo.payload = AppConfig.currentUser.payload;
				}
				else{
					item.contact.userInfo.payload = CompanyStore.getInstance(context).loadCompany(item.contact.userInfo.sessionId, null);
				}

				if(item.contact.userInfo.payload!=null){
					companyView.setText(item.contact.userInfo.payload.operator);
					
					if(item.contact.userInfo.payload.code>0){
						// Only a company with a positive code opens in the in-app browser. For
						// code 42 the URL is AppConfig.shopPath followed by "42&isapp=true", and
						// the operator name is used as the page title.
						companyLayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(context, MyWebBrowserActivity.class);
								String url = AppConfig.shopPath+item.contact.userInfo.payload.code+"&isapp=true";
								intent.putExtra("url",url);
								intent.putExtra("title", item.contact.userInfo.payload.operator);
								startActivity(intent);
							}
						});
					}
				}
				else{
					companyView.setText("尚未加入任何公司");
				}
				// The signature is trimmed only for the emptiness check; the untrimmed text is
				// what gets displayed.
				if(!TextUtils.isEmpty(item.contact.userInfo.signature.trim())){
					signView.setText(item.contact.userInfo.signature);
				}
				else{
					signView.setText("这个人很懒什么也没留下...");
				}
				
				Bitmap bm = null;
				if (item.contact.avatar != null) {
					bm = BitmapUtil.decodeBytes(item.contact.avatar);
				} else { 
					bm = loadLocalAvatar(item.contact.userInfo.sessionId);
				}
				if(bm==null){
					bm = MainActivity.DEFAULT_AVATAR;
				}
				avatarView.setImageBitmap(bm);

				// On the user's own profile the send and delete buttons are hidden again and the
				// relation reads as self, even if updateActionButtons was run earlier.
				if (AppConfig.currentUser!=null&&AppConfig.currentUser.sessionId == item.contact.userInfo.sessionId) {
					relationView.setText("自己");
					sendMsgButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					
					if(AppConfig.currentUser.payload.code > 0){
						companyView.setText(AppConfig.currentUser.payload.operator);
					}
					else{
						companyView.setText("尚未加入任何公司");
					}
					if(!TextUtils.isEmpty(AppConfig.currentUser.signature.trim())){
						signView.setText(AppConfig.currentUser.signature);
					}
					else{
						signView.setText("这个人很懒什么也没留下...");
					}		
				}
				else{
					
					if(item.contact.userInfo.payload!=null){
						if(item.contact.userInfo.payload.code>0){
							companyView.setText(item.contact.userInfo.payload.operator);
						}
						else{
							companyView.setText("尚未加入任何公司");
						}
					}
					else{
						companyView.setText("尚未加入任何公司");
					}
					relationView.setText(AppUtils.getRelationName(item.contact.userInfo.sequence));
				}
				
				// The group-change dialog opens only for a contact that is already grouped
				// (sequence above 0) and is not the current user. Taps on other profiles do
				// nothing.
				relationLayout.setOnClickListener(new View.OnClickListener() {
					
					AlertDialog dialog = null;

					@Override
					public void onClick(View v) {
						if(item.type == ChatType.CONTACT.getValue() && item.contact.userInfo.sequence > 0 
								&& ( AppConfig.currentUser == null || AppConfig.currentUser.sessionId != item.contact.userInfo.sessionId)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
							builder.setIcon(R.drawable.my);
							builder.setTitle("请选择您要移动到的分组");
							// The three groups the user can move a contact into. The current group
							// is preselected. If sequence matches none of them, cur stays 0 and
							// the first entry is preselected.
							final int[] groupIds = {FriendType.FRIEND.getValue(), FriendType.STRANGER.getValue(), 
									FriendType.BLACKLIST.getValue()};
							
							final String[] groupNames = new String[groupIds.length];
							int cur = 0;
							for (int i = 0; i < groupIds.length; i++) {
								groupNames[i] = AppUtils.getRelationName(groupIds[i]);
								if (groupIds[i] == item.contact.userInfo.sequence) {
									cur = i;
								}
							}
							
							builder.setSingleChoiceItems(groupNames, cur, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dia, int pos) {
									// Picking the current group only closes the dialog. Any other
									// choice updates the label and sequence, saves or updates the
									// FriendStore row depending on whether the user is found, and
									// sends USERDATA_EDIT.
									if (groupIds[pos] != item.contact.userInfo.sequence) { //relation变更
										relationView.setText(groupNames[pos]);
										item.contact.userInfo.sequence = groupIds[pos];

										FriendStore store = FriendStore.getInstance(context);
										if (store.findUidByNameOrId(item.contact.userInfo.account, item.contact.userInfo.sessionId) <= 0) {
											store.saveFriend(item.contact.userInfo);
										} else {
											store.updateFriendWithGroup(item.contact.userInfo);
										}
										//同步数据
										TextPacket user = ChatConnection.getInstance(context)
												.getUser();
										UserModule userModule = new UserModule(context);
										userModule.setLoginInfo(user);
										userModule.setUserInfo(item.contact.userInfo);
										userModule.startRequest(SyncOperation.USERDATA_EDIT.getCode());
									}
									dia.dismiss();
								}
							});
							
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
							
								}
							});
							
							dialog = builder.show();
						}
					}
				});
				
			} else {
				titleView.setText("公众号资料");
				// Official items read their title from item.official.config instead of
				// item.contact.
				nameView.setText(item.official.config.title);
				relationView.setText("系统公众号");
				
				companyView.setText("示例企业");
				signView.setText("");
				
				sendMsgButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				
				certLayout.setVisibility(View.GONE);

				Bitmap bm = BitmapUtil.decodeBytes(item.official.data);
				if (bm == null) {
					bm = MainActivity.DEFAULT_AVATAR;
				}
				avatarView.setImageBitmap(bm);

				// No-op listeners replace any company or relation handler from an earlier contact
				// refresh on these rows.
				companyLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

				relationLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

			}
		}
	}
	
	private Bitmap loadLocalAvatar(int uid){
		Bitmap bm = null;		
		String firstimg = FriendStore.getInstance(context).getIcon(uid);
		String username = FriendStore.getInstance(context).getUsername(uid);
		String name = firstimg.substring(firstimg.lastIndexOf("/") + 1 ,firstimg.length()); 
		String path = "";
		int index = name.lastIndexOf(".");
		if(index>0){
			path = StoragePaths.getAvatarPath(username, name.substring(0,index)+"64");
		}
		
		try{
			if(new File(path).exists()){
				bm = BitmapFactory.decodeFile(path);
			}
		}catch (Exception e) {
			Log.i("tt", "获取本地图片出错");
		}
		return bm;
	}

	@Override
	protected void onDestroy() {
		// Only unregister when registerReceivers ran; on the missing-intent branch of onCreate
		// receiver is never set.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	public void registerReceivers() {
		receiver = new ProfileReceiver();
		IntentFilter filter = new IntentFilter();
		// A high priority, so this screen sees these broadcasts early among ordered receivers.
		filter.setPriority(1000);
		filter.addAction("com.obvovik.tt.USER_DELETED");
		filter.addAction("com.obvovik.tt.USER_EDITED");
		filter.addAction("com.obvovik.tt.QRCODE_SCAN_ADD_FRIENDS");
		
		filter.addAction("com.obvovik.USER_COMPANY_NEED_DISPLAY");

		filter.addAction("com.obvovik.tt.FRIEND_DATA_READY");

		filter.addAction("com.obvovik.tt.COMMON_OBJECT_ACTION");
		
		filter.addAction("com.obvovik.tt.FRIEND_DATA_READY");
		
		// Registration goes through ActivityHelper rather than directly, while onDestroy
		// unregisters through the activity's own unregisterReceiver.
		ActivityHelper.registerAppReceiver(this, receiver, filter);
	}

	/**
	 * Applies app broadcasts to the displayed profile, matching on session id against
	 * item.contact.userInfo. Each action handler reads a Serializable "object" extra, checks its
	 * type and ignores any other type.
	 */
	public class ProfileReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.obvovik.tt.USER_DELETED".equals(action)) {
				Serializable obj = intent.getSerializableExtra("object");

				if (obj instanceof UserInfoPacket) {
					UserInfoPacket msg = (UserInfoPacket) obj;
					// Closes the screen once the shown contact is deleted, including the delete
					// this screen itself sends.
					if (item.type == ChatType.CONTACT.getValue() && msg.sessionId == item.contact.userInfo.sessionId) {
						finish();
					}
				}
			} else if ("com.obvovik.tt.USER_EDITED".equals(action)) {
				Serializable obj = intent.getSerializableExtra("object");
				if (obj instanceof UserInfoPacket) {
					UserInfoPacket msg = (UserInfoPacket) obj;
					if (msg.sessionId == item.contact.userInfo.sessionId) {
						item.contact.userInfo.sequence = msg.sequence;
						relationView.setText(AppUtils.getRelationName(item.contact.userInfo.sequence));
						// Any relation change updates the label, but the toast is shown only when
						// the new group is STRANGER.
						if(item.contact.userInfo.sequence!=FriendType.FRIEND.getValue()){
							if (item.contact.userInfo.sequence == FriendType.STRANGER.getValue()) {
								Toast.makeText(getApplicationContext(), "分组修改成功!", Toast.LENGTH_SHORT).show();
							}
						}
					}	
				}	
			}
			else if("com.obvovik.tt.COMMON_OBJECT_ACTION".equals(action) || "com.obvovik.tt.FRIEND_DATA_READY".equals(action)){
				Serializable obj = intent.getSerializableExtra("object");
				if (obj instanceof ContactItem) {
					ContactItem msg =(ContactItem)obj;
					if(msg.userInfo.sessionId == item.contact.userInfo.sessionId){
						// The incoming contact is merged, not taken whole. It keeps the shown
						// deviceId and sequence, takes the old avatar when it has none, and keeps
						// the old company payload when its code is 0 or below. Only the header is
						// redrawn.
						msg.userInfo.deviceId = item.contact.userInfo.deviceId;
						msg.userInfo.sequence = item.contact.userInfo.sequence;
						if(msg.avatar==null){
							msg.avatar = item.contact.avatar;
						}
						if(msg.userInfo.payload.code<=0){
							msg.userInfo.payload = item.contact.userInfo.payload;
						}
						item.contact =  msg;
						refreshHeader();
					}
					// Called for any ContactItem broadcast of these two actions, whether or not
					// its session id matches.
					updateActionButtons();
				}
	
			}else if("com.obvovik.USER_COMPANY_NEED_DISPLAY".equals(action)){
				Serializable obj = intent.getSerializableExtra("object");
				if (obj instanceof ContactItem) {
					ContactItem msg =(ContactItem)obj;
					if(msg.userInfo.sessionId == item.contact.userInfo.sessionId){
						// A company update replaces the contact whole and redraws every field,
						// since the company row and its click target depend on the payload.
						item.contact =  msg;
						refreshInfo();
					}
				}
			}else if(action.equals("com.obvovik.tt.QRCODE_SCAN_ADD_FRIENDS")){
				Serializable obj = intent.getSerializableExtra("object");
				if(obj instanceof ContactItem) {
					ContactItem bean = (ContactItem)obj;
					if(bean.userInfo.sessionId == item.contact.userInfo.sessionId){
						// A contact added by QR scan replaces the shown one, queues its avatar for
						// download, then recomputes the buttons and redraws every field.
						item.contact = bean;
						AvatarDownloader.getInstance(ProfileActivity.this.context).queueContactAvatar(bean);
						updateActionButtons();
						refreshInfo();
					}
				}
			}
		}
	}
}
