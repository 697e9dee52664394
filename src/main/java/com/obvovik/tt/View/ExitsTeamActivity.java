/*
 * Screen where a team's leader either hands the team to a new leader or dissolves it, showing the
 * leader and up to four other members as avatars above a member count. Dissolving runs in three
 * steps that must happen in order. First, the confirm dialog saves a local notice and sends a copy
 * through the team chat manager, with dissolvePending set. Next, DissolveReceiver waits for the
 * send result whose fromUid matches teamId and starts a server request. Last, the handler, on its
 * reply, broadcasts the deletion, clears the team's local data and closes the screen; onDestroy
 * removes the receiver and any leftover dissolve notice for the team.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExpandGridView;
import com.obvovik.tt.R;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.ServerRequests;
import com.obvovik.tt.async.TeamChatManager;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;
import com.obvovik.utils.ActivityHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 退出该群vc
 */
public class ExitsTeamActivity extends BaseActivity{
	
	public final int  typeDefault = 2; //默认类型
	
	private SVProgressHUD progressHud; //等待框
	
	private TextView titleView = null; //标题
	private ExpandGridView gridView; //gridview
	
	private ChatRoomSettingActivity settingActivity = null;
	
	/**
	 * teamId and adminId stay 0 unless the launching intent carries a non-empty teamId string;
	 * they key every member lookup, the outgoing notice and the server request.
	 */
	private int teamId = 0; //群id
	private int adminId = 0; //群leader
    List<ContactItem> members = new ArrayList<ContactItem>();// 成员
	private String currentUserId = ""; //当前用户id
	/**
	 * Counts non-leader members added to the grid; loadMembers stops adding once it reaches 4.
	 */
	private int extraMemberCount = 0; //成员数量
	private TextView memberTotalView = null; //显示群成员总数

	private MemberAdapter adapter; 
	private Context context; //当前上下文
	private FriendStore userDbManager; 
	private AvatarDownloader contactDbManager = null;
	private MessageStore messageDbManager = null;
	private DissolveReceiver dissolveReceiver; //解散信息接收器
	/**
	 * Set just before the dissolve notice is sent and cleared by the first matching send result,
	 * so later results for the same team do not start a second server request.
	 */
	private boolean dissolvePending = false; //已确认解散，等待发送结果
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//初始化布局
		setContentView(R.layout.activity_exit_team);

		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText("退出该群");
				
		memberTotalView = (TextView) findViewById(R.id.tv_grouptotal);
		
		//初始化数据库并赋值user
		context = this;	
		currentUserId = ChatConnection.getInstance(context).getUser().title;
		userDbManager = FriendStore.getInstance(context); //好友
		contactDbManager = AvatarDownloader.getInstance(context); //头像数据库
		messageDbManager = MessageStore.getInstance(context); //消息数据库
		progressHud = new SVProgressHUD(context);
		
		Intent intent = this.getIntent(); //上个页面的intent

		// Both extras are parsed with Integer.valueOf, which throws NumberFormatException on
		// non-numeric text; adminid is read only when teamId is present.
		if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("teamId"))){
			//获取群信息
			teamId = Integer.valueOf(intent.getStringExtra("teamId"));  	//群Id  	
			adminId = Integer.valueOf(intent.getStringExtra("adminid"));
		}
		
		//初始化返回按钮
		LinearLayout backButton = (LinearLayout) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				ExitsTeamActivity.this.finish();
			}
		});
			
		//转群
		Button convertButton = (Button)findViewById(R.id.btn_exit_transfer);
		
		// Passes teamId as a string, the same form this screen receives it in, and finishes this
		// screen so going back does not return here.
		convertButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//传入群ID获取群信息
				Intent intent = new Intent(ExitsTeamActivity.this,SelectNewTeamleaderActivity.class).putExtra("teamId", String.valueOf(teamId));  				
				startActivity(intent);
				
				ExitsTeamActivity.this.finish();
			} 
		});
		
		//解散群
		Button exitButton = (Button)findViewById(R.id.btn_exit_disband);
			
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//弹出确认解散框
				showDissolveDialog();
			} 
		}); 
				
		// 初始化头像列表（群）
		gridView = (ExpandGridView) findViewById(R.id.gridview);
		loadMembers();

		registerTeamReceiver();//注册群聊天接收器
		
	}


	private void registerTeamReceiver() {
		//注册解散通知接收器
		dissolveReceiver = new DissolveReceiver();
		
		IntentFilter filter = new IntentFilter();
		
		// The only action listened for is the chat send result, which carries the sent
		// ExtendedMessage under the "object" extra.
		filter.addAction("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION");
		
		ActivityHelper.registerAppReceiver(this, dissolveReceiver, filter);
	}


	// 释放绑定的广播
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//解注册消息接收
		if(dissolveReceiver != null){
			
			this.unregisterReceiver(dissolveReceiver);
		}
		
		// Removes the locally saved dissolve notice for this team whenever the screen closes; an
		// id of 0 is treated as no notice found.
		int dmId = messageDbManager.getTeamDissolveMessageId(this.teamId);
		if (dmId != 0) {
			messageDbManager.deleteTeamMessage(dmId);
		}
	}

	//加载群成员
	@SuppressLint("ClickableViewAccessibility")
	private void loadMembers(){
		
		//加载相关群成员
		List<ContactItem>  _marray = new ArrayList<ContactItem>();
		
		// marray holds every stored member; the leader is added first, looked up in the friend
		// store by adminId, then members whose sessionId differs from adminId follow.
		List<ContactItem>  marray = TeamDao.getInstance(context).getTeamMembers(teamId);						
		List<ContactItem>  array = new ArrayList<ContactItem>();
		ContactItem leaderSource = new ContactItem();
		
		
		leaderSource.userInfo = FriendStore.getInstance(context).loadFriend(adminId); //查找一样的item
		
		// When the current user is the leader and a cached icon file exists for their account, it
		// is decoded and stored as PNG bytes in avatar, which the adapter prefers over the contact
		// avatar cache.
		if(AppConfig.currentUser.sessionId == adminId){ //自己本身是管理员
			
			String avatarPath = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
			
			File f = new File(avatarPath);
			
			if(f.exists()){ //存在就设置自定义的图片
				
				Bitmap bp = BitmapFactory.decodeFile(avatarPath);
				byte[] bt = BitmapUtil.toPngBytes(bp);
				
				leaderSource.avatar = bt;
				
			}					
		}
		_marray.add(leaderSource);
		
		//初始化群成员名字
		for(int i = 0;i < marray.size();i++){
			
			if(marray.get(i).userInfo.sessionId != adminId){
				
				ContactItem source = new ContactItem();
				
				source.userInfo = marray.get(i).userInfo;
				
				_marray.add(source);
				
				extraMemberCount += 1;

				// Example: with 7 non-leader members the loop stops after the fourth, so the grid
				// shows 5 avatars including the leader.
				if (extraMemberCount >= 4) { //最多显示4个其他成员
					break;
				}
			}
		}

		adapter = new MemberAdapter(this, _marray);

		gridView.setAdapter(adapter);
		String totalMember = "";
		// True only for an empty member list, giving "(1人)" for the leader alone; otherwise the
		// full stored count is shown, such as "(6人)" for 6 members, whatever the grid cap.
		if (marray.size() + 1 <= 1) {

			totalMember = "(" + (marray.size() + 1) + "人)";
		} else {

			totalMember = "(" + marray.size() + "人)";
		}
		//显示群成员数量
		memberTotalView.setText(totalMember);

		// A touch-down while the adapter is in edit mode only leaves edit mode and redraws,
		// consuming the event; in every other case false is returned so the grid handles the touch
		// normally.
		gridView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				boolean consumeEvent = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (adapter.editMode) {
						adapter.editMode = false;
						adapter.notifyDataSetChanged();
						consumeEvent = true;
					}
					break;
				}
				return consumeEvent;
			}
		});
	}	
	
	//添加群成员适配器
	public class MemberAdapter extends BaseAdapter {
		
		Context context; 
		List<ContactItem> members;
		/**
		 * Starts false; the grid's touch listener switches it off on touch-down.
		 */
		public boolean editMode;
		/**
		 * Overwritten on every getView call, so it refers only to the last row bound.
		 */
		public ImageView avatarView;

		private MemberAdapter(Context con, List<ContactItem> member) {
			
			this.members = member;
			this.context = con;
			this.editMode = false;
		}

		@Override
		public int getCount() {
			
			return members == null ? 0 : members.size();
		}

		@Override
		public Object getItem(int position) {
			
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		/**
		 * Reuses the recycled view when one is given. Avatar priority is the item's own avatar
		 * bytes, then the cached contact avatar for its account and token with rounded corners,
		 * then MainActivity.DEFAULT_AVATAR.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			if(view == null){
				
				view = LayoutInflater.from(context).inflate(R.layout.social_chatsetting_gridview_item,null);
			}
			
			avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
			
			if(members.get(position).avatar != null){// 群主修改的头像
				
				Bitmap mbitmap = BitmapUtil.decodeBytes(members.get(position).avatar);
				
				avatarView.setImageBitmap(mbitmap);
				
			} else { // 原始头像
				
				Bitmap bitmap = RoundBitmapUtils.roundCornersCompact(BitmapUtil.decodeBytes(contactDbManager.readCachedContactAvatar(members.get(position).userInfo.account,members.get(position).userInfo.token)));
					
				if(bitmap != null){
					
					avatarView.setImageBitmap(bitmap);
					
				}else{//默认头像
					
					avatarView.setImageBitmap(MainActivity.DEFAULT_AVATAR);
				}				
			}
			
			return view;
		}

	} 

	//展示解散的dialog
	private void showDissolveDialog() {
		
		// The layout is set on the window after show(), since an AlertDialog installs its own
		// content when first shown and would replace a layout set earlier.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		
		dialog.show();
		
		Window window = dialog.getWindow();
		
		window.setContentView(R.layout.dialog_confirm);
			
		final Button ok = (Button) window.findViewById(R.id.btn_ok);
		
		TextView tv_title = (TextView) window.findViewById(R.id.title);
		
		tv_title.setText("解散后您将失去和群友的联系，多群主需其他群主同意，确认要解散吗？");
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				
				// The progress HUD shown here stays up until the handler dismisses it after the
				// server reply.
				dialog.cancel();
				sendDissolveMessage();
				progressHud.show();	
				
			}
		});
		
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.cancel();
			
			}
		});
	}
	
	// 发送解散信息到接收者
	private void sendDissolveMessage() {
		
		// The stored notice has fromUid set to teamId and toUid to the current session id; the
		// receiver later matches send results on fromUid equal to teamId.
		ExtendedMessage messageScreen = new ExtendedMessage();
		
		messageScreen.teamId = TimeUtils.getCurrentTimestamp();
		messageScreen.content = "您将群组解散了";
		messageScreen.fromUid = teamId;
		messageScreen.toUid = AppConfig.currentUser.sessionId;		
		messageScreen.status = TeamNotifyType.TEAM_DISSOLVED.getValue();
		messageScreen.timestamp = 1;
		messageScreen.read = false;
		messageScreen.msgSeq = MessageType.INNER_CHAT_MSG.getValue();
		messageScreen.deleted = true;	
		
		int messageId = messageDbManager.saveTeamMessage(messageScreen);
		
		// Only a save that returns a positive id leads to sending: the id goes into flag, and the
		// copy sent to the team carries the nickname-based text while the stored notice keeps the
		// first-person text.
		if (messageId > 0) {
			
			messageScreen.flag = messageId;
			
			ExtendedMessage messageSend = messageScreen.copy();
			
			messageSend.content = AppConfig.currentUser.nickname + "将群组解散了";
			
			// Set before sending, so a send result that arrives at once is still recognised.
			dissolvePending = true;
			
			TeamChatManager.getInstance(context).sendTeamMessage(messageSend);
		}
		
	}
	
	//解散群
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			// The Handler is created along with the activity on the main thread, so this runs on
			// the main looper; only what == 7 is acted on.
			switch(msg.what){
			
			case 7: //解散请求返回
				
				TeamInfo resultObj = new TeamInfo();
				
				// Read before deleteTeam below, because the team's config must still exist to go
				// out with the TEAM_DELETED broadcast.
				resultObj = TeamDao.getInstance(context).getTeamInfo(teamId).config;
				
				Intent intent = new Intent("com.obvovik.tt.TEAM_DELETED");
				
				intent.putExtra("object",resultObj);
				
				context.sendBroadcast(intent);
				
				TeamDao.getInstance(context).deleteTeam(teamId);
				
				TeamDao.getInstance(context).deleteTeamUsers(teamId);

				messageDbManager.deleteTeamMessages(teamId);
				
				
				// After the local team, member and message data are deleted, a second broadcast
				// tagged "dissolvedteam" is sent, then the HUD is dismissed and the screen
				// finished.
				Intent tmIntent = new Intent("com.obvovik.tt.TEAM_DISSOLVED_NOTICE_FINISH");
				
				tmIntent.putExtra("message", "dissolvedteam");
				
				context.sendBroadcast(tmIntent);

				progressHud.dismiss();

				ExitsTeamActivity.this.finish();				
				
				break;
			default:
				break;
			}
		}
	};

	public class DissolveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION".equals(intent
					.getAction())) {
				Serializable message = intent
						.getSerializableExtra("object");
				if (message instanceof ExtendedMessage) {
					ExtendedMessage messageItem = (ExtendedMessage) message;
					// Needs both the pending flag and a fromUid equal to teamId, as
					// sendDissolveMessage set it; other send results are ignored. The server
					// thread gets the current user id, the team id, the "dissolved" action and the
					// handler for its reply.
					if (dissolvePending && teamId == messageItem.fromUid) {
						dissolvePending = false;
						new ServerRequests.TeamManageThread(handler,
								currentUserId, String.valueOf(teamId),
								"dissolved", "666")
								.start();
					}
				}
			}
		}
	}
}
