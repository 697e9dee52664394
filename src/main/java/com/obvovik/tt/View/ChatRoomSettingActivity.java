/*
 * Shows and edits the settings of one group chat passed in as a ChatItem: name, displayed number,
 * intro, avatar, QR code, a short member grid and a do-not-disturb switch. Server calls run on
 * ServerRequests threads that report back through the shared handler. Its cases write results to
 * FriendStore, TeamDao and MessageStore, update the views, and broadcast changes to other screens.
 * Admin-only rows depend on comparing the current user's sessionId with the team's adminId.
 * Dissolving is a chain: dissolveTeam stores and sends a notice, TeamEventReceiver waits for that
 * notice's send result before asking the server to dissolve, and the handler then deletes local
 * team data and closes the screen.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExpandGridView;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.QRCodeUtil;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.ServerRequests;
import com.obvovik.tt.async.TeamChatManager;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TargetType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;
import com.obvovik.utils.ActivityHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * 群信息
 */
public class ChatRoomSettingActivity extends BaseActivity implements OnClickListener {

	private Button btnUnused;

	LinearLayout layoutBack;
	TextView tvTitle;
	TextView tvTeamUsername;
	TextView tvChangeGroupName;
	TextView tvGroupIntro;
	Dialog reportDialog;
	/**
	 * Chat entry read from the "withitem" extra in onCreate. The handler and the receiver change
	 * its team config, or replace its team object, in place. Most methods use it without a null
	 * check, so they assume the extra was present.
	 */
	public ChatItem withItem;
	
	private MemberGridAdapter memberAdapter;
	// 发出的群解散消息的本地id
	private int dissolveMsgId;
	private ProgressDialog progressDialog;
	private TextView tvGroupTotal;
	private ExpandGridView gridMembers;
	private String newIntro = null;
	/**
	 * Intro as stored in FriendStore, reloaded by refreshTeamInfo and handed to the intro editor
	 * as its starting text. It is not updated when a new intro comes back through the handler.
	 */
	private String savedIntro = null;
	private String newGroupName = null;

	RelativeLayout reReport = null;
	private ToggleButton toggleDisturb = null;
	RelativeLayout reNewLeader = null;
	RelativeLayout reDisband = null;
	RelativeLayout reQrCode=null;
	Button btnExitGroup = null;
	int memberCount = 0;
	/**
	 * Number of non-admin members put into the grid by the latest refreshMemberGrid call; it is
	 * reset to 0 there and capped at 2.
	 */
	private int addedMemberCount = 0;
	private RelativeLayout reChangeName = null;
	private RelativeLayout reVerify=null;
	private ImageView ivArrow=null;
	private ImageView ivGroupAvatar=null;
	
	boolean isInitialized = true;

	private String userToken = "";
	public static final int REQUEST_MODIFY_NAME = 2;
	public static final int REQUEST_MODIFY_INTRO = 3;
	public static final int MSG_REFRESH_MEMBERS = 4;
	/**
	 * Added to the team id only for display, so a team with id 10 is shown as "Name(65545)".
	 */
	public static final int TEAM_ID_OFFSET = 65535;

	/**
	 * Created by registerReceivers and unregistered in onDestroy; it stays null until registration
	 * has run.
	 */
	private TeamEventReceiver receiver;
	private Context context;
	

	private FriendStore memberDao = null;
	private AvatarDownloader chatDao = null;
	private MessageStore messageDao = null;
	private ImageView ivQrCode;
	private com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD progressHud;

	/**
	 * Views are looked up before the intent is read because the team data is written straight into
	 * them. The receiver and listeners are attached only after refreshTeamInfo has set the toggle,
	 * so that first setChecked call does not send a do-not-disturb request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_teamchatsetting_activity);
		context = this;
		userToken = ChatConnection.getInstance(context).getUser().subject;
		memberDao = FriendStore.getInstance(context);
		chatDao = AvatarDownloader.getInstance(context);
		messageDao = MessageStore.getInstance(context);
		progressHud=new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(context);
		initViews();

		Intent intent = getIntent();
		if (null != intent) {
			// Without this extra no team data is shown and no fetch starts, but the receivers and
			// listeners are still registered.
			this.withItem = (ChatItem)intent.getSerializableExtra("withitem");
			if (null != this.withItem) {
				//如果有群头像
				if (withItem.team.data != null) {
					ivGroupAvatar.setImageBitmap(BitmapUtil.decodeBytes(withItem.team.data));
				}
				// The QR image is built from the team id alone; a null result leaves the layout's
				// default image.
				Bitmap qrBitmap = QRCodeUtil.createTeamQRCode(this.withItem.team.config.id);
				if (qrBitmap != null) {
					ivQrCode.setImageBitmap(qrBitmap);
				}
				// Local data is shown at once; the two fetch threads report to handler, which
				// later replaces it with server data.
				refreshTeamInfo();
				new ServerRequests.FetchTeamInfoThread(withItem.team.config.id, context, handler).start();
				new ServerRequests.FetchTeamUsersThread(handler, userToken, "" + withItem.team.config.id).start();
			}
		}

		registerReceivers();
		setListeners();
	}

	/**
	 * Fills in the name, the displayed number, the intro and the toggle from withItem and from the
	 * intro saved in FriendStore, then applies the admin check. It only ever hides rows, so a
	 * later call does not show them again.
	 */
	private void refreshTeamInfo() {
		tvChangeGroupName.setText(withItem.team.config.name);
		tvTeamUsername.setText(withItem.team.config.name + ("(" + (withItem.team.config.id + TEAM_ID_OFFSET) + ")"));
		savedIntro = FriendStore.getInstance(context).getTeamSign(withItem.team.config.id);
		// For the admin, an empty saved intro is replaced by a prompt to set one. Other users get
		// the saved text, which is cleared again below.
		if (AppConfig.currentUser.sessionId == withItem.team.config.adminId) {
			if (TextUtils.isEmpty(savedIntro)) {
				tvGroupIntro.setText("点击这里可以设置群介绍");
			} else {
				tvGroupIntro.setText(savedIntro);
			}
		} else {
			tvGroupIntro.setText(savedIntro);
		}
		// CompoundButton notifies its listener only when the checked state actually changes, so a
		// repeat call with the same value sends nothing to the server.
		toggleDisturb.setChecked(withItem.team.config.noDisturb);

		// 如果自己不是群主，隐藏修改群名称 加群验证 选择新群主 解散群组
		if (AppConfig.currentUser.sessionId != withItem.team.config.adminId) {
			reChangeName.setVisibility(View.GONE);
			reVerify.setVisibility(View.GONE);
			reNewLeader.setVisibility(View.GONE);
			reDisband.setVisibility(View.GONE);
			
			tvGroupIntro.setEnabled(false);
			tvGroupIntro.setText("");
		}
	}

	/**
	 * Only looks up views and wires the title and back button; the other click handlers are
	 * attached in setListeners.
	 */
	private void initViews() {
		progressDialog=new ProgressDialog(this);
		layoutBack = (LinearLayout) this.findViewById(R.id.btnBack);
		((LinearLayout) this.findViewById(R.id.btnBack)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tvTitle = (TextView) this.findViewById(R.id.txtTitle);
		tvTitle.setText("群信息");

		tvTeamUsername = (TextView) findViewById(R.id.tv_teamusername);
		tvGroupTotal = (TextView) findViewById(R.id.tv_grouptotal);
		gridMembers = (ExpandGridView) findViewById(R.id.gridview);
		reChangeName = (RelativeLayout) findViewById(R.id.re_change_groupname);
		tvChangeGroupName = (TextView) findViewById(R.id.tv_change_groupname);
		tvGroupIntro = (TextView) findViewById(R.id.tv_group_present);
		reQrCode=(RelativeLayout) findViewById(R.id.re_qr_code);
		reReport = (RelativeLayout) findViewById(R.id.re_dialog_report);
		toggleDisturb = (ToggleButton) findViewById(R.id.tgbtndisturb);
		reNewLeader = (RelativeLayout) findViewById(R.id.re_select_new_groupleader);
		reDisband = (RelativeLayout) findViewById(R.id.re_disband_group);
		btnExitGroup = (Button) findViewById(R.id.btn_exit_grp);
		reVerify = (RelativeLayout) findViewById(R.id.re_addteam_verify);
		ivArrow=(ImageView) findViewById(R.id.iv_arrow);
		ivGroupAvatar=(ImageView) findViewById(R.id.iv_group_avatar);
		ivQrCode=(ImageView) findViewById(R.id.iv_avatar_qr_code);


	}
	
	/**
	 * Unregisters the receiver if one was made, then deletes the dissolve notice MessageStore
	 * still holds for this team. A lookup result of 0 means there is nothing to delete.
	 */
	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		//删除群解散消息
		int messageId = messageDao.getTeamDissolveMessageId(withItem.team.config.id);
		if (messageId != 0) {
			messageDao.deleteTeamMessage(messageId);
		}
		
		super.onDestroy();
	}

	/**
	 * Covers member-list changes, admin changes, avatar and team data updates, the
	 * dissolve-finished notice and chat send results; TeamEventReceiver handles each action.
	 */
	public void registerReceivers() {
		receiver = new TeamEventReceiver();

		IntentFilter filter = new IntentFilter();
		// Priority only affects delivery order for ordered broadcasts.
		filter.setPriority(1000);
		filter.addAction("com.obvovik.tt.DELETE_TEAMMEMBER_SEND_SETTING");
		filter.addAction("com.obvovik.tt.COMMON_OBJECT_ACTION");
		filter.addAction("com.obvovik.TEAM_AVATAR_UPDATE");
		filter.addAction("com.obvovik.tt.FRIEND_DATA_READY");
		filter.addAction("com.obvovik.tt.TEAM_DATA_READY");
		filter.addAction("com.obvovik.tt.TEAM_DISSOLVED_NOTICE_FINISH");
		filter.addAction("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION");
		ActivityHelper.registerAppReceiver(this, receiver, filter);
	}

	/**
	 * Runs after refreshTeamInfo. The verify row is hidden here for every user, so it gets no
	 * listener.
	 */
	private void setListeners(){
		reChangeName.setOnClickListener(this);
		tvGroupIntro.setOnClickListener(this);
		reReport.setOnClickListener(this);
		reNewLeader.setOnClickListener(this);
		reVerify.setVisibility(View.GONE);
		reDisband.setOnClickListener(this);
		btnExitGroup.setOnClickListener(this);
		reQrCode.setOnClickListener(this);
		ivArrow.setOnClickListener(this);
		ivGroupAvatar.setOnClickListener(this);
		toggleDisturb.setOnCheckedChangeListener(disturbListener);
	}

	// 群消息免打扰开关
	private CompoundButton.OnCheckedChangeListener disturbListener = new CompoundButton.OnCheckedChangeListener() {

		// Writes the new state into the team config first, then sends it to the server as "1" or
		// "0". The database and other screens are only updated when handler case 9 arrives.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.tgbtndisturb:
				if (isChecked) {
					toggleDisturb.setChecked(true);
					withItem.team.config.noDisturb = true;
				} else {
					toggleDisturb.setChecked(false);
					withItem.team.config.noDisturb = false;
				}
				new ServerRequests.TeamManageThread(handler, userToken, String.valueOf(withItem.team.config.id),
						"nodisturb", boolToString(withItem.team.config.noDisturb)).start();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so it is bound to the main looper. Each
	 * ServerRequests thread started here posts its reply to it, and msg.what selects the case.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 20:
				// msg.obj holds the member list as XML. A null result from parseMemberList, which
				// comes from empty or malformed data, leaves the grid and count unchanged.
				List<UserInfoPacket> members = parseMemberList(msg.obj.toString());
				if (members == null) {
					break;
				}
				for (int i = 0; i < members.size(); i++) {
					// A member is looked up by account or sessionId. It is inserted when the
					// lookup returns 0 or less and updated otherwise, so repeated fetches do not
					// duplicate friends.
					if (memberDao.findUidByNameOrId(members.get(i).account, members.get(i).sessionId) <= 0) {
						memberDao.saveFriend(members.get(i));
					} else {
						memberDao.updateFriend(members.get(i));
					}
				
					// 将好友的uid存入群成员表
					if (TeamDao.getInstance(context).getTeamUserId(withItem.team.config.id, members.get(i).sessionId) <= 0) {
						// The team-user link is added only when the lookup finds none, which keeps
						// the table free of duplicate links.
						TeamDao.getInstance(context).addTeamUser(withItem.team.config.id, members.get(i).sessionId);
					}

					ContactItem item = new ContactItem();
					item.userInfo = members.get(i);
					AvatarDownloader.getInstance(context).queueContactAvatar(item);
				}

				// The grid is rebuilt from TeamDao only after every member is saved, so it
				// reflects this reply.
				refreshMemberGrid();
				// 群成员总数
				memberCount = members.size();
				// The count comes from the server list, not from the grid, which shows at most
				// three people; with 5 members the text reads "(5人)".
				if (memberCount != 0) {
					tvGroupTotal.setText("(" + String.valueOf(memberCount) + "人)");
				} else {
					tvGroupTotal.setText("(0" + "人)");
				}
				break;
			case 7:
				// 通知会话列表删除该群
				TeamInfo team=TeamDao.getInstance(context).getTeamInfo(withItem.team.config.id).config;
				// The team record is read before deleteTeam below because the TEAM_DELETED
				// broadcast carries it, and it is gone afterwards.
				Intent intent = new Intent("com.obvovik.tt.TEAM_DELETED");
				intent.putExtra("object",team);
				context.sendBroadcast(intent);
				//删除群聊天记录
				messageDao.deleteTeamMessages(withItem.team.config.id);
				//删除群成员、群资料、群
				TeamDao.getInstance(context).deleteTeam(withItem.team.config.id);
				TeamDao.getInstance(context).deleteTeamUsers(withItem.team.config.id);
				
				// 通知相关界面群已解散
				Intent intentdissovled = new Intent("com.obvovik.tt.TEAM_DISSOLVED_NOTICE_FINISH");
				intentdissovled.putExtra("message", "dissolvedteam");
				context.sendBroadcast(intentdissovled);
				// Dismisses the HUD shown by the dissolve dialog. This activity's own receiver
				// would also finish it on the broadcast above.
				progressHud.dismiss();
				finish();
				break;
			// msg.obj is taken as the new name. An empty value clears the name view but leaves the
			// number text showing the old name.
			case 2:
				// 修改群名称
				withItem.team.config.name = msg.obj.toString();
				if (!TextUtils.isEmpty(withItem.team.config.name)) {
					tvChangeGroupName.setText(withItem.team.config.name);
					tvTeamUsername.setText(withItem.team.config.name + "(" +(withItem.team.config.id+TEAM_ID_OFFSET) + ")");
				} else {
					tvChangeGroupName.setText("");
				}

				// The database and the chat list, through TEAM_UPDATE_ITEM, get the new name even
				// when it is empty.
				TeamDao.getInstance(context).updateName(withItem.team.config.id, withItem.team.config.name);
				Intent intentrefresh = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
				intentrefresh.putExtra("object",withItem.team);
				context.sendBroadcast(intentrefresh);
				break;

			// Unlike refreshTeamInfo, an empty intro here shows a not-set message. savedIntro is
			// left as it was, so the editor still opens with the older text.
			case 3:
				// 修改群介绍
				withItem.team.config.sign = msg.obj.toString();
				if (!TextUtils.isEmpty(withItem.team.config.sign)) {
					tvGroupIntro.setText(withItem.team.config.sign);
				} else {
					tvGroupIntro.setText("您还没有设置群介绍");
				}
				TeamDao.getInstance(context).updateSign(withItem.team.config.id, withItem.team.config.sign);
				Intent intentUpdateIntro = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
				intentUpdateIntro.putExtra("object",withItem.team);
				context.sendBroadcast(intentUpdateIntro);
				break;
			// Only a TeamInfo object is applied; any other payload is ignored.
			case 10030:// 更新群资料
				if(msg.obj instanceof TeamInfo){
					TeamInfo teampacket=(TeamInfo) msg.obj;
					if(teampacket!=null){
						// 群资料不带免打扰设置，沿用本地的
						teampacket.noDisturb=withItem.team.config.noDisturb;
						// Saved after the local noDisturb is copied in. This way the database
						// keeps the user's setting, and the setChecked call in refreshTeamInfo
						// sees no change and sends nothing.
						TeamDao.getInstance(context).updateTeam(teampacket);
						// From here withItem holds the server's config, which the avatar queue and
						// refreshTeamInfo then read.
						withItem.team.config=teampacket;
						chatDao.queueTeamAvatar(withItem.team);
						
						refreshTeamInfo();
						
					}
				}
				break;
			case MSG_REFRESH_MEMBERS:
				refreshMemberGrid();
				break;
			// withItem already holds the new value set by the switch listener, so this case only
			// persists it and broadcasts it.
			case 9:// 群消息免打扰

				TeamDao.getInstance(context).updateNoDisturb(withItem.team.config.id,
						boolToString(withItem.team.config.noDisturb));
				
				Intent intentdisturb = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
				intentdisturb.putExtra("object",withItem.team);
				context.sendBroadcast(intentdisturb);
				break;
			//退群
			case 1:

				// 发送退群通知
				ExtendedMessage exittem= new ExtendedMessage();
				// Milliseconds divided by 1000 give seconds, so 12,345,678 ms becomes 12,345.
				exittem.teamId=(int) (new Date().getTime()/1000);
				exittem.fromUid = withItem.team.config.id;
				exittem.toUid =  AppConfig.currentUser.sessionId;
				exittem.status = TeamNotifyType.USER_QUIT.getValue();
				exittem.timestamp =1;
				exittem.read=false;
				exittem.msgSeq=MessageType.INNER_CHAT_MSG.getValue();
				exittem.deleted=true;
				String lastfile=Integer.toString(AppConfig.currentUser.sessionId);
				exittem.fileName=lastfile;
				// saveTeamMessage returns the local id. Only a positive id becomes the flag and
				// leads to sending the notice and the TEAM_DELETED broadcast. The local cleanup
				// below runs either way.
				int usersessionId=messageDao.saveTeamMessage(exittem);
				if(usersessionId>0){
					exittem.flag=usersessionId;
					
					// The copy carries the readable text to other members, while the stored record
					// has no content set.
					ExtendedMessage exitNotify=exittem.copy();
					exitNotify.content=AppConfig.currentUser.nickname+"退出了群聊";
					TeamChatManager.getInstance(context).sendTeamMessage(exitNotify);
					
					//告诉会话组更新
					TeamInfo quitTeam=TeamDao.getInstance(context).getTeamInfo(withItem.team.config.id).config;
					// Read before deleteTeam below so the chat list receives the full record.
					Intent intentupdate = new Intent("com.obvovik.tt.TEAM_DELETED");
					intentupdate.putExtra("object",quitTeam);
					context.sendBroadcast(intentupdate);	
				}
				
				//删除数据库
				messageDao.deleteTeamMessages(withItem.team.config.id);
				// Removes only the current user's team link, then the team itself.
				TeamDao.getInstance(context).removeTeamUser(withItem.team.config.id, AppConfig.currentUser.sessionId);
				TeamDao.getInstance(context).deleteTeam(withItem.team.config.id);
				//通知聊天界面 返回消息列表
				Intent deleteintent = new Intent("com.obvovik.tt.DELETE_EXIT_TEAM_SEND_CHATBASE");
				// Tells the open chat screen to go back to the message list before this activity
				// finishes.
				deleteintent.putExtra("message", "deleteandexitteam");
				context.sendBroadcast(deleteintent);
				finish();
				break;
			}
		}

	};

	/**
	 * Builds the grid list in a fixed order: the admin, up to two other members from TeamDao, then
	 * two sentinel items with sessionId -2 and -1. For example, an admin plus five members gives
	 * [admin, m1, m2, -2, -1], and the adapter turns position 3 into the add button and position 4
	 * into the delete button. Each call makes a new adapter and a new touch listener.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	private void refreshMemberGrid() {
	  List<ContactItem> gridList = new ArrayList<ContactItem>();
		List<ContactItem> listItem = TeamDao.getInstance(context).getTeamMembers(withItem.team.config.id);
		for (int i = 0; i < listItem.size(); i++) {
			gridList.add(listItem.get(i));
		}
		
		List<ContactItem> types = new ArrayList<ContactItem>();
		
		ContactItem item = new ContactItem();
		// The admin entry always comes first. It is loaded from FriendStore by adminId, whether or
		// not TeamDao lists the admin.
		item.userInfo = FriendStore.getInstance(context).loadFriend(withItem.team.config.adminId);
		// 添加群主
		if (AppConfig.currentUser.sessionId == withItem.team.config.adminId) {
			// When the current user is the admin, their own cached icon file, if it exists, is
			// decoded and stored as PNG bytes so the adapter shows it directly.
			String iconPath = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE,
					AppConfig.currentUser.account);
				
			File file = new File(iconPath);
			if (file.exists()) {
				item.avatar = BitmapUtil.toPngBytes(BitmapFactory.decodeFile(iconPath));
			}
			types.add(item);
		}else{
			types.add(item);			
		}
		// 只显示两个群成员
		 addedMemberCount=0;
		 
		for (int i = 0; i < gridList.size(); i++) {
			if (gridList.get(i).userInfo.sessionId != withItem.team.config.adminId) {
				ContactItem tm = new ContactItem();
				tm.userInfo = gridList.get(i).userInfo;
				types.add(tm);
				addedMemberCount++;
				
				if (addedMemberCount >= 2)
					break;
			}
		}



		// Both sentinels must stay last because the adapter picks the add and delete buttons by
		// position from the end, not by sessionId.
		item = new ContactItem();
		item.userInfo.nickname = "plus";
		item.userInfo.sessionId = -2;
		types.add(item);
		
		item = new ContactItem();
		item.userInfo.nickname = "plus";
		item.userInfo.sessionId = -1;
		types.add(item);
		
			memberAdapter = new MemberGridAdapter(ChatRoomSettingActivity.this, types);
			gridMembers.setAdapter(memberAdapter);
			 // A touch on the grid while selectMode is set only clears it and redraws, and the
			 // touch is consumed. Otherwise the touch passes through to the grid.
			 gridMembers.setOnTouchListener(new View.OnTouchListener() {
			 	@Override
				 public boolean onTouch(View v, MotionEvent event) {
		            switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                if (memberAdapter.selectMode) {
		                    memberAdapter.selectMode = false;
		                    memberAdapter.notifyDataSetChanged();
		                    return true;
		                }
		            }
		            return false;
			    }
			 });

		
	}
	
	/**
	 * Results are handled, and super is called, only for RESULT_OK. The returned text goes to the
	 * server through TeamManageThread; the view and database change later, when the reply reaches
	 * the handler.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 修改名字结果：
			case REQUEST_MODIFY_NAME:
				if (data != null) {
					// If data is null, the previous newGroupName, initially null, is sent instead.
					newGroupName = data.getExtras().getString("result");
				}
				ServerRequests.TeamManageThread t1 = new ServerRequests.TeamManageThread(handler, userToken,
						String.valueOf(withItem.team.config.id), "modname", newGroupName);
				t1.start();
				break;
			//修改群介绍	
			case REQUEST_MODIFY_INTRO:
				if (data != null) {
					newIntro = data.getExtras().getString("result");
				}
				ServerRequests.TeamManageThread t2 = new ServerRequests.TeamManageThread(handler, userToken,
						String.valueOf(withItem.team.config.id), "modintro", newIntro);
				t2.start();

				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	

	/**
	 * Dispatches clicks from the views wired in setListeners. Rows hidden for non-admins cannot be
	 * tapped, and the intro view is disabled for them in refreshTeamInfo.
	 */
	@Override
	public void onClick(View v) {
		final Intent intent;

		switch (v.getId()) {
		case R.id.iv_group_avatar:
			// Non-admins get ProfileAvatarPrevActivity. The admin opens AvatarPreviewActivity, and
			// only for a chat of team type.
			if(AppConfig.currentUser.sessionId!=withItem.team.config.adminId){
				intent = new Intent(context, ProfileAvatarPrevActivity.class);
				if (withItem.type==ChatType.TEAM.getValue()) {
					intent.putExtra("profileavatar", withItem);
				}
				startActivity(intent);
			}else{
				if (withItem.type==ChatType.TEAM.getValue()) {
					intent = new Intent(context, AvatarPreviewActivity.class);
					intent.putExtra("withitem",withItem);
					startActivity(intent);
				}
			}
			
			break;
		// Opens the same editor as the name row, but with groupChangeType 6 instead of 5 and
		// savedIntro as its text. The result returns under REQUEST_MODIFY_INTRO.
		case R.id.tv_group_present:
			intent = new Intent(this, ChangeTeamNameActivity.class);

			intent.putExtra("groupChangeType", 6);
			intent.putExtra("outputgroupname", savedIntro);
			startActivityForResult(intent, REQUEST_MODIFY_INTRO);
			
			break;

		case R.id.re_change_groupname:
			// 点击名字到修改名字页面
			intent = new Intent(this, ChangeTeamNameActivity.class);

			intent.putExtra("groupChangeType", 5);
			intent.putExtra("outputgroupname", withItem.team.config.name);
			startActivityForResult(intent, REQUEST_MODIFY_NAME);
			break;
		// The arrow opens the full member list, since the grid shows at most three members.
		case R.id.iv_arrow:
			startActivity(new Intent(this, TeamMemberListActivity.class).putExtra("teamId", String.valueOf(withItem.team.config.id)));
			break;
			/**
			 * 添加二维码窗口
			 */
		case R.id.re_qr_code:
			// Both the target type code and the team id are passed as strings.
			intent=new Intent(this,TeamQRCodeCreateActivity.class);
			intent.putExtra("qrteamact",""+ TargetType.TEAM.getCode());
			intent.putExtra("qrteamid",""+withItem.team.config.id);
			startActivity(intent);
			break;
		case R.id.re_select_new_groupleader:
			intent = new Intent(this, SelectNewTeamleaderActivity.class).putExtra("teamId",
					String.valueOf(withItem.team.config.id));
			startActivity(intent);
			break;
		case R.id.re_disband_group:
			// 只有群主拥有解散群权限
			showDissolveDialog();
			break;
			
		case R.id.re_dialog_report:
			showReportDialog();
			break;

		case R.id.btn_exit_grp:
			// A non-admin quits directly after confirming. The admin is sent to ExitsTeamActivity
			// with the team id and admin id instead.
			if (AppConfig.currentUser.sessionId != withItem.team.config.adminId) {
				showQuitDialog();
			} else {
				intent = new Intent(this, ExitsTeamActivity.class).putExtra("teamId", String.valueOf(withItem.team.config.id))
						.putExtra("adminid", String.valueOf(withItem.team.config.adminId));
				startActivity(intent);

			}

			break;
		default:
			break;
		}

	}

	/**
	 * Encodes a flag for the server as "1" for true and "0" for false. A null Boolean throws
	 * NullPointerException when unboxed.
	 */
	public String boolToString(Boolean input) {
		if (input)
			return "1";
		else
			return "0";
	}

	/**
	 * 群退出时显示的dialog设计
	 * 
	 * 
	 */
	@SuppressWarnings("unused")
	public void showQuitDialog() {
		// The dialog is shown before its window content is replaced, so the custom confirm layout
		// is not overwritten when the dialog builds its default views.
		final AlertDialog dialog = new AlertDialog.Builder(ChatRoomSettingActivity.this).create();
		dialog.show();
		Window window = dialog.getWindow();

		window.setContentView(R.layout.dialog_confirm);
				Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		TextView tv_title = (TextView) window.findViewById(R.id.title);	
		tv_title.setText("您将退出(" + withItem.team.config.name + "),您的退群通知仅管理员可见");		
		btn_ok.setOnClickListener(new OnClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {

				dialog.cancel();
				// Asks the server to remove the current user from the team; local data is removed
				// only after the reply reaches the handler.
				new ServerRequests.TeamManageThread(handler, userToken, String.valueOf(withItem.team.config.id),
						"removeuser", "" + AppConfig.currentUser.sessionId).start();

			}

		});

		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.cancel();
			}
		});

	}

	/**
	 * 群解散时的dialog设计
	 * 
	 * 
	 */
	public void showDissolveDialog() {
		// Uses the same confirm layout and the same show-first order as showQuitDialog.
		final AlertDialog dialog = new AlertDialog.Builder(ChatRoomSettingActivity.this).create();
		dialog.show();
		Window window = dialog.getWindow();

		window.setContentView(R.layout.dialog_confirm);
		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		TextView tv_title = (TextView) window.findViewById(R.id.title);
		tv_title.setText("解散后您将失去和群友的联系，多群主需其他群主同意，确认要解散吗？");
		btn_ok.setOnClickListener(new OnClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {

				dialog.cancel();
				// The HUD stays up until the handler completes the dissolve and dismisses it.
				progressHud.show();
				// 先发送一条群解散消息
				dissolveTeam();

			}

		});


		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.cancel();
			}
		});

	}
	/**
	 * Step one of dissolving: stores a local notice, remembers its id in dissolveMsgId, and sends
	 * a copy with the sender's nickname. The server dissolve is requested only once
	 * TeamEventReceiver sees a send result whose flag equals that id. If saveTeamMessage returns 0
	 * or less, nothing is sent and no later step runs.
	 */
	private void dissolveTeam(){
		//创建一条数据库的群解散消息
		ExtendedMessage dissovledMsg= new ExtendedMessage();
		dissovledMsg.teamId=TimeUtils.getCurrentTimestamp();
		dissovledMsg.content="您将群组解散了";
		dissovledMsg.fromUid=withItem.team.config.id;
		dissovledMsg.toUid=AppConfig.currentUser.sessionId;
		dissovledMsg.status=TeamNotifyType.TEAM_DISSOLVED.getValue();
		dissovledMsg.timestamp=1;
		dissovledMsg.read=false;
		dissovledMsg.msgSeq=MessageType.INNER_CHAT_MSG.getValue();
		dissovledMsg.deleted=true;
		
		int flag=messageDao.saveTeamMessage(dissovledMsg);
		if(flag>0){
			dissovledMsg.flag=flag;
			dissolveMsgId=flag;
			// A copy is sent so the stored record keeps its own text while other members receive
			// the nickname version.
			dissovledMsg=dissovledMsg.copy();
			dissovledMsg.content=AppConfig.currentUser.nickname+"将群组解散了";
			TeamChatManager.getInstance(context).sendTeamMessage(dissovledMsg);
		}
	}

	/**
	 * 解析群成员
	 */
	public static List<UserInfoPacket> parseMemberList(String pro_data) {
		// Returns null for null, empty or blank input and for any parse or number error. Valid XML
		// with no user elements gives an empty list.
		List<UserInfoPacket> userList = null;
		try {
			if (null != pro_data && !pro_data.trim().equals("")) {
				ByteArrayInputStream swapStream = new ByteArrayInputStream(pro_data.getBytes());

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(swapStream);

				Element rootElement = document.getDocumentElement();
				// Matches user elements at any depth below the root, in document order.
				NodeList nodeList = rootElement.getElementsByTagName("user");
				userList = new ArrayList<UserInfoPacket>();
				for (int i = 0; i < nodeList.getLength(); i++) {
					UserInfoPacket packet = new UserInfoPacket();
					Element node = (Element) nodeList.item(i);
					// A missing or non-numeric id makes Integer.valueOf throw, which discards the
					// whole list, not just this entry. For example, <u><user id="7" account="a"
					// status="x" usertype="0"/></u> yields one packet with sessionId 7, length 1
					// and checksum 0.
					packet.sessionId = Integer.valueOf(node.getAttribute("id"));
					packet.account = node.getAttribute("account");
					packet.nickname = node.getAttribute("realname");
					packet.token = node.getAttribute("icon");
					packet.signature = node.getAttribute("sign");
					if (!TextUtils.isEmpty(node.getAttribute("status"))) {
						packet.length = 1;// 群管理员
					} else {
						packet.length = 0;//普通群成员
					}
					// usertype must be numeric too; an absent attribute reads as an empty string
					// and fails the whole parse.
					packet.checksum = Integer.valueOf(node.getAttribute("usertype"));

					userList.add(packet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			userList = null;
		}
		return userList;
	}

	/**
	 * Feeds the member grid from the list built by refreshMemberGrid. The last two positions are
	 * buttons, and every other position shows one member's avatar.
	 */
	public class MemberGridAdapter extends BaseAdapter {

		Context context;
		List<ContactItem> members;
	
		/**
		 * Holds the image view of whichever row was bound last; getView reassigns it on every
		 * call.
		 */
		public ImageView ivAvatar;
		/**
		 * Cleared by the grid's touch listener in refreshMemberGrid.
		 */
		public boolean selectMode;

		private MemberGridAdapter(Context context, List<ContactItem> members) {

			this.members = members;
			this.context = context;
			selectMode = false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are reused, so each branch below sets the image again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.social_chatsetting_gridview_item, null);
			}

			ivAvatar=(ImageView) convertView.findViewById(R.id.iv_avatar);
			
			// The button is chosen by position from the end, which matches the two sentinels that
			// refreshMemberGrid appends last.
			if (position == getCount() - 1) {
				ivAvatar.setImageResource(R.drawable.icon_btn_deleteperson);
				ivAvatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						startActivity(new Intent(ChatRoomSettingActivity.this, DeleteTeamMemberActivity.class).putExtra(
								"teamId", String.valueOf(withItem.team.config.id)));

					}
				});

			}

			else if (position == getCount() - 2) {
				ivAvatar.setImageResource(R.drawable.jy_drltsz_btn_addperson);
				ivAvatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						startActivity(new Intent(ChatRoomSettingActivity.this, CreatChatRoomActivity.class).putExtra(
								"teamId", String.valueOf(withItem.team.config.id)));
					}
				});

			} else {

				// Avatar bytes already in the item, which refreshMemberGrid sets only for the
				// current user's own admin icon, are used first. Otherwise the cached contact
				// avatar is looked up by account and token and rounded, with
				// MainActivity.DEFAULT_AVATAR as the fallback.
				if (members.get(position).avatar != null) {
					Bitmap icon = BitmapUtil.decodeBytes(members.get(position).avatar);
					ivAvatar.setImageBitmap(icon);
				}else{
					ContactItem item = members.get(position);
					if(item!=null){
						UserInfoPacket user = item.userInfo;
						if (user!=null) {
							Bitmap iconBitmap = RoundBitmapUtils.roundCornersCompact(
									BitmapUtil.decodeBytes(chatDao.readCachedContactAvatar(user.account, user.token)));
							if (iconBitmap!=null) {
								ivAvatar.setImageBitmap(iconBitmap);
							}else{
								ivAvatar.setImageBitmap(MainActivity.DEFAULT_AVATAR);
							}
						}
					}

					// Only rows without stored avatar bytes get this listener, which opens the
					// full member list.
					ivAvatar.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							startActivity(new Intent(ChatRoomSettingActivity.this, TeamMemberListActivity.class)
									.putExtra("teamId", String.valueOf(withItem.team.config.id)));
						}
					});
				
				}

			}
			
			return convertView;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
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


	}
	
	/**
	 * Bottom sheet for reporting; each of its four buttons just closes it.
	 */
	private void showReportDialog(){
		LayoutInflater layoutinflater=getLayoutInflater();
		View v = layoutinflater.inflate(R.layout.dialog_report_choose, null);
		reportDialog = new Dialog(ChatRoomSettingActivity.this, R.style.transparentFrameWindowStyle);
		reportDialog.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = reportDialog.getWindow();

		final Button btnRubbish=(Button) window.findViewById(R.id.btn_report_rubbish);
		final Button btnCancel=(Button) window.findViewById(R.id.btn_report_cancel);
		final Button btnBadMessage=(Button) window.findViewById(R.id.btn_report_badmssage);
		final Button btnCheat=(Button) window.findViewById(R.id.btn_report_cheat);
		
		btnRubbish.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				reportDialog.cancel();	
			}
		});		
		
		btnBadMessage.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				reportDialog.cancel();	
			}
		});	
		
		btnCheat.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				reportDialog.cancel();	
			}
		});	
		
		btnCancel.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				reportDialog.cancel();	
			}
		});	
		
		window.setWindowAnimations(R.style.report_choose_animstyle);
		android.view.WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = getWindowManager().getDefaultDisplay().getHeight();
		wl.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		wl.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		reportDialog.onWindowAttributesChanged(wl);
		// Touching outside the sheet closes it as well.
		reportDialog.setCanceledOnTouchOutside(true);
		reportDialog.show();		
	}

	/**
	 * Handles the actions registered in registerReceivers. Each branch acts only when its extras
	 * have the expected type or value.
	 */
	public class TeamEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obvovik.tt.DELETE_TEAMMEMBER_SEND_SETTING".equals(action)) {
				// Only the "updateteammember" message starts a fresh member fetch.
				if(intent.getStringExtra("message").equals("updateteammember")){
					// 重新获取群成员
					new ServerRequests.FetchTeamUsersThread(handler, userToken, "" + withItem.team.config.id).start();
				}
			} else if ("com.obvovik.tt.COMMON_OBJECT_ACTION".equals(action)) {
				Serializable objection = intent.getSerializableExtra("object");
				if(objection instanceof TeamInfo){
					TeamInfo packet = (TeamInfo) objection;
					// A change is applied only for a nonzero adminId that differs from the local
					// one and belongs to this team. The admin-only rows are then hidden and the
					// grid is rebuilt so the new admin comes first.
					if (packet.adminId != 0 && withItem.team.config.adminId != packet.adminId) {
						if (withItem.team.config.id == packet.id) {
							withItem.team.config.adminId = packet.adminId;
							
							reChangeName.setVisibility(View.GONE);
							reVerify.setVisibility(View.GONE);
							reNewLeader.setVisibility(View.GONE);
							reDisband.setVisibility(View.GONE);
							tvGroupIntro.setEnabled(false);
							tvGroupIntro.setText("");
							refreshMemberGrid();
						}
					}
				}
			}else if("com.obvovik.TEAM_AVATAR_UPDATE".equals(action)){
				// Any ExtendedConfigState carrying image data replaces withItem.team here without
				// comparing team ids; the TEAM_DATA_READY branch below does compare them.
				Serializable objection = intent.getSerializableExtra("object");
				if(objection instanceof ExtendedConfigState){
					ExtendedConfigState configState=(ExtendedConfigState) objection;
					if(configState.data!=null){
						withItem.team=configState;
						ivGroupAvatar.setImageBitmap(BitmapUtil.decodeBytes(configState.data));
					}
				}
			}else if("com.obvovik.tt.FRIEND_DATA_READY".equals(action)){
				refreshMemberGrid();
			}else if("com.obvovik.tt.TEAM_DATA_READY".equals(action)){
				Serializable objection = intent.getSerializableExtra("object");
				if(objection instanceof ExtendedConfigState){
					ExtendedConfigState configState=(ExtendedConfigState) objection;
					if((configState.config.id==withItem.team.config.id)&&(configState.data!=null)){
						withItem.team=configState;
						ivGroupAvatar.setImageBitmap(BitmapUtil.decodeBytes(configState.data));
					}
				}
			}else if("com.obvovik.tt.TEAM_DISSOLVED_NOTICE_FINISH".equals(action)){
				// Finishes only for the "dissolvedteam" message, which is the one the handler
				// sends after a dissolve.
				String message=intent.getStringExtra("message");
				if(!TextUtils.isEmpty(message)){
					if(message.equals("dissolvedteam")){
						finish();
					}
				}
			}else if("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION".equals(action)){
				// Step two of dissolving: a send result for this team whose positive flag equals
				// dissolveMsgId starts the server dissolve request. dissolveMsgId starts at 0, and
				// because the flag must be positive, no result matches before dissolveTeam has
				// stored a notice.
				Serializable serializable=intent.getSerializableExtra("object");
				if(serializable instanceof ExtendedMessage){
					ExtendedMessage message=(ExtendedMessage) serializable;
					if(withItem.team.config.id==message.fromUid){
						if(message.flag>0){
							int msgId=dissolveMsgId;
							if(msgId==message.flag){
								ServerRequests.TeamManageThread rt = new ServerRequests.TeamManageThread(handler, userToken,
										String.valueOf(message.fromUid), "dissolved", "666");
								rt.start();
							}
						}
					}
				}
			}
		}

	}
	

}
