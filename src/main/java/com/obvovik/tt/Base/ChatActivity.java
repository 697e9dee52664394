/*
 * Runs one chat screen for a contact, an official account or a team, chosen by the ChatItem passed
 * in the launching intent under "withitem". onCreate first sets the title bar and input bar for
 * that kind of chat, then builds the list adapter and registers a broadcast receiver and a
 * proximity sensor listener; onDestroy removes both. ChatReceiver matches each incoming action and
 * either updates chatItem and the title, closes the screen, or passes the extra to a protected
 * hook method that is empty in this class. The messageRecords list feeds the ChatAdapter, and
 * scroll, touch and sensor callbacks act on the same views and audio state.
 */
package com.obvovik.tt.Base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiEditText;
import com.obvovik.face.qq.FaceRelativeLayout;
import com.obvovik.jsapi.CameraControl.CameraPicker;
import com.obvovik.tt.R;
import com.obvovik.tt.View.ChatRoomSettingActivity;
import com.obvovik.tt.View.NavMorePopup;
import com.obvovik.tt.View.ProfileActivity;
import com.obvovik.tt.View.chat.ChatAdapter;
import com.obvovik.tt.share.ShareDialog.ChatEvent;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ContentType;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.AudioPlayer;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;
import com.obvovik.utils.ActivityHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements SensorEventListener{
	/**
	 * Read from the launching intent; the listeners, the receiver and the adapter all read its
	 * type and its contact, official or team fields, so it has to be set before any of them run.
	 */
	public ChatItem chatItem;
	public List<ContactItem> chatMessages = new ArrayList<ContactItem>();
    /**
     * Records the adapter displays; markRead edits entries here in place and then notifies the
     * adapter.
     */
    public List<ChatMessage> messageRecords = new ArrayList<ChatMessage>();
    public ChatAdapter adapter;
    public Context context;
    private ChatReceiver receiver;
    private FaceRelativeLayout chatBar;
    private ImageView navMoreView, teamIcon;
    private LinearLayout backButton;
    private LinearLayout moreButton;
    private RelativeLayout marqueeLayout;
    public TextView backTitleView = null;
    public TextView titleView = null;
    private ImageView marqueeCancel = null;
    public BounceListView messageList;
    
    /**
     * Starts at 1 and only loadNextPage raises it, which it does only when hasMorePages returns
     * true.
     */
    public int pageIndex = 1;
    public boolean loading = false;
    // Set on an instance made with new (not started) that only sends shared content: its list is
    // never shown, so the sends leave it alone.
    public boolean isShare = false;
    
    // --- sensor event
    private SensorManager sensorManager;
    /**
     * The proximity sensor and the audio manager that onSensorChanged uses to move playback
     * between the speaker and the earpiece.
     */
    private Sensor sensor;
    private AudioManager audioManager;
    
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context = this;
	    chatBar = new FaceRelativeLayout(context);
	    
	    // The layout must be set before initViews, because findViewById only finds views once it
	    // exists; setListeners in turn needs the views that initViews binds.
	    setContentView(R.layout.activity_chat);
	    initViews();
	    setListeners();
	    
	    String payload = null;
        Intent intent = getIntent();
        if (intent != null) {
        	// The intent is read after the views are bound because each branch below sets the
        	// title and visibility on those views.
        	chatItem = (ChatItem) intent.getSerializableExtra("withitem");
        	
        	if (chatItem != null) {
        		if(chatItem.type == ChatType.CONTACT.getValue()){
        			chatBar.setEmoticonSource(chatItem.type, chatItem);
        			navMoreView.setVisibility(View.VISIBLE);
        			teamIcon.setVisibility(View.GONE);
        			// A stranger contact shows the marquee banner. For a friend the banner is set
        			// INVISIBLE rather than GONE, so its space in the layout is kept.
        			if(chatItem.contact.userInfo.sequence == FriendType.STRANGER.getValue()){
        				titleView.setText(chatItem.contact.userInfo.nickname);
        				marqueeLayout.setVisibility(View.VISIBLE);
        			}else{
        				titleView.setText(chatItem.contact.userInfo.nickname);
        				marqueeLayout.setVisibility(View.INVISIBLE);
        			}
        		}else if(chatItem.type == ChatType.OFFICAL.getValue()){
	        		navMoreView.setVisibility(View.VISIBLE);
	        		teamIcon.setVisibility(View.GONE);
	        		titleView.setText(chatItem.official.config.title);
	        		marqueeLayout.setVisibility(View.INVISIBLE);
	        		// A newspaper-type official account gets no input bar at all.
	        		if(chatItem.official.config.type == ContentType.NEWSPAPER.value()){
			        	chatBar.setVisibility(View.GONE);
			        }
        		}else if(chatItem.type == ChatType.TEAM.getValue()){
        			chatBar.setEmoticonSource(chatItem.type, chatItem);
        			navMoreView.setVisibility(View.GONE);
	        		teamIcon.setVisibility(View.VISIBLE);
	        		// The title carries the member count, for example a team named Sales with 12
	        		// members shows "Sales(12)".
	        		titleView.setText(chatItem.team.config.name + "(" +chatItem.team.config.memberCount + ")");
	        	}
        	}
            // An optional message that is sent automatically once the screen is up; see the
            // delayed post further down.
            payload = intent.getStringExtra("leavemsg");
            
            
            //分享成功后的弹出
            String action = intent.getStringExtra("action");
            // When the screen is opened after a share, a confirm dialog appears. Its OK button
            // only closes the dialog, while the cancel button closes the dialog and the whole
            // screen.
            if(!TextUtils.isEmpty(action) && action.equals("share")){
				final AlertDialog dialog = new AlertDialog.Builder(context).create();
				// show() comes before the window content is replaced, because AlertDialog builds
				// its own layout when it is shown and would otherwise cover the custom one.
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.dialog_confirm);
				Button okBtn = (Button) window.findViewById(R.id.btn_ok);
				okBtn.setText("留在本页");
				
				TextView infoText = (TextView) window.findViewById(R.id.title);
				infoText.setText("分享成功！");
				okBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
					}
				});
				Button cancelBtn = (Button) window.findViewById(R.id.btn_cancel);
				cancelBtn.setText("返回");
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
						ChatActivity.this.finish();
					}
				});
			}
        }
        
	    // On this first call adapter is still null, so refreshAdapter creates it and attaches it
	    // to the list; scrollToBottom then has a count to work with.
	    refreshMessages();
	    
	    scrollToBottom();
	    registerReceivers();
	    
	    // The payload is posted with a 1000 ms delay on the main thread, so sendMessage runs after
	    // onCreate and the first layout pass have finished.
	    if (!TextUtils.isEmpty(payload)) {
	    	final String message = payload;
	    	new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sendMessage(message);
					
				}
			}, 1000);
	    }
	    
	    audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);  
	    sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
	    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	    // Sensor updates arrive at normal rate from here until onDestroy unregisters this
	    // listener.
	    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	  }
	
	protected void initViews(){
    	backTitleView = (TextView)findViewById(R.id.backTitle);
    	titleView = (TextView)findViewById(R.id.txtTitle);
	    backButton = (LinearLayout)findViewById(R.id.btnBack);
	    marqueeCancel = (ImageView) findViewById(R.id.iv_marquee_cancel);
	    marqueeLayout = (RelativeLayout) findViewById(R.id.re_chatmarquee);
	    moreButton = (LinearLayout)findViewById(R.id.navmore);
	    messageList = (BounceListView) findViewById(R.id.chatlist);
	    // chatBar now points to the inflated bar, so every later setEmoticonSource and visibility
	    // call acts on the bar that is on screen.
	    chatBar = (FaceRelativeLayout) findViewById(R.id.chatbar);
	    
	    navMoreView = (ImageView)findViewById(R.id.topbar_navmore);
	    teamIcon = (ImageView)findViewById(R.id.topbar_team);
	}
    
    private void setListeners(){
    	backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Before finishing, the current contact, team or official object is broadcast
				// under an action specific to its kind, so the changes made while this screen was
				// open reach whoever listens for it.
				if(chatItem.type == ChatType.CONTACT.getValue()){
					Intent intent = new Intent("com.obvovik.CHAT_BACK_UPDATE_ITEM");
			        intent.putExtra("object", chatItem.contact);
			        context.sendBroadcast(intent);
				}else if(chatItem.type == ChatType.TEAM.getValue()){
					Intent intent = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
			        intent.putExtra("object", chatItem.team);
			        context.sendBroadcast(intent);
				}else if(chatItem.type == ChatType.OFFICAL.getValue()){
					Intent intent = new Intent("com.obvovik.tt.OFFICAL_UPDATE_ITEM");
			        intent.putExtra("object", chatItem.official);
			        context.sendBroadcast(intent);
				}
				
				finish();
			}
    	});
    	
    	// Each tap flips the banner between visible and invisible rather than only hiding it.
    	marqueeCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(marqueeLayout.getVisibility() == View.VISIBLE){
					marqueeLayout.setVisibility(View.INVISIBLE);
				}else{
					marqueeLayout.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
	    moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Contacts get a popup anchored at the more icon; official accounts open
				// ProfileActivity and teams open ChatRoomSettingActivity, both with the same
				// chatItem under "withitem".
				if(chatItem.type == ChatType.CONTACT.getValue()){
		    		NavMorePopup navMorePopup = new NavMorePopup(chatItem, ChatActivity.this);
		    		navMorePopup.toggle(navMoreView);
		    	}else if (chatItem.type == ChatType.OFFICAL.getValue()) {
		    		Intent intent = new Intent(context, ProfileActivity.class);
		    		intent.putExtra("withitem", chatItem);
	                startActivity(intent);
		    	}else if(chatItem.type == ChatType.TEAM.getValue()){
	    			Intent intent = new Intent(context, ChatRoomSettingActivity.class);
	        		intent.putExtra("withitem", chatItem);
	                startActivity(intent);
	    		}
			}
		});
	    
    	chatBar.sendClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bar calls this with its edit text as the view; empty text is dropped and
				// anything else goes to sendMessage.
				if (v instanceof EmojiEditText) {
					String msg = ((EmojiEditText) v).getText().toString();
					if (!TextUtils.isEmpty(msg)) {
						sendMessage(msg);
					}
				}
			}
		};
		
		// Both listeners are field initializers, which run when the object is constructed, so they
		// already exist when onCreate reaches this point.
		messageList.setOnScrollListener(scrollListener);
    	messageList.setOnTouchListener(touchListener);
    }
    
    public void onEventAdded(ChatEvent ev) {
	}

    public void onEventUpdated(ChatEvent ev) {
	}
    
    /**
     * Empty in this class. Both the send button and the delayed leavemsg payload call it.
     */
    public void sendMessage(String text) {
    }
    
    /**
     * The file name is the current time string plus ".jpg". The bitmap is written under the
     * current account's cache path, and only the bare name is returned, not the full path.
     */
    public String saveImage(Bitmap bitmap) {
		String fileName = TimeUtils.getCurrentTimeString() + ".jpg";
		BitmapUtil.saveBitmap(bitmap, StoragePaths.getCacheFilePath(fileName, AppConfig.currentUser.account));
		return fileName;
	}
    
	public void onFileReady(File file) {
	}

	public void onFileProgress(File file, int process) {
	}
    
	/**
	 * Opens the current account's database, deletes the row with this id from sl_message and
	 * closes the database. The team and system variants below do the same on their own tables.
	 */
	public void deleteMessage(int id) {
    	String dbName = StoragePaths.getDataDbPath(AppConfig.currentUser.account);
    	SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbName, null);
    	db.execSQL("DELETE FROM [sl_message] WHERE [id]=" + id);
    	db.close();
	}

	public void deleteTeamMessage(int id) {
    	String dbName = StoragePaths.getDataDbPath(AppConfig.currentUser.account);
    	SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbName, null);
    	String sql = "DELETE FROM [sl_teammessage] WHERE [id]=" + id;
    	db.execSQL(sql);
    	db.close();
	}
	
	public void deleteSysMessage(int id) {
    	String dbName = StoragePaths.getDataDbPath(AppConfig.currentUser.account);
    	SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbName, null);
    	String sql = "DELETE FROM [sl_sysmessage] WHERE [id]=" + id;
    	db.execSQL(sql);
    	db.close();
	}
    
    protected void refreshMessages() {
    	refreshAdapter();
    }
    
    /**
     * The adapter is created once with messageRecords; later calls only notify it, so a list
     * assigned to messageRecords afterwards never reaches the adapter.
     */
    protected void refreshAdapter() {
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	} else {
    		adapter = new ChatAdapter(this, chatItem, messageRecords);
        	messageList.setAdapter(adapter);
    	}
    }
    
    protected void onRedPacket(Object obj){
    	
    }
    
    protected void onTeamRedPacket(Object obj){
    	
    }
    
	/**
	 * Receiver hooks, empty here. ChatReceiver calls them only after it has checked the action
	 * and, for most of them, the type of the extra.
	 */
	protected void onChatReceived(Object obj) {
	}
	
	protected void onTeamMessage(Object obj) {
	}
	
	/**
	 * Called with the raw "object" extra, which may be null.
	 */
	protected void onSendResult(Object obj) {
	}
	
	protected void onCommonObject(Object obj) {
	}
	
	/**
	 * Receives only user ids greater than 0.
	 */
	protected void onUserIconLoaded(int userId) {
	}
	
	protected void onTeamDataReady(Object obj){
		
	}

	protected void onTeamRemoved(Object obj){
		
	}
	
	/**
	 * The first argument comes from the JSON field "tt" of a hybrid message.
	 */
	protected void onContactHybrid(String tt, String dealId, String dealFlag, String msg){
		
	}
	
	protected void onTeamHybrid(String teamId, String dealId, String dealFlag, String msg){
		
	}
	
	/**
	 * Registers the 18 actions listed below, and each has a branch in ChatReceiver. Priority 1000
	 * matters only for ordered broadcasts, where higher priorities receive first.
	 */
	public void registerReceivers() {
        receiver = new ChatReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction("com.obvovik.tt.COMMON_OBJECT_ACTION");
        filter.addAction("com.obvovik.tt.CHAT_RECEIVED_ACTION");
        filter.addAction("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION");
        filter.addAction("com.obvovik.tt.USER_DELETED");
        filter.addAction("com.obvovik.tt.USER_EDITED");
        filter.addAction("com.obvovik.tt.FRIEND_DATA_READY");
        filter.addAction("com.obvovik.tt.CHAT_TEAM_RECEIVED_ACTION");
        filter.addAction("com.obvovik.tt.TEAM_UPDATE_ITEM");
        filter.addAction("com.obvovik.tt.INTERNAL_MESSAGE_SEND_TEAMCHAT");
        filter.addAction("com.obvovik.TEAM_USER_ICON_DOWN_OK");
        filter.addAction("com.obvovik.tt.DELETE_EXIT_TEAM_SEND_CHATBASE");
        filter.addAction("com.obvovik.tt.TEAM_DISSOLVED_RECEIVED_ACTION");
        filter.addAction("com.obvovik.tt.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION");
        
        //红包
        filter.addAction("com.obvovik.tt.CHAT_REDPACKET_RECEIVED");
        
        filter.addAction("com.obvovik.TEAM_AVATAR_UPDATE");
        filter.addAction("com.obvovik.tt.TEAM_DATA_READY");
        
        filter.addAction("com.obvovik.tt.TEAM_DISSOLVED_NOTICE_FINISH");
        filter.addAction("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
        ActivityHelper.registerAppReceiver(this, receiver, filter);
    }
	
	public class ChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvovik.tt.CHAT_RECEIVED_ACTION".equals(action)) {
				Serializable s = intent.getSerializableExtra("list");
				if (s != null) {
					onChatReceived(s);
				}
			} 
			else if ("com.obvovik.tt.CHAT_TEAM_RECEIVED_ACTION".equals(action)) {
				// Team chat deliveries may carry either a "list" or a single "object"; the list is
				// used when both are present.
				Serializable s = intent.getSerializableExtra("list");
				if (s != null) {
					onChatReceived(s);
				} else {
					s = intent.getSerializableExtra("object");
					if (s != null) {
						onChatReceived(s);
					}
				}
			}
			else if ("com.obvovik.tt.USER_DELETED".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				if (s instanceof UserInfoPacket) {
					UserInfoPacket contact = (UserInfoPacket) s;
					// The screen closes only when a contact chat is open and the deleted contact
					// has the same sessionId.
					int uid = chatItem.type == ChatType.CONTACT.getValue() ? chatItem.contact.userInfo.sessionId : -1;
					if (chatItem.type == ChatType.CONTACT.getValue() && contact.sessionId == uid) {
						finish();
					}
				}
			}//更新联系人分组信息
			else if ("com.obvovik.tt.USER_EDITED".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				if (s instanceof UserInfoPacket) {
					UserInfoPacket contact = (UserInfoPacket) s;
					// Copies the new group sequence and then applies the same stranger or friend
					// banner rule as onCreate.
					if(contact.sessionId == chatItem.contact.userInfo.sessionId){
						chatItem.contact.userInfo.sequence = contact.sequence;
						LogUtils.logInfoAndSave("###SYSTEM_USER_GROUP.STRANGER000", chatItem.contact.userInfo.sequence + "###SYSTEM_USER_GROUP.STRANGER000");
						if(contact.sequence == FriendType.STRANGER.getValue()){
           				 	titleView.setText(chatItem.contact.userInfo.nickname);
           				 	marqueeLayout.setVisibility(View.VISIBLE);
           			 	}else{
						   titleView.setText(chatItem.contact.userInfo.nickname);
         				   marqueeLayout.setVisibility(View.INVISIBLE);
        			    }
					}
				}
			} 
			else if ("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				onSendResult(s);
			} 
			else if ("com.obvovik.tt.COMMON_OBJECT_ACTION".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				if (s instanceof ContactItem) {
					onCommonObject(s);
				}
				else if(s instanceof TeamInfo){
					TeamInfo teamInfo = (TeamInfo)s;
					
					// A TeamInfo with a negative id closes the screen. Otherwise a non-zero
					// joinStatus is copied only for the open team; for example, id 7 with status 2
					// sets joinStatus to 2 when team 7 is open.
					if(teamInfo.id < 0){
						finish();
					}else{
						if(teamInfo.joinStatus != 0 ){
							int uid = chatItem.team.config.id;
							if(teamInfo.id == uid){
								chatItem.team.config.joinStatus = teamInfo.joinStatus;
							}
						}
					}
				}
			}
			else if ("com.obvovik.tt.INTERNAL_MESSAGE_SEND_TEAMCHAT".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				if (s instanceof ExtendedMessage) {
					onTeamMessage(s);
				}
			} 
			else if ("com.obvovik.tt.FRIEND_DATA_READY".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				if (s instanceof ContactItem) {
					onCommonObject(s);
				}
			}
			else if ("com.obvovik.tt.DELETE_EXIT_TEAM_SEND_CHATBASE".equals(action)) {
				Serializable s = intent.getSerializableExtra("message");
				// The screen closes only when the message text is exactly "deleteandexitteam".
				String message = s.toString();
				if(message.equals("deleteandexitteam"))
					finish();
			}else if ("com.obvovik.tt.TEAM_UPDATE_ITEM".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				// A team update replaces chatItem.team entirely and rewrites the title. The avatar
				// update below replaces it only when data is non-null and leaves the title
				// unchanged.
				if(s instanceof ExtendedConfigState){
					ExtendedConfigState teamState = (ExtendedConfigState)s;
					titleView.setText(teamState.config.name + "(" + teamState.config.memberCount + ")");
					chatItem.team = teamState;
				}
			}else if ("com.obvovik.TEAM_AVATAR_UPDATE".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				if(s instanceof ExtendedConfigState){
					ExtendedConfigState teamState = (ExtendedConfigState)s;
					if(teamState.data != null){
						chatItem.team = teamState;
					}
				}
			}
			else if ("com.obvovik.tt.TEAM_DISSOLVED_RECEIVED_ACTION".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				if (s instanceof ExtendedMessage) {
					onTeamMessage(s);
				}
			}else if ("com.obvovik.tt.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				if (s instanceof ExtendedMessage) {
					onTeamRemoved(s);
				}
			}else if ("com.obvovik.TEAM_USER_ICON_DOWN_OK".equals(action)){
				// Defaults to 0 when the extra is absent, so no icon hook fires.
				int userid = intent.getIntExtra("message", 0);
				if(userid > 0){
					onUserIconLoaded(userid);
				}
			}else if ("com.obvovik.tt.CHAT_REDPACKET_RECEIVED".equals(action)){
				Serializable s = intent.getSerializableExtra("object");
				// The two checks are independent: a ChatMessage goes to the contact hook and an
				// ExtendedMessage goes to the team hook.
				if (s instanceof ChatMessage) {
					onRedPacket(s);
				}
				if (s instanceof ExtendedMessage) {
					onTeamRedPacket(s);
				}
			}else if ("com.obvovik.tt.TEAM_DATA_READY".equals(action)) {
				Serializable s = intent.getSerializableExtra("object");
				if (s instanceof ExtendedConfigState) {
					onTeamDataReady(s);
				}
			}else if ("com.obvovik.tt.TEAM_DISSOLVED_NOTICE_FINISH".equals(action)){
				Serializable s = intent.getSerializableExtra("message");
				String message = s.toString();
				if(message.equals("dissolvedteam"))
					finish();
			}
			else if ("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED".equals(action)){
				String module = intent.getStringExtra("module");
				String evt = intent.getStringExtra("evt");
				String objstr = intent.getStringExtra("obj");
				JSONObject jsonobject = null;
				try{
					// An empty obj returns at once. A parse failure is logged and leaves
					// jsonobject null.
					if(TextUtils.isEmpty(objstr)){
						return;
					}else{
						jsonobject = new JSONObject(objstr);
					}
				}catch(JSONException e){
					e.printStackTrace();
					Log.e("JSAPI", "in JSBroadcastReceiver JSONException: " + e.toString());
				}catch(Exception e){
					Log.e("JSAPI", "in JSBroadcastReceiver allother: " + e.toString());
				}
				Log.i("JSAPI", "in JSBroadcastReceiver module: " + module + ",evt:" + evt + ",objstr:" + objstr);
				
				// Only dealmsg/sendmsg is handled. Contact chats receive the "tt" value and team
				// chats the "teamid" value, and optString yields "" for a missing field.
				if (module.equals("dealmsg") && evt.equals("sendmsg")) {
					String sessionid = jsonobject.optString("tt");
					String teamid = jsonobject.optString("teamid");
					String dealid = jsonobject.optString("dealid");
					String dealflag = jsonobject.optString("dealflag");
					String msg = jsonobject.optString("msg");
					if (chatItem.type == ChatType.CONTACT.getValue()) {
						onContactHybrid(sessionid,dealid,dealflag,msg);
					} 
					else if(chatItem.type == ChatType.TEAM.getValue()){
						onTeamHybrid(teamid,dealid,dealflag,msg);
					}
				}
			}
		}
	}
	
	/**
	 * As long as hasMorePages returns false, pageIndex stays at 1.
	 */
	public void loadNextPage() {
		if (hasMorePages()) {
			pageIndex++;
		}
	}
	
	public boolean hasMorePages() {
		return false;
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request codes 90, 91 and 80 are forwarded to the CameraPicker singleton; other results
    	// are not handled.
    	if (requestCode == 90 || requestCode == 91
    			|| requestCode == 80) {
    		CameraPicker.getInstance(context).onActivityResult(requestCode, resultCode, data);
    	}
    }
    
	/**
	 * onScroll records the first and last visible positions. When scrolling stops with row 0 at
	 * the top, onScrollStateChanged asks for the next page.
	 */
	public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){
		private int lastVisible;
		private int position;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (position == 0) {
					loadNextPage();
				}
            	if (lastVisible == adapter.getCount()) {
            		
            	}
            }
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem == 0) && (totalItemCount > 0)) {
				LogUtils.logInfoAndSave("tt", "滑到顶部");
			}
			// Bottom is reached when first plus visible equals the total, for example 10 + 5 ==
			// 15.
			if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount > 0)) {
				LogUtils.logInfoAndSave("tt", "滑到底部");
			}
			
			position = messageList.getFirstVisiblePosition();
			lastVisible = messageList.getLastVisiblePosition();
		}
	};
	
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// When the finger lifts anywhere over the list, the emoji and extra panels close.
			// Returning false lets the list still scroll and handle clicks.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				if (messageList.pointToPosition((int) event.getX(), (int) event.getY()) == BounceListView.INVALID_POSITION) {
					
				}
				chatBar.hideAllPanels();
			}
			return false;
		}
	};
	
	public void scrollToBottom() {
        // With 20 rows this selects row 19; an empty list is left alone.
        int count = messageList.getCount();
        if (count > 0) {
            messageList.setSelection(count - 1);
        }
    }

	@Override
	  protected void onDestroy() {
		// Undoes the sensor and receiver registrations from onCreate and releases the shared audio
		// player before the superclass teardown.
		sensorManager.unregisterListener(this);
		unregisterReceiver(receiver);
		AudioPlayer.getInstance(context).release();
		
		super.onDestroy();
	  }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the distance in centimetres. A reading from 0 up to, but not including, 5
		// counts as near, so 0.0 selects the earpiece and 5.0 the speaker.
		float distance = event.values[0];
		if (distance >= 0.0 && distance < 5.0) {
			// Near: communication mode (in-call mode before Lollipop) with the speakerphone off
			// routes sound to the earpiece. The voice-call volume is raised and playback restarts,
			// so the audio continues on the new route.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}else{
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
            audioManager.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
            	audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }else{
            	audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.MODE_IN_CALL), 0);
            }	
            AudioPlayer.getInstance(context).restartPlayback();
            
		}else{
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);	
		}
	}
	
	/**
	 * 设置消息已读
	 */
	public void markRead(){
		// Only the first record with extra == 1 is cleared before returning; for extras [0,1,1]
		// only index 1 becomes 0. When nothing matches, neither playback nor the list is touched.
		for (int i = 0; i < messageRecords.size(); i++) {
			ChatMessage msg = messageRecords.get(i);
			if(msg.extra == 1){
				msg.extra = 0;
				AudioPlayer.getInstance(context).stop();
				adapter.notifyDataSetChanged();
				return;
			}
		}
	}
	
}
