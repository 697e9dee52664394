/*
 * Shows the details of a group red packet: the sender header, a summary line, the current user's
 * share, and a list of who received how much. onCreate registers an avatar-download broadcast
 * receiver and reads the message, the sender's contact and the team id from the intent. It then
 * starts a download of the packet details, and the reply arrives on handler as what 200. That
 * reply replaces items, and loadMemberInfos resolves names and avatars from local storage,
 * starting a member fetch for each unknown numeric account. Fetch replies arrive as what 20 and
 * are saved locally before the header or the names are refreshed. Avatar broadcasts update either
 * the sender header or a single row, and refreshList re-sorts items and rebinds a fresh adapter to
 * show changes.
 */
package com.obvovik.tt.View;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.R;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.ServerRequests;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.SendType;
import com.obvovik.tt.model.SortableEntry;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.StatusBarHelper;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.ActivityHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 群：金额详情
 */
public class TeamRedPacketDetailsActivity extends BaseActivity {

	private ListView listView;
	private ImageView userIcon;//用户的icon
	private TextView userNameText;//谁的红包
	private ImageView backButton; // 返回
	private TextView numText;//
	private TextView packetNameText;// 红包标题
	private TextView flagText;
	private LinearLayout topLayout;// 最上面
	private LinearLayout bottomLayout; // 底部
	private RedPacketListAdapter adapter;
	private TextView remainNumText; //已领取

	private ContactItem chatItem;
	private ChatMessage redPacketInfo;
	private Context context;
	private String totalMoney;
	private String packetTitle;
	/**
	 * Set true only when the reply's type equals the luck send type, and passed to each new
	 * adapter.
	 */
	private boolean luckMode = false;
	/**
	 * True when the intent's sender has an empty account, which adds the sender's sessionId to the
	 * member fetches.
	 */
	private boolean needLoadSender = false;
	/**
	 * Replaced wholesale by the reply's records, then sorted in place by each refreshList call.
	 */
	private List<SortableEntry> items = new ArrayList<SortableEntry>();
	private View headerView;
	private FriendStore chatDao;
	private MessageStore userInfoManager;
	/**
	 * Sent with every member fetch, together with the team id.
	 */
	private String sessionKey;
	private int teamId;
	private RelativeLayout listLayout;
	private TextView totalMoneyText;
	private int totalCount;
	/**
	 * Seconds value parsed from the last record's numberText when every packet has been taken.
	 */
	private int lastTime;
	private int receivedCount;
	private String remainMoney; //剩余的钱
	private int sendType;
	private View footerView;
	private TeamIconReceiver teamIconReceiver;

	/** 监听群头像的信息，来刷新 */
	public class TeamIconReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvovik.TEAM_USER_ICON_DOWN_OK".equals(action)) {
				int userId = intent.getIntExtra("message", 0);
				if (userId > 0) {
					// The sender is matched by sessionId and handled through the header; any other
					// positive id is looked up as a list row.
					if (userId == chatItem.userInfo.sessionId) {
						updateSenderHeader();
					} else {
						updateMember(userId);
					}
				}

			}

		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpacket_details_team);
		// 注册监听群头像信息的广播
		registerIconReceiver();
		context = this;
		chatDao = FriendStore.getInstance(context);
		userInfoManager = MessageStore.getInstance(context);
		// Read once here for the member fetches started later from loadMemberInfos.
		sessionKey = ChatConnection.getInstance(context).getUser()
				.subject;
		// The download starts before the views are found, but handler was created on the main
		// thread, so its reply is handled only after onCreate returns and the views exist.
		loadIntent();  //加载传递进来的参数
		findHeaderViews();
		// The header is added before refreshList first sets an adapter, which older ListView
		// versions require.
		listView.addHeaderView(headerView);
		refreshList();
		//状态栏颜色设置
		setupStatusBar();

		// This is only the initial header from the intent; showPacketInfo rewrites it through
		// updateSenderHeader once the details arrive.
		if (chatItem!= null) {
			if(chatItem.avatar != null){
				Bitmap localBitmap = BitmapUtil.decodeBytes(chatItem.avatar);
				userIcon.setImageBitmap(localBitmap);
			}
			userNameText.setText(chatItem.userInfo.nickname +"的红包");


			if (redPacketInfo != null) {
				packetNameText.setText(redPacketInfo.content);
			}
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void loadIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			redPacketInfo = (ChatMessage) intent
					.getSerializableExtra("info");
			chatItem = (ContactItem) intent
					.getSerializableExtra("friendlistitem");
			teamId = intent.getIntExtra("teamid", 0);
		}

		if(TextUtils.isEmpty(chatItem.userInfo.account)){
			needLoadSender = true;
		}

		// The downloaded details come back to handler as what 200.
		new ServerRequests.DownloadRedPacketThread(
				handler, redPacketInfo.sender.dealId)
				.start();

	}

	/** 设置状态栏颜色 */
	private void setupStatusBar(){
		// The translucent status flag exists only from KitKat on; the tint helper is applied on
		// every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
		}

		StatusBarHelper tintManager = new StatusBarHelper(
				this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.redpacket_systemBar_color);
	}


	/**
	 * 4.4以上版本有效
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * 更新某个群成员的头像
	 */
	private void updateMember(int userId) {

		// Rows are matched by account, and only the first matching row gets the new avatar bytes.
		UserInfoPacket user = chatDao
				.findLocalProfile(userId);
		for (int index = 0; index < items.size(); index++) {
			if (items.get(index).name.equals(user.account)) {
				items.get(index).data = ChatTeamActivity
						.loadAvatarBytes(user);
				break;
			}
		}

		refreshList();
	}

	/**
	 * 更新群成员的昵称
	 */
	private void updateMemberNames() {

		// The current user's row is skipped. For other rows, the nickname is refreshed from local
		// contacts, and an icon download is requested when the contact has a token.
		for (int index = 0; index < items.size(); index++) {
			if (!items.get(index).name.equals(AppConfig.currentUser.account)) {
				ContactItem contact = chatDao
						.findContactDetail(items.get(index).name);
				if (contact != null) {
					items.get(index).tag = contact.userInfo.nickname;
					if (!TextUtils.isEmpty(contact.userInfo.token)) {
						userInfoManager
								.downloadTeamIconIfMissing(contact.userInfo.sessionId);
					}
				}

			}
		}
		refreshList();

	}

	/**
	 * 加载群成员信息
	 */
	private void loadMemberInfos() {
		// Collects user ids for which no local contact exists, so each can be fetched from the
		// server.
		List<Integer> missedMembers = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).name != null) {
				// 如果是自己
				if (items.get(i).name.equals(AppConfig.currentUser.account)) {

					//取出自己的头像
					String aatarPath = StoragePaths.getCacheFilePath(
							StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
					// The user's own avatar is read from the cache file and re-encoded as PNG
					// bytes for the row.
					Bitmap bitmap = BitmapFactory.decodeFile(aatarPath);
					items.get(i).data = BitmapUtil.toPngBytes(bitmap);

					items.get(i).tag = AppConfig.currentUser.nickname;
				} else {
					ContactItem contact = chatDao
							.findContactDetail(items.get(i).name);
					if (contact != null) {
						items.get(i).tag = contact.userInfo.nickname;
						items.get(i).data = ChatTeamActivity
								.loadAvatarBytes(contact.userInfo);
					} else {
						// An unknown member shows the account as its name; an all-digit account is
						// taken as the user id whose profile is fetched.
						items.get(i).tag = items.get(i).name;
						if (TextUtils.isDigitsOnly(items.get(i).name)) {
							missedMembers.add(Integer.parseInt(items.get(i).name));
						}
					}
				}
			}

		}

		// A sender with no account is fetched as well, so the header can be filled in.
		if (needLoadSender) {
			missedMembers.add(chatItem.userInfo.sessionId);
		}

		// Starts one thread per collected id; each reply reaches handler as what 20.
		for (int index = 0; index < missedMembers.size(); index++) {
			new ServerRequests.FetchTeamMemberThread(
					handler, String.valueOf(missedMembers.get(index)),
					sessionKey, String.valueOf(teamId)).start();
		}

	}

	/**
	 * 动态设置listview的高度
	 *
	 */
	private void showPacketInfo() {
		//列表的高度= 380 + 50*领取的个数

		float height = 380.0F * ttapplication.density * ttapplication.scale
				+ 50.0F * ttapplication.density * ttapplication.scale * items.size();
		// Estimates the list height as 380 plus 50 per record, scaled by density and scale. For
		// example, density 2, scale 1 and 10 records give 760 + 1000 = 1760 px; on a 1920 px
		// screen the bottom layout is shown, and otherwise the footer is appended to the list.
		if(height < ttapplication.screenHeight){
			bottomLayout.setVisibility(View.VISIBLE);
		}else{
			listView.addFooterView(footerView);
		}


		updateSenderHeader();

		packetNameText.setText(packetTitle);

		//如果是自己发的红包
		if(redPacketInfo.ownerId == AppConfig.currentUser.sessionId){
			//判断红包是不是抢完
			if(totalCount == receivedCount){
				// 抢完的情况
				//获取最后领取的时间
				lastTime = Integer.valueOf(items.get(items.size() - 1).numberText);
				// Elapsed seconds between redPacketInfo.receiverId and the last record's time.
				int luckyUsedSeconds = lastTime - redPacketInfo.receiverId;
				int luckyUsedMinutes= luckyUsedSeconds/60;
				// For example, 45 s gives 0 minutes and shows 45秒. 150 s gives 2 minutes, which is
				// shown as 3分 because one is added.
				if(luckyUsedMinutes/60 ==0){
					int MIlLuckyMinutes = luckyUsedMinutes+1;
					if(luckyUsedMinutes == 0 ){
						int MIlluckyseconds = lastTime-redPacketInfo.receiverId;
						totalMoneyText.setText(totalCount + "个红包共" +
								totalMoney + "元，" + Math.abs(MIlluckyseconds) +"秒被抢光");
					}else{
						totalMoneyText.setText(totalCount + "个红包共" +
								totalMoney + "元，" + Math.abs(MIlLuckyMinutes) +"分被抢光");
					}
				}else if(luckyUsedMinutes/60 >0){
					// For example, 4000 s gives 66 minutes, so this shows 1小时7分: 66/60 hours, and
					// 66%60 plus one minutes.
					int MIlluckyhours = luckyUsedMinutes/60;
					int MIlLuckyMinutes  = luckyUsedMinutes%60+1;
					totalMoneyText.setText(totalCount + "个红包共" +
							totalMoney + "元，" + MIlluckyhours +"小时"+ Math.abs(MIlLuckyMinutes) +"分被抢光");
				}

			}else{
				// The comma-to-dot swap undoes formatMoney's locale decimal comma so parseFloat
				// accepts it. For example, 12,50 minus 3,00 gives 9.5, which is shown as 9.50.
				float hasReceived = Float.parseFloat(totalMoney.replace(',', '.')) - Float.parseFloat((remainMoney.replace(',', '.')));
				remainNumText.setText("已领" + receivedCount + "/" + totalCount+"个，");
				totalMoneyText.setText("共" + formatMoney(hasReceived)+ "/" + totalMoney + "元");
			}
		}else{
			//判断红包是不是抢完
			if(totalCount == receivedCount){
				// 抢完的情况
				//获取最后领取的时间
				 lastTime = Integer.valueOf(items.get(items.size() - 1).numberText);
				// Same timing calculation as the sender's branch above, for a packet someone else
				// sent.
				int luckyUsedSeconds = lastTime - redPacketInfo.receiverId;
				int luckyUsedMinutes= luckyUsedSeconds/60;
				if(luckyUsedMinutes/60 ==0){
					int MIlLuckyMinutes = luckyUsedMinutes+1;
					if(luckyUsedMinutes == 0 ){
						int MIlluckyseconds = lastTime-redPacketInfo.receiverId;
						totalMoneyText.setText(totalCount + "个红包共" +
								totalMoney + "元，" + Math.abs(MIlluckyseconds) +"秒被抢光");
					}else{
						totalMoneyText.setText(totalCount + "个红包共" +
								totalMoney + "元，" + Math.abs(MIlLuckyMinutes) +"分被抢光");
					}
				}else if(luckyUsedMinutes/60 >0){
					int MIlluckyhours = luckyUsedMinutes/60;
					int MIlLuckyMinutes  = luckyUsedMinutes%60+1;
					totalMoneyText.setText(totalCount + "个红包共" +
							totalMoney + "元，" + MIlluckyhours +"小时"+ Math.abs(MIlLuckyMinutes) +"分被抢光");
				}

			}else{
				// A packet that still has shares left shows only the claim count to non-senders;
				// the total line is cleared.
				remainNumText.setText("领取"+ receivedCount+"/" +totalCount+"个");
				totalMoneyText.setText("");
			}
		}


		String moneysender = "";
		boolean isSetSender = false;
		// Finds the current user's record; its score, formatted, is the amount they received.
		for (int index = 0; index < items.size(); index++) {
			if (items.get(index).name.equals(AppConfig.currentUser.account)) {
				moneysender = formatMoney(items.get(index).score);
				isSetSender = true;
				break;
			}
		}
		if (isSetSender) {
				numText.setText("\u00A5 " + moneysender);
				flagText.setText("已存入零钱,可直接提现");

		} else {
			// Without a record for the current user, the amount line shows a smaller black notice
			// and the deposit note is hidden.
			numText.setText("红包已领完");
			numText.setTextSize(12 * ttapplication.textScale);
			numText.setTextColor(Color.parseColor("#000000"));
			flagText.setVisibility(View.INVISIBLE);
		}

		refreshList();

	}

	/**
	 * 更新红包发送者的头像
	 */
	private void updateSenderHeader() {
		// Stored avatar bytes are used first. Otherwise the default is shown, then replaced by the
		// cached 64 variant derived from the token's file name, as in the QR screen.
		if (chatItem.avatar != null) {
			Bitmap localBitmap = BitmapUtil.decodeBytes(chatItem.avatar);
			userIcon.setImageBitmap(localBitmap);
		} else {
			userIcon.setImageBitmap(MainActivity.DEFAULT_AVATAR);

			UserInfoPacket user = chatItem.userInfo;
			if (user != null) {
				String uiconpath = user.token;
				String account = user.account;
				if (!TextUtils.isEmpty(uiconpath)) {
					int indexEnd = uiconpath.lastIndexOf("/");
					String avatarfilename = uiconpath.substring(indexEnd + 1,
							uiconpath.length());
					int smallPosition = avatarfilename.lastIndexOf(".");
					if (smallPosition > 0) {

						String smallfilename = avatarfilename.substring(0,
								smallPosition) + "64";
						String aatarPath = StoragePaths.getAvatarPath(
								account, smallfilename);
						if (new File(aatarPath).exists()) {
							Bitmap localBitmap = BitmapFactory
									.decodeFile(aatarPath);
							userIcon.setImageBitmap(localBitmap);
						} else {
							userIcon.setImageBitmap(MainActivity.DEFAULT_AVATAR);
						}
					}
				}
			}
		}

		// sendType is taken from the downloaded details; any value other than the luck type is
		// labelled as evenly split.
		if (sendType == SendType.SEND_TYP_LUCK.getValue()) {
			userNameText.setText(chatItem.userInfo.nickname+"的红包 (拼手气)");
		} else {
			userNameText.setText(chatItem.userInfo.nickname+"的红包 (平均分)");
		}

	}

	/**
	 * 红包列表按照一定顺序展示
	 */
	private void refreshList() {
		// Each call builds a new adapter over the sorted list rather than notifying the existing
		// one.
		Collections.sort(items);
		adapter = new RedPacketListAdapter(this, items, luckMode);
		listView.setAdapter(adapter);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			switch (message.what) {
				// parseRedPacket returning null leaves the screen unchanged. loadMemberInfos runs
				// before the counts are stored, and showPacketInfo runs only when there is at
				// least one record.
				case 200:
					UserRedPacketDetailsActivity.RedPacketInfo info = UserRedPacketDetailsActivity
							.parseRedPacket(message.obj
									.toString());
					if (info == null)
						break;
					totalMoney = formatMoney(info.amount);
					packetTitle = info.title;
					items = info.records;
					loadMemberInfos();
					totalCount = info.count;
					receivedCount = info.receivedCount;
					remainMoney = formatMoney(info.remainAmount);
					sendType = info.type;
					if(info.type == SendType.SEND_TYP_LUCK.getValue()){
						luckMode = true;
					}
					if (items != null && items.size() != 0) {
						showPacketInfo();
					}


					break;
				// The fetched user is inserted or updated as a friend and added to the team if not
				// yet a member. The sender then refreshes the header and may trigger an icon
				// download, while anyone else triggers a nickname pass over the list.
				case 20:
					if (message.obj instanceof UserInfoPacket) {

						UserInfoPacket user = (UserInfoPacket) message.obj;
						if (user != null) {
							int existid = chatDao.findUidByNameOrId(user.account,
									user.sessionId);
							if (existid <= 0) {
								chatDao.saveFriend(user);
							} else {
								chatDao.updateFriend(user);
							}

							if (TeamDao.getInstance(context).getTeamUserId(
									teamId, user.sessionId) <= 0) {
								TeamDao.getInstance(context).addTeamUser(
										teamId, user.sessionId);
							}

							if (user.sessionId == chatItem.userInfo.sessionId) {
								chatItem.userInfo = user;
								updateSenderHeader();
								if (!TextUtils.isEmpty(chatItem.userInfo.token)) {
									userInfoManager
											.downloadTeamIconIfMissing(chatItem.userInfo.sessionId);
								}
							} else {
								updateMemberNames();
							}

						}

					}
					break;
				default:
					break;
			}

		}
	};


	@Override
	protected void onDestroy() {
		// Matches the registration made at the start of onCreate.
		unregisterReceiver(teamIconReceiver);
		super.onDestroy();
	}

	/**
	 * 获取各控件的引用
	 */
	private void findHeaderViews(){
		backButton = (ImageView) findViewById(R.id.image_back);
		bottomLayout = (LinearLayout) findViewById(R.id.ll_below);
		listLayout = (RelativeLayout) findViewById(R.id.rl_list_team);
		listView = (ListView) findViewById(R.id.listview_team_rp);

		headerView = View.inflate(TeamRedPacketDetailsActivity.this, R.layout.team_redpacket_headview, null);
		footerView = View.inflate(TeamRedPacketDetailsActivity.this, R.layout.team_redpacket_footerview, null);

		//以下是headerView里的控件
		userIcon = (ImageView) headerView.findViewById(R.id.image_redpacket_user);
		userNameText = (TextView) headerView.findViewById(R.id.tv_name_user);
		packetNameText = (TextView) headerView.findViewById(R.id.tv_name_rp);
		numText = (TextView) headerView.findViewById(R.id.tv_num_rp);
		flagText = (TextView) headerView.findViewById(R.id.tv_flag_rp);
		topLayout = (LinearLayout) headerView.findViewById(R.id.ll_above);
		remainNumText = (TextView) headerView.findViewById(R.id.tv_team_rp_remain_num);
		totalMoneyText = (TextView) headerView.findViewById(R.id.tv_team_rp_allmoney);

	}

	/**
	 *注册群头像信息改变的广播
	 */
	private void registerIconReceiver() {
		// This action string must match the one TeamIconReceiver.onReceive checks.
		teamIconReceiver = new TeamIconReceiver();
		IntentFilter memberFilter = new IntentFilter();
		memberFilter.addAction("com.obvovik.TEAM_USER_ICON_DOWN_OK");
		ActivityHelper.registerAppReceiver(this, teamIconReceiver, memberFilter);
	}

	/**
	 * Rounds to two decimals using the default locale's separator; for example 3.456 gives 3.46.
	 */
	public static String formatMoney(float money) {
		DecimalFormat df = new DecimalFormat("0.00");

		return df.format(money);
	}

}
