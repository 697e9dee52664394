/*
 * Runs the app's main screen: a five-page pager of messages, contacts, a work web page, a shop web
 * page and the profile page, kept in step with a row of tab radio buttons. It also runs the
 * startup flow, which checks for an app update, restores the last saved login, and then either
 * logs in or sends the user to LoginActivity. Fragments register themselves in onAttachFragment as
 * ResultCallback references, and one broadcast receiver fans app-wide actions out to them as
 * strings, ints or data objects through onResult. Lifecycle callbacks write a foreground flag
 * file, manage the launcher badge, and null AppConfig.settings so that a later onResume reloads
 * it.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.obvovik.face.qq.QqFaceManager;
import com.obvovik.jsapi.packet.Packet;
import com.obvovik.jsapi.core.CallRequest;
import com.obvovik.jsapi.core.CallbackManager;
import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.jsapi.core.Urls;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ChatItemData;
import com.obvovik.tt.Base.ConfigState;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.Base.ItemData;
import com.obvovik.tt.Base.HomeKeyWatcher;
import com.obvovik.tt.Base.NoScrollViewPager;
import com.obvovik.tt.Base.ResultCallback;
import com.obvovik.tt.R;
import com.obvovik.tt.Services.AlarmReceiver;
import com.obvovik.tt.Services.BootReceiver;
import com.obvovik.tt.Utils.DBHelper;
import com.obvovik.tt.Utils.LoginFailReasonUtil;
import com.obvovik.tt.Utils.LoginInfoHelper;
import com.obvovik.tt.Utils.NotificationHelper;
import com.obvovik.tt.Utils.UpdateManager;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.LoginManager;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.TeamChatManager;
import com.obvovik.tt.async.UserModule;
import com.obvovik.tt.async.ServerRequests.AddContactThread;
import com.obvovik.tt.async.ServerRequests.DownloadLatestVersionThread;
import com.obvovik.tt.async.ServerRequests.PostLoginThread;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ContentType;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.Settings;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.tt.share.ShareDialog.ChatEvent;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.ActivityHelper;
import com.obvovik.utils.AppBadgeUtil;
import com.obvovik.utils.AppUtils;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.DeviceUtil;
import com.obvovik.utils.EmuiUtils;
import com.obvovik.utils.FileUtils;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.NetworkUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;
import com.obvovik.utils.ZipUtils;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends android.support.v4.app.FragmentActivity implements OnCheckedChangeListener, ResultCallback {
   

	/**
	 * Tab indexes double as ViewPager positions, so they must match the order of pageFragments: 0
	 * messages, 1 contacts, 2 work, 3 shop, 4 profile.
	 */
	public static final int TAB_MESSAGE = 0;
	public static final int TAB_CONTACTS = 1;
	public static final int TAB_SHOP = 3;
	public static final int TAB_MY = 4;
	public static final int TAB_WORK = 2;

    /**
     * Sent to fragments when login data is available. onResume sends it to the message fragment,
     * and notifyLoginDataDown sends it to the contacts and profile fragments.
     */
    public static final String OK_LOGIN_DOWN_DATA = "ok_login_down_data";
	/**
	 * Holds the same string as OK_LOGIN_DOWN_DATA, so the message fragment receives the identical
	 * value from notifyLoginDataDown.
	 */
	public static final String LOGIN_DOWN_DATA_READY = "ok_login_down_data";
	/**
	 * The strings from here down to MAIN_DISAPPEAR are signals passed to fragment onResult:
	 * connection progress start and end, local-data binding, shop refresh and close, and
	 * main-screen visibility.
	 */
	public static final String NO_LOGIN_NO_NET = "no_login_no_net";
	public static final String RECONNECT_PROGRESS_START = "message_reshen_progressbar_start";
	public static final String RECONNECT_PROGRESS_END = "message_reshen_progressbar_end";
	public static final String BIND_LOCAL_DATA = "bind_local_data";
	public static final String SHOP_REFRESH = "shop_refresh";
	public static final String SHOP_CLOSE = "shop_close";
	public static final String MAIN_APPEAR = "main_appear";
	public static final String MAIN_DISAPPEAR = "main_disappear";

	public static final String ACTION_REFRESH = "refresh";
	public static final String CHAT_SEND_OK = "chat_send_ok";

	/**
	 * Credentials passed to MiPushClient.registerPush in initPush on Xiaomi devices.
	 */
	private static final String PUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
	private static final String PUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";

	/**
	 * These values arrive in the "message" extra of COMMON_STRING_ACTION broadcasts.
	 * ONLINE_SOMEWHERE starts the forced-logout flow, and onResume itself broadcasts TIMEOUT.
	 */
	public static final String ONLINE_SOMEWHERE = "online_somewhere";
	public static final String TIMEOUT = "timeout";
	public static final String START_CONNECT = "start_connect";

	private Context appContext = null;
	/**
	 * Request code used by both launch methods and checked in onActivityResult before the "action"
	 * extra is read.
	 */
	public static int REQUEST_CODE_SHOP = 999;

	/**
	 * Last string forwarded by dispatchLoginMessage. It is static, so it outlives this activity
	 * instance.
	 */
	public static String lastMessage = "";
	public static String pendingMessage = "";

	/**
	 * Shared round-cornered default avatars. The null checks in onCreate decode them only once per
	 * process, even when the activity is created again.
	 */
	public static Bitmap DEFAULT_AVATAR = null;
	public static Bitmap DEFAULT_GROUP_AVATAR = null;
	private LinearLayout splashScreen;

	private String latestVersion;
	private RadioButton tabMessage;
	private RadioButton tabShop;
	private RadioButton tabMy;
	private RadioButton tabContacts;
	private RadioButton tabWork;
	/**
	 * Starts at 0, matching the pager's first page. setCurrentTab compares against it to ignore a
	 * repeated selection.
	 */
	private int currentTab = 0;
	private int pendingTab = 0;
	private TextView messageBadge;
	private TextView shopBadge;
	private TextView myBadge;
	private TextView contactsBadge;
	private TextView workBadge;
	private TextView workText;

	private MainActivity.MessageReceiver messageReceiver;
	private BootReceiver bootReceiver;
	/**
	 * Each fragment reference is set in onAttachFragment and stays null until that fragment
	 * attaches, which is why many calls below check for null first.
	 */
	private ResultCallback messageFragmentRef;
	private ResultCallback contactsFragmentRef;
	private ResultCallback myFragmentRef;
	private ResultCallback workFragmentRef;
	private ResultCallback shopFragmentRef;
	private RelativeLayout messageTabLayout;
	private RelativeLayout contactsTabLayout;
	private RelativeLayout shopTabLayout;
	private RelativeLayout myTabLayout;
	private RelativeLayout workTabLayout;
	private NoScrollViewPager viewPager;

	private HomeKeyWatcher	homeKeyWatcher;
	public boolean hdbExperienceFlag = false;
	/**
	 * Jumps the pager to page 4, the profile fragment, and sends it the "onHDBExperience" string
	 * if it has attached.
	 */
	public void showHdbExperience()
	{
		hdbExperienceFlag = true;
		
		if(hdbExperienceFlag)
		{
			viewPager.setCurrentItem(4);
			if(myFragmentRef != null)
			myFragmentRef.onResult("onHDBExperience");
		}
	}
	
	final private int defaultPage=0;
	/**
	 * Delay in milliseconds (2 seconds) for the delayed routing in updateHandler, for hiding the
	 * splash in loginAndBind, and for redirectToLoginDelayed.
	 */
	final private long splashDelayMillis=2000;
	/**
	 * Maps a user name to a uid when handling web-page send-message broadcasts.
	 */
	private FriendStore userIdResolver;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		setContentView(R.layout.activity_main);
		appContext = MainActivity.this;
		// Makes the onResume that follows creation skip its login and refresh block; at startup,
		// routing goes through updateHandler instead. onResume clears the flag at its end.
		skipResumeRefresh = true;
		
		splashScreen = (LinearLayout)findViewById(R.id.splashscreen);
		
		ttapplication.scaleAverage = ttapplication.computeScreenScale(this);
		// When the launching intent carries splashHide=splashHideFlag, the splash is hidden and
		// push is set up at once, with no update check. Otherwise the splash stays until routing
		// or loginAndBind hides it.
		String hideFlag=getIntent().getStringExtra("splashHide");
		if(!TextUtils.isEmpty(hideFlag)){
			if(hideFlag.equals("splashHideFlag")){
				
				splashScreen.setVisibility(View.GONE);
				initPush();
			}
		}else{
			// The worker reports its outcome to updateHandler. That handler belongs to the main
			// thread's looper, so its messages run only after onCreate returns, by which time
			// updateManager below has been assigned.
			DownloadLatestVersionThread updateWorker = new DownloadLatestVersionThread(updateHandler);
			updateWorker.start();
		}
		
		//添加更新
		updateManager = new UpdateManager(appContext, updateHandler);
		
		AppConfig.getInstance().syncUrlsToService();
		
		if (DEFAULT_AVATAR == null)
		{
			DEFAULT_AVATAR = RoundBitmapUtils.roundCorners(BitmapFactory.decodeResource(this.appContext.getResources(), R.drawable.defaultface));
		}
		if (DEFAULT_GROUP_AVATAR == null)
		{
			DEFAULT_GROUP_AVATAR = RoundBitmapUtils.roundCorners(BitmapFactory.decodeResource(this.appContext.getResources(), R.drawable.groupdefault));
		}
		
		userIdResolver= FriendStore.getInstance(appContext);
		//初始化控件.
		viewPager=(NoScrollViewPager) findViewById(R.id.viewpager);
		// pageFragments comes from field initializers, which run during construction, so it is
		// already filled when onCreate sets the adapter.
		MainPagerAdapter mainPagerAdapter=new MainPagerAdapter(getSupportFragmentManager(), pageFragments);
		viewPager.setAdapter(mainPagerAdapter);

		// Emoticon faces load on a background thread so onCreate does not wait on them.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				QqFaceManager.getInstance().loadFaces(appContext);
			}
		}).start();

		this.tabMessage = (RadioButton)this.findViewById(R.id.main_tab_message);
		this.tabShop = (RadioButton)this.findViewById(R.id.main_tab_shop);
		this.tabMy = (RadioButton)this.findViewById(R.id.main_tab_my);
		this.tabContacts = (RadioButton)this.findViewById(R.id.main_tab_contacts);
		this.tabWork = (RadioButton)this.findViewById(R.id.main_tab_work);

		// getCompoundDrawables returns left, top, right and bottom in that order, so index 1 is
		// each tab's top icon.
		Drawable[] tabMessageBGs = this.tabMessage.getCompoundDrawables();
		Drawable[] tabShopBGs = this.tabShop.getCompoundDrawables();
		Drawable[] tabMyBGs = this.tabMy.getCompoundDrawables();
		Drawable[] tabContactsBGs = this.tabContacts.getCompoundDrawables();

		// Icons are drawn at half their intrinsic size; for example, a 96x120 drawable gets bounds
		// of 48x60. The message icon's size is applied to all four tabs. Bounds must be set before
		// setCompoundDrawables, which uses the bounds a drawable already has. The work tab's icon
		// is not resized here.
		int iconHeight = tabMessageBGs[1].getIntrinsicHeight()/2;
		int iconWidth = tabMessageBGs[1].getIntrinsicWidth()/2;

		tabMessageBGs[1].setBounds(0, 0, iconWidth, iconHeight);
		tabShopBGs[1].setBounds(0, 0, iconWidth, iconHeight);
		tabMyBGs[1].setBounds(0, 0, iconWidth, iconHeight);
		tabContactsBGs[1].setBounds(0, 0, iconWidth, iconHeight);

		this.tabMessage.setCompoundDrawables(null, tabMessageBGs[1], null, null);
		this.tabShop.setCompoundDrawables(null, tabShopBGs[1], null, null);
		this.tabMy.setCompoundDrawables(null, tabMyBGs[1], null, null);
		this.tabContacts.setCompoundDrawables(null, tabContactsBGs[1], null, null);

		this.messageBadge = (TextView)this.findViewById(R.id.main_tab_message_badge);
		this.shopBadge = (TextView)this.findViewById(R.id.main_tab_shop_badge);
		this.myBadge = (TextView)this.findViewById(R.id.main_tab_my_badge);
		this.workBadge = (TextView)this.findViewById(R.id.main_tab_work_badge);

		this.contactsBadge = (TextView)this.findViewById(R.id.main_tab_contacts_badge);
		this.workText = (TextView)this.findViewById(R.id.main_tab_work_text);

		// The same listener serves all five buttons. onCheckedChanged acts only when a button
		// becomes checked, so the unchecking done during tab switches is ignored.
		this.tabMessage.setOnCheckedChangeListener(this);
		this.tabShop.setOnCheckedChangeListener(this);
		this.tabMy.setOnCheckedChangeListener(this);
		this.tabWork.setOnCheckedChangeListener(this);
		this.tabContacts.setOnCheckedChangeListener(this);

		messageTabLayout=(RelativeLayout) findViewById(R.id.tab1layout);
		contactsTabLayout=(RelativeLayout) findViewById(R.id.tab2layout);
		shopTabLayout=(RelativeLayout) findViewById(R.id.tab3layout);
		myTabLayout=(RelativeLayout) findViewById(R.id.tab4layout);
		workTabLayout=(RelativeLayout) findViewById(R.id.tab0layout);

		// Each tab's surrounding layout is also clickable and switches the tab directly, so taps
		// outside the radio button still work.
		messageTabLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_MESSAGE);
			}
		});
		
		contactsTabLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_CONTACTS);
			}
		});
		
		shopTabLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_SHOP);
			}
		});
		
		myTabLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_MY);
			}
		});
		
		workTabLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(TAB_WORK);
				
			}
		});

		// Keeps the radio buttons in step with the pager. All are unchecked first so that exactly
		// one ends up checked.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				tabMessage.setChecked(false);
				tabShop.setChecked(false);
				tabMy.setChecked(false);
				tabContacts.setChecked(false);
				tabWork.setChecked(false);
				
				// Positions 0, 1, 3 and 4 map to their tabs. Any other position, which in practice
				// is 2, checks the work tab.
				if(position==TAB_MESSAGE){
					tabMessage.setChecked(true);
				}else if(position == TAB_SHOP){
					tabShop.setChecked(true);
				}else if(position == TAB_CONTACTS){
					tabContacts.setChecked(true);
				}else if(position == TAB_MY){
					tabMy.setChecked(true);
				}else{
					tabWork.setChecked(true);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});		
		ActivityHelper.setup(this);
		AppConfig.currentActivity = this;
		// Registered here and unregistered in onDestroy, so fragment updates are delivered for the
		// activity's whole lifetime.
		this.registerMessageReceiver();
		initHomeKeyWatcher();
		AlarmReceiver.startAlarm(MainActivity.this);
		
		// Runs on every creation, including when the splash is skipped.
		checkWebAppUpdate();
		AvatarDownloader.getInstance(appContext).startWorker();
	}
	/**
	 * Chooses a push service by device manufacturer. Huawei devices with EMUI 4.0 or later connect
	 * to HMS and request a token, Xiaomi devices register with MiPush, and all other devices
	 * broadcast a registration id. Huawei devices below EMUI 4.0 get no push setup at all. Also
	 * called from bindSessionLogin after login.
	 */
	public  void initPush(){
		String brand = android.os.Build.MANUFACTURER;
		if(brand.equalsIgnoreCase("huawei")){
			if(EmuiUtils.getEmuiVersion() >= 4.0){
				HMSAgent.connect(this, new ConnectHandler() {
					@Override
					public void onConnect(int rst) {
						//输出连接结果
						LogUtils.logInfoAndSave("tt","HMS connect end:" + rst);
					}
				});
				HMSAgent.Push.getToken(new GetTokenHandler() {
					@Override
					public void onResult(int rtnCode, TokenResult tokenResult) {
						//获取token接口调用结果
						LogUtils.logInfoAndSave("tt","get token: end" + rtnCode);
					}
				});
				// Both receive switches are set to false after the token request; the callbacks
				// above only log their result codes.
				HMSAgent.Push.enableReceiveNormalMsg(false);
				HMSAgent.Push.enableReceiveNotifyMsg(false);
			}
		}
		else if(brand.equalsIgnoreCase("xiaomi")){
			// MiPush registration happens only in the app's main process; see isMainProcess.
			if(isMainProcess()){
				MiPushClient.registerPush(this, PUSH_APP_ID, PUSH_APP_KEY);
			}
			
		}else {
			sendPushRegistrationBroadcast();
		}
	}

	// Unpacks the bundled web app when the stored copy is missing or older than the assets.
	private void checkWebAppUpdate()
	{
		try {
			// An empty or missing version file counts as a first install, and the bundled web app
			// is unpacked.
			String storedVersion = FileUtils.readFile(StoragePaths.getVersionFilePath());
			if (TextUtils.isEmpty(storedVersion)) {
				extractWebApp();
			} else if (isAssetVersionNewer(storedVersion)) {
				extractWebApp();
			}
		} catch (Exception ex) {
			Log.e("tt", "compareWebAppVersion error:" + ex.toString());
		}
	}

	private void extractWebApp()
	{
		// Unzips on a background thread. The version file is copied only after a successful unzip,
		// so a failed extraction leaves the old or missing version in place and the next launch
		// tries again.
		new Thread() {
			@Override
			public void run() {
				int result = 0;
				try {
					ZipUtils.unzipFromAssets(appContext, StoragePaths.WEBAPP_ZIP, StoragePaths.getHtmlDirPath(), true);
				} catch (IOException e) {
					e.printStackTrace();
					result = 1;
				}
				if (result == 0) {
					FileUtils.copyAssetFile(appContext, StoragePaths.VERSION_FILE, StoragePaths.getVersionFilePath());
				}
			}
		}.start();
	}

	/**
	 * Compares dotted versions part by part as integers and stops at the first part that differs.
	 * For example, stored "1.2.3" against asset "1.3.0": part 0 is equal, part 1 gives 3 > 2, so
	 * the result is true. Stored "1.4" against asset "1.3.9": part 1 gives 3 < 4, the loop stops,
	 * and the result is false. Equal versions also return false.
	 */
	private boolean isAssetVersionNewer(String storedVersion)
	{
		boolean newer = false;
		String assetVersion = FileUtils.readAssetFile(appContext, StoragePaths.VERSION_FILE);
		// Line breaks are stripped so a trailing newline in either file does not change the last
		// number.
		String scardVerStr = storedVersion.trim().replaceAll("(\r\n|\r|\n|\n\r)", "");
		String assetsVerStr = assetVersion.trim().replaceAll("(\r\n|\r|\n|\n\r)", "");
		Log.i("tt", "scardVerStr=" + scardVerStr + ",retAssetsVerStr:" + assetsVerStr);
		String[] scardParts = scardVerStr.split("\\.");
		String[] assetsParts = assetsVerStr.split("\\.");
		for (int index = 0; index < scardParts.length; index++) {
			int assetsPart = Integer.parseInt(assetsParts[index]);
			int scardPart = Integer.parseInt(scardParts[index]);
			if (assetsPart > scardPart) {
				newer = true;
				break;
			}
			if (assetsPart < scardPart) {
				break;
			}
		}
		return newer;
	}

	/**
	 * Returns true only when a running-process entry has this process's pid and a process name
	 * equal to the package name, which is the default name of the main process.
	 */
	private boolean isMainProcess() {
		List<ActivityManager.RunningAppProcessInfo> processInfos = 
				((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		String mainProcess = getPackageName();
		int myPid = android.os.Process.myPid(); 
		for(ActivityManager.RunningAppProcessInfo info : processInfos){
			if(info.pid == myPid && mainProcess.equals(info.processName)){
				return true;
			}
		}
		return false; 
	}
	
	/**
	 * Gets the device registration id from DeviceUtil and broadcasts it under the REGISTRATIONID
	 * extra. Any exception is logged and swallowed.
	 */
	public void sendPushRegistrationBroadcast() {
		try {
			String registrationId = DeviceUtil.getRegistrationId(appContext);
			Intent intent = new Intent("com.obvovik.tt.PUSH_REGISTRATION_ID_ACTION");
			Bundle data = new Bundle();
			data.putString("REGISTRATIONID", registrationId);
			intent.putExtras(data);
			// setPackage limits delivery to receivers inside this app.
			intent.setPackage(appContext.getPackageName());
			appContext.sendBroadcast(intent);
			Log.i("tt", "sendBroadcast PUSH_REGISTRATION_ID_ACTION");
		} catch (Exception ex) {
			
			Log.e("tt", "sendBroadcast PUSH_REGISTRATION_ID_ACTION" + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Tells both web fragments the main screen is going away, and writes 0 to the foreground flag
	 * file that playNotificationSound and updateTabBadge read.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(shopFragmentRef != null)
			shopFragmentRef.onResult(MainActivity.MAIN_DISAPPEAR);
		if(workFragmentRef != null)
			workFragmentRef.onResult(MainActivity.MAIN_DISAPPEAR);
		AppUtils.writeIntToFile(0, StoragePaths.NUMS_ACTIVITY_FILE);
	}
	 
	/**
	 * Undoes the registrations made in onCreate and clears cached settings and the foreground flag
	 * before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		Log.i("tt", "主界面 onDestroy");
		if (this.messageReceiver != null)
		{
			this.unregisterReceiver(this.messageReceiver);
		}
		if (this.bootReceiver != null)
		{
			this.unregisterReceiver(this.bootReceiver);
		}
		if(homeKeyWatcher != null){
			homeKeyWatcher.unregister();
		}
        AppConfig.settings = null;

		AppUtils.writeIntToFile(0, StoragePaths.NUMS_ACTIVITY_FILE);
		 super.onDestroy();
	}
	
	/**
	 * Both launch methods use REQUEST_CODE_SHOP, so their results are handled the same way in
	 * onActivityResult.
	 */
	public void launchForResult(Intent intent){
		startActivityForResult(intent, REQUEST_CODE_SHOP);
	}
	
	public void launchForResultCopy(Intent intent){
		startActivityForResult(intent, REQUEST_CODE_SHOP);
	}
	
	/**
	 * Listens for the app's internal actions at priority 1000. Each action is dispatched in
	 * MessageReceiver.onReceive. An action listed here without its own branch there, such as
	 * DELETE_LOCAL_FRIEND_DATA or COMMON_OBJECT_ACTION, falls into the final else branch.
	 */
	public void registerMessageReceiver()
	{
		this.messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction("com.obvovik.tt.COMMON_STRING_ACTION");
		filter.addAction("com.obvovik.tt.COMMON_OBJECT_ACTION");
		filter.addAction("com.obvovik.tt.CHAT_RECEIVED_ACTION");
		filter.addAction("com.obvovik.tt.CHAT_TEAM_RECEIVED_ACTION");
		filter.addAction("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION");
		filter.addAction("com.obvovik.tt.SYSTEM_MESSAGE_RECEIVED_ACTION");
		filter.addAction("com.obvovik.tt.FRIEND_DATA_READY");
		filter.addAction("com.obvovik.tt.OFFICAL_DATA_READY");
		filter.addAction("com.obvovik.tt.REQUEST_LOCAL_FRIEND_DATA");
		filter.addAction("com.obvovik.tt.REQUEST_LOCAL_TEAM_DATA");
		filter.addAction("com.obvovik.tt.DELETE_LOCAL_FRIEND_DATA");
		filter.addAction("com.obvovik.tt.USER_DELETED");
		filter.addAction("com.obvovik.tt.USER_EDITED");
		filter.addAction("com.obvovik.USER_AVATAR_UPDATE");//修改头像
		filter.addAction("com.obvovik.USER_NICKNAME_UPDATE");//修改昵称
		filter.addAction("com.obvovik.USER_SIGN_UPDATE");//修改签名
		filter.addAction("com.obvovik.tt.CHAT_LASTMESSAGE_MESSAGE_DELETED");
		filter.addAction("com.obvovik.USER_COMPANY_NEED_DISPLAY");//是否显示公司
		filter.addAction("com.obvovik.tt.TEAM_UPDATE_ITEM");
		filter.addAction("com.obvovik.tt.OFFICAL_UPDATE_ITEM");
		filter.addAction("com.obvovik.CHAT_BACK_UPDATE_ITEM");
		filter.addAction("com.obvovik.tt.TEAM_DELETED");
		filter.addAction("com.obvovik.tt.TEAM_DATA_READY");
		filter.addAction("com.obvovik.tt.TEAM_LIST_DOWN_LOAD_OK");
		filter.addAction("com.obvovik.TEAM_AVATAR_UPDATE");
		filter.addAction("com.obvovik.tt.FIRST_USERSETTING_GUIDENCE");
		filter.addAction("com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_START");
		filter.addAction("com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_END");
		filter.addAction("com.obvovik.tt.NETWORK_NOT_CONNECT");
		filter.addAction("com.obvovik.tt.NEW_FRIEND_DATA_READY");
		filter.addAction("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");

		
		ActivityHelper.registerAppReceiver(this, this.messageReceiver, filter);
	}
	
	/**
	 * When the activity leaves the screen, the launcher badge is set to the MessageStore.syncing
	 * count; onResume removes it again.
	 */
	@Override
	protected void onStop()
	{
		Log.i("tt", "主界面 onStop");
		super.onStop();
		
		AppBadgeUtil.setBadgeCount(this, MessageStore.syncing);
		
	}
	
	/**
	 * True only between onCreate and the end of the next onResume.
	 */
	private boolean skipResumeRefresh = false;
	
	/**
	 * Removes the badge and notifications, marks the activity as in the foreground, and tells the
	 * web fragments it is visible. Unless this is the resume right after creation, it also
	 * restores the user and settings and then reconnects or refreshes the message list.
	 */
	@Override
	protected void onResume()
	{
		Log.i("tt", "主界面 onResume");

		// Restores appContext if it is null, since later steps and the receiver use it.
		if (this.appContext == null)
		{
			this.appContext = this;
		}
		
		super.onResume();
		
		AppBadgeUtil.removeBadge(this);
		
		if(shopFragmentRef != null)
			shopFragmentRef.onResult(MainActivity.MAIN_APPEAR);
		if(workFragmentRef != null)
			workFragmentRef.onResult(MainActivity.MAIN_APPEAR);

		NotificationHelper.clearNotification(this);
		
		// A value of 1 means the main screen is in the foreground. onPause and onDestroy write 0.
		AppUtils.writeIntToFile(1, StoragePaths.NUMS_ACTIVITY_FILE);
		ttapplication.initialized = true;
		
		
		if (!this.skipResumeRefresh)
		{
			if(AppConfig.currentUser == null)
			{
				// The last entry in the stored login list is treated as the most recent account.
				// Its title is the account name, and the saved user file for that account is
				// reloaded into MessageStore.
				List<TextPacket> packets = LoginInfoHelper.get(this);
				if (packets != null && packets.size() > 0)
				{
					TextPacket packet = packets.get(packets.size() - 1);
					AppConfig.currentUser = new UserInfoPacket();
					AppConfig.currentUser.account = packet.title;
					String filePath = StoragePaths.getDocumentFilePath(StoragePaths.USER_FILE, AppConfig.currentUser.account, true);
                    String userStr = FileUtils.readFile(filePath);
                    MessageStore.getInstance(this.appContext).updateCurrentUser(userStr);
				}
			} 
			// Settings are nulled by the home key, back key and onDestroy, so here they are loaded
			// again from storage.
			if(AppConfig.settings == null)
			{
				AppConfig.settings = Settings.getInstance().load();
                Log.i("tt", "主界面 onResume" + AppConfig.settings.notifyEnabled);
			}

			// A network type of 0 is treated as offline. The message fragment is told
			// NO_LOGIN_NO_NET, and the chat socket is closed.
			if (NetworkUtils.getNetworkType(this.appContext) == 0)
			{
				this.notifyNoNet();
				if (AppConfig.chatService != null)
				{
					AppConfig.chatService.closeSocket();
				}
			}
			else
			{
				// A re-login is attempted only with a known user, auto-login enabled and a chat
				// service that is missing or disconnected. The check on skipResumeRefresh always
				// passes here, because the enclosing block already requires it to be false.
				if (AppConfig.currentUser != null && AppConfig.settings.autoLogin == true && !this.skipResumeRefresh && (AppConfig.chatService == null || !AppConfig.chatService.isConnected()))
				{
					// When the chat service is null, no login is attempted even though the
					// condition above matched, and the fragment refresh in the else branch is
					// skipped as well.
					if (AppConfig.chatService != null && AppConfig.currentUser != null)
					{
						TextPacket packet = LoginInfoHelper.getUserByName(this.appContext, AppConfig.currentUser.account);
						if (packet != null)
						{
							this.loginAndBind(packet.title, packet.subject);
						}
					}
				}
				else
				{
					// When the connection is already up or auto-login is off, the message fragment
					// is only told to refresh from login data.
					if (this.messageFragmentRef != null && AppConfig.currentUser != null)
					{
						this.messageFragmentRef.onResult(MainActivity.OK_LOGIN_DOWN_DATA);
					}
				}
			}
		}
		
        this.skipResumeRefresh = false;
        
        MessageStore.getInstance(this.appContext).startTimer();

        long currentTime = TimeUtils.getCurrentTimestamp();

        // ttapplication.startTime is set when home or recents is pressed. If more than 60 units of
        // TimeUtils.getCurrentTimestamp have passed since then, a TIMEOUT string broadcast goes
        // out once, and resetting startTime to 0 stops it repeating on the next resume.
        if (ttapplication.startTime > 0 && (currentTime - ttapplication.startTime) > 1 * 60 * 1 )
        {
            // notify timeout
            Intent intent3 = new Intent("com.obvovik.tt.COMMON_STRING_ACTION");
            intent3.putExtra("message", MainActivity.TIMEOUT);
            this.appContext.sendBroadcast(intent3);
            
            ttapplication.startTime = 0;
        
        }

		HomeMineFragment.walletOpened=false;
	}
	
	/**
	 * setIntent makes getIntent return the new intent. A non-empty "message" extra triggers a
	 * team-list request and a reload of user data.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		this.setIntent(intent);

        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("message")))
        {
            TeamChatManager.getInstance(this.appContext).requestTeamList();
            ChatConnection.getInstance(this.appContext).reloadUserData();
        }
	}
	
	/**
	 * The flag file read here holds the foreground value written by onResume and onPause, not a
	 * message count, so the default notification sound plays only while the main screen is in the
	 * foreground and playSound is true.
	 */
	public void playNotificationSound(ChatItemData newMessageItem, boolean playSound)
	{
		int unreadMessageCount = AppUtils.readIntFromFile(StoragePaths.NUMS_ACTIVITY_FILE);
		if (unreadMessageCount > 0 && playSound == true)
		{
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(this, notification);
			r.play();
		}
	}

	/**
	 * Builds a launcher-style intent for this activity's component, with FLAG_ACTIVITY_NEW_TASK
	 * and FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, wrapped in a PendingIntent with request code 1 and
	 * the caller's flags.
	 */
	private PendingIntent buildLaunchPendingIntent(int flags)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // getLocalClassName is the class name relative to the package. For example, with package
        // com.obvovik.tt it is View.MainActivity, which rebuilds the full class name.
        ComponentName comp = new ComponentName(this.getPackageName(), this.getPackageName() + "." + this.getLocalClassName());
        intent.setComponent(comp);
		return PendingIntent.getActivity(this, 1, intent, flags);
	}
	
	/**
	 * Every tab shows the same count, MessageStore.syncing, on its own badge view. For example, 3
	 * shows "3"; 0 hides the view with INVISIBLE, so the tab layout keeps its space.
	 */
	public void updateTabBadge(int tabId)
	{
		int badge = MessageStore.syncing;
		
		switch (tabId)
		{
		case MainActivity.TAB_MESSAGE:
			if (badge > 0)
			{
				this.messageBadge.setVisibility(View.VISIBLE);
				this.messageBadge.setText(String.valueOf(badge));
			}
			else
			{
				this.messageBadge.setVisibility(View.INVISIBLE);
			}
			break;
		case MainActivity.TAB_CONTACTS:
			if (badge > 0)
			{
				this.contactsBadge.setVisibility(View.VISIBLE);
				this.contactsBadge.setText(String.valueOf(badge));
			}
			else
			{
				this.contactsBadge.setVisibility(View.INVISIBLE);
			}
			break;
		case MainActivity.TAB_SHOP:
			if (badge > 0)
			{
				this.shopBadge.setVisibility(View.VISIBLE);
				this.shopBadge.setText(String.valueOf(badge));
			}
			else
			{
				this.shopBadge.setVisibility(View.INVISIBLE);
			}
			break;
		case MainActivity.TAB_MY:
			if (badge > 0)
			{
				this.myBadge.setVisibility(View.VISIBLE);
				this.myBadge.setText(String.valueOf(badge));
			}
			else
			{
				this.myBadge.setVisibility(View.INVISIBLE);
			}
			break;
		case MainActivity.TAB_WORK:
			if (badge > 0)
			{
				this.workBadge.setVisibility(View.VISIBLE);
				this.workBadge.setText(String.valueOf(badge));
			}
			else
			{
				this.workBadge.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
		
		// The launcher badge is cleared at zero. Otherwise it is set only while the foreground
		// flag is 0 or less, that is, while the main screen is not showing.
		if (badge == 0)
		{
			AppBadgeUtil.removeBadge(this);
		}
		else
		{
			int activityCount = AppUtils.readIntFromFile(StoragePaths.NUMS_ACTIVITY_FILE);
			if (activityCount <= 0)
			{
				AppBadgeUtil.setBadgeCount(this, badge);
			}
		}

		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Only the settings item is handled here; every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			Intent intent = new Intent(this, SettingActivity.class);
			this.startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void closeActivity()
	{
		this.finish();
	}

	/**
	 * The fragments are built when the activity instance is constructed. The two
	 * WebBrowserFragment instances capture AppConfig.mallPath and AppConfig.yunworkPath at that
	 * moment, and onAttachFragment tells them apart by comparing getUrl with yunworkPath.
	 */
	MessageFragment messageFragment=new MessageFragment();
	ContactFragment contactsFragment=new ContactFragment();
	WebBrowserFragment shopFragment=new WebBrowserFragment(AppConfig.mallPath);
	HomeMineFragment myFragment=new HomeMineFragment();
	WebBrowserFragment workFragment=new WebBrowserFragment(AppConfig.yunworkPath);
	/**
	 * Array order sets page order, so it must match the TAB_ constants: message 0, contacts 1,
	 * work 2, shop 3, profile 4.
	 */
	Fragment[] pageFragments={messageFragment,contactsFragment,workFragment,shopFragment,myFragment}; 



	
	/**
	 * Maps the newly checked button to its tab index. An unknown id falls back to the message tab.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if(isChecked==true){
			switch (buttonView.getId())
			{
				case R.id.main_tab_message:
					this.setCurrentTab(TAB_MESSAGE);
					break;
				case R.id.main_tab_contacts:
					this.setCurrentTab(TAB_CONTACTS);
					break;
				case R.id.main_tab_work:
					this.setCurrentTab(TAB_WORK);
					break;
				case R.id.main_tab_shop:
					this.setCurrentTab(TAB_SHOP);
					break;
				case R.id.main_tab_my:
					this.setCurrentTab(TAB_MY);
					break;
				default:
					this.setCurrentTab(TAB_MESSAGE);
					break;
			}
		}
	}

	/**
	 * Public entry used by the tab layout click listeners; it goes through the same path as a
	 * radio-button change.
	 */
	public void switchTab(int tabIndex){
		setCurrentTab(tabIndex);
	}


	/**
	 * Returns early when the tab is already current, which ends the loop between pager and
	 * buttons. For example, switchTab(3) sets currentTab to 3 and moves the pager. onPageSelected
	 * then checks the shop button, which fires onCheckedChanged and calls back here with 3, and
	 * that call returns at once. The switch below then checks the shop button again with no new
	 * event.
	 */
	private void setCurrentTab(int tabIndex)
	{
		if (this.currentTab != tabIndex)
		{
			currentTab = tabIndex;
			tabMessage.setChecked(false);
			tabShop.setChecked(false);
			tabMy.setChecked(false);
			tabContacts.setChecked(false);
			tabWork.setChecked(false);
			viewPager.setCurrentItem(tabIndex);

			switch (this.currentTab)
			{
				case MainActivity.TAB_MESSAGE:
					tabMessage.setChecked(true);
					break;
				case MainActivity.TAB_CONTACTS:
					tabContacts.setChecked(true);
					break;
				// The work and shop web fragments are told MAIN_APPEAR when their tab is selected,
				// as well as in onResume.
				case MainActivity.TAB_WORK:
					if(workFragmentRef != null)
						workFragmentRef.onResult(MainActivity.MAIN_APPEAR);
					this.tabWork.setChecked(true);
					break;
				case MainActivity.TAB_SHOP:
					this.tabShop.setChecked(true);
					if(shopFragmentRef != null)
						shopFragmentRef.onResult(MainActivity.MAIN_APPEAR);
					break;
				case MainActivity.TAB_MY:
					this.tabMy.setChecked(true);
					break;
			}
		}
	}
	
	/**
	 * Routes each broadcast action to the fragments that care about it. Any exception thrown
	 * inside a branch, including from a fragment reference that is still null, is caught and
	 * logged at the end of onReceive.
	 */
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			try
			{

				if ("com.obvovik.tt.COMMON_STRING_ACTION".equals(action))
				{
					String message = intent.getStringExtra("message");
					if (!TextUtils.isEmpty(message))
					{
						// REFRESH goes straight to the message fragment, and START_CONNECT matches
						// but does nothing.
						if (message.equals(MainActivity.ACTION_REFRESH))
						{
							messageFragmentRef.onResult(message);
						}
						else if (message.equals(MainActivity.ONLINE_SOMEWHERE))
						{
							// The listener set on the shared CallbackManager covers the forced
							// logout. Its onApply shows the forced-logout dialog, whose buttons
							// call callbackManager.callback. Its onCallback(Object) finishes this
							// activity and opens LoginActivity with action=logout.
							CallbackManager callbackManager = CallbackManager.getInstance(appContext);
							callbackManager.setOnCallBackListener(new CallbackManager.Listener() {
								
								@Override
								public void onApply() {
									showForcedLogoutDialog();
								}
								
								@Override
								public void onCallback(Object data) {
									closeActivity();
									Intent targetIntent = new Intent(MainActivity.this, LoginActivity.class);
									targetIntent.putExtra("action", "logout");
									MainActivity.this.startActivity(targetIntent);
									
								}
								
								@Override
								public void onCallback(Object data, Object sender) {
									
								}
							});
							callbackManager.apply();
						}
						else if (message.equals(MainActivity.START_CONNECT))
						{

						}
					}

				}
				else if ("com.obvovik.tt.CHAT_RECEIVED_ACTION".equals(action))
				{
					// Incoming chat lists go to the message fragment without a null check.
					Serializable data = intent.getSerializableExtra("list");
					messageFragmentRef.onResult(data);
				}
				else if ("com.obvovik.tt.CHAT_TEAM_RECEIVED_ACTION".equals(action))
				{
					// Team chats arrive as either a "list" or an "object" extra; the list is
					// preferred, and nothing is forwarded when both are absent.
					Serializable data = intent.getSerializableExtra("list");
					if (data != null)
					{
						messageFragmentRef.onResult(data);
					}
					else
					{
						data = intent.getSerializableExtra("object");
						if(data != null)
						{
							messageFragmentRef.onResult(data);
						}
					}
				}
				else if("com.obvovik.tt.CHAT_LASTMESSAGE_MESSAGE_DELETED".equals(action))
				{
						// A deleted last message is signalled to the message fragment by negating
						// the id of the chat's owner: sessionId for a contact, config id for a
						// team, and config id otherwise. For example, a contact with sessionId 42
						// is passed with -42. The id is changed in place on the item from the
						// intent.
						Serializable data = intent.getSerializableExtra("object");
						if(data instanceof ChatItem){
							ChatItem item= (ChatItem) data;
						if (item.type == ChatType.CONTACT.getValue())
						{
							UserInfoPacket forDeleted = item.contact.userInfo;
							forDeleted.sessionId = -forDeleted.sessionId;
							messageFragmentRef.onResult(item.contact.userInfo);
						}
						else if (item.type == ChatType.TEAM.getValue())
						{
							TeamInfo forDeleted = item.team.config;
							forDeleted.id = -forDeleted.id;
							messageFragmentRef.onResult(item.team.config);
						}
						else
						{
								item.official.config.id = -item.official.config.id;
								messageFragmentRef.onResult(item.official.config);
						}
						}
				}
				else if ("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION".equals(action))
				{
					// The "object" extra is read but not forwarded; the message fragment only gets
					// CHAT_SEND_OK.
					intent.getSerializableExtra("object");
					messageFragmentRef.onResult(MainActivity.CHAT_SEND_OK);
				}
				else if ("com.obvovik.tt.SYSTEM_MESSAGE_RECEIVED_ACTION".equals(action))
				{
					Serializable data = intent.getSerializableExtra("list");
					if(messageFragmentRef != null)
						messageFragmentRef.onResult(data);
				}
				else if ("com.obvovik.tt.FRIEND_DATA_READY".equals(action))
				{
					// Friend data goes to both the message and contacts fragments, but only once
					// the message fragment has attached. A "list" extra is preferred over
					// "object".
					if(messageFragmentRef != null)
					{
						Serializable data = intent.getSerializableExtra("list");
						if(data != null)
						{
							messageFragmentRef.onResult(data);
							contactsFragmentRef.onResult(data);
						}
						else
						{
							data = intent.getSerializableExtra("object");
							if(data != null)
							{
								messageFragmentRef.onResult(data);
								contactsFragmentRef.onResult(data);
							}
						}
					}
				}
				else if ("com.obvovik.tt.OFFICAL_DATA_READY".equals(action))
				{
					// Official-account data goes only to the message fragment, with the same
					// list-then-object fallback.
					if(messageFragmentRef != null)
					{
						Serializable data = intent.getSerializableExtra("list");
						if(data != null)
						{
							messageFragmentRef.onResult(data);
						}
						else
						{
							data = intent.getSerializableExtra("object");
							if(data != null)
								messageFragmentRef.onResult(data);
						}
					}
				}
				else if ("com.obvovik.tt.REQUEST_LOCAL_FRIEND_DATA".equals(action))
				{
					// For both local friend and local team requests, the int "message" extra is
					// passed as is; it is 0 when the extra is missing.
					int data = intent.getIntExtra("message", 0);
					contactsFragmentRef.onResult(data);
				}
				else if ("com.obvovik.tt.REQUEST_LOCAL_TEAM_DATA".equals(action))
				{
					
					int data = intent.getIntExtra("message", 0);
					contactsFragmentRef.onResult(data);
				}
				else if ("com.obvovik.tt.USER_DELETED".equals(action))
				{
					// A deleted user reaches both fragments with a negated sessionId, computed as
					// 0 minus the id; for example, 17 becomes -17.
					Serializable data = intent.getSerializableExtra("object");
					if (data instanceof UserInfoPacket)
					{
						UserInfoPacket forDeleted = (UserInfoPacket)data;
						forDeleted.sessionId = 0-forDeleted.sessionId;
						contactsFragmentRef.onResult(forDeleted);
						messageFragmentRef.onResult(forDeleted);
					}
				}
				else if ("com.obvovik.tt.USER_EDITED".equals(action))
				{
					Serializable data = intent.getSerializableExtra("object");
					if (data instanceof UserInfoPacket)
					{
						UserInfoPacket user = (UserInfoPacket)data;
						contactsFragmentRef.onResult(user);
						messageFragmentRef.onResult(user);
					}
				}
				else if ("com.obvovik.USER_AVATAR_UPDATE".equals(action))
				{
					// The avatar, nickname and signature updates each forward their "message"
					// string to the profile fragment only when it equals the expected keyword.
					String message = intent.getStringExtra("message");					
					if (!TextUtils.isEmpty(message))
					{
						if(message.equals("updateavatar"))
						{
							if(myFragmentRef!=null){
								
								myFragmentRef.onResult(message);
							}
							
						}
					}
				}
				else if ("com.obvovik.USER_NICKNAME_UPDATE".equals(action))
				{
					String message = intent.getStringExtra("message");					
					if (!TextUtils.isEmpty(message))
					{
						if(message.equals("nicknameUpdate"))
						{
							if(myFragmentRef!=null){
								
								myFragmentRef.onResult(message);
							}
							
						}
					}
				}
				else if ("com.obvovik.USER_SIGN_UPDATE".equals(action))
				{
					String message = intent.getStringExtra("message");					
					if (!TextUtils.isEmpty(message))
					{
						if(message.equals("signUpdate"))
						{
							if(myFragmentRef!=null){
								
								myFragmentRef.onResult(message);
							}
							
						}
					}
				}
				else if ("com.obvovik.tt.TEAM_UPDATE_ITEM".equals(action))
				{
					// Team item updates go to the message and contacts fragments, but only for
					// ExtendedConfigState payloads.
					Serializable data = intent.getSerializableExtra("object");
					if (data instanceof ExtendedConfigState)
					{
					if(messageFragmentRef != null)
						messageFragmentRef.onResult(data);
					if(contactsFragmentRef != null)
						contactsFragmentRef.onResult(data);
					}
				}
				else if ("com.obvovik.TEAM_AVATAR_UPDATE".equals(action))
				{
					Serializable data = intent.getSerializableExtra("object");
					if (data instanceof ExtendedConfigState)
					{
						if(messageFragmentRef != null)
							messageFragmentRef.onResult(data);
					}
				}
				else if ("com.obvovik.tt.OFFICAL_UPDATE_ITEM".equals(action))
				{
					Serializable data = intent.getSerializableExtra("object");
					if (data instanceof ConfigState)
					{
						if(messageFragmentRef != null)
							messageFragmentRef.onResult(data);
					
					}
				}
				else if ("com.obvovik.USER_COMPANY_NEED_DISPLAY".equals(action))
				{
					// The company-display flag change goes to all three native fragments; the
					// profile fragment gets it only if it has attached.
					Serializable data = intent.getSerializableExtra("object");
					if (data instanceof ContactItem)
					{
						messageFragmentRef.onResult(data);
						contactsFragmentRef.onResult(data);
						if(myFragmentRef != null)
						myFragmentRef.onResult(data);
					}
				}
				else if ("com.obvovik.CHAT_BACK_UPDATE_ITEM".equals(action))
				{
					Serializable data = intent.getSerializableExtra("object");
					if (data instanceof ContactItem)
					{
						messageFragmentRef.onResult(data);				
					}
				}
				else if ("com.obvovik.tt.TEAM_DELETED".equals(action))
				{
					// A deleted team reaches the message fragment with its id negated, following
					// the same convention as deleted users.
					Serializable data = intent.getSerializableExtra("object");
					if (data instanceof TeamInfo)
					{
						TeamInfo team = (TeamInfo)data;
						team.id = 0-team.id;
						messageFragmentRef.onResult(team);
						
					}
				}
				else if ("com.obvovik.tt.TEAM_DATA_READY".equals(action))
				{
					Serializable info = intent.getSerializableExtra("object");
					if (info instanceof ExtendedConfigState)
					{
						messageFragmentRef.onResult(info);
					}
				}
				else if ("com.obvovik.tt.TEAM_LIST_DOWN_LOAD_OK".equals(action))
				{
					// A finished team-list download goes to whichever of the message and contacts
					// fragments has attached.
					Serializable list = intent.getSerializableExtra("list");
					if (list != null)
					{
						if(messageFragmentRef != null)
							messageFragmentRef.onResult(list);
						if(contactsFragmentRef != null)
							contactsFragmentRef.onResult(list);
					}
				}
				else if ("com.obvovik.tt.FIRST_USERSETTING_GUIDENCE".equals(action))
				{
					// Shows the guidance text in a simple dialog; see showAlertDialog.
					String message = intent.getStringExtra("message");		
					if (!TextUtils.isEmpty(message))
					{
						showAlertDialog(message);
					}
				}
				else if ("com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_START".equals(action))
				{
					// Shows reconnect progress and asks both the chat and team services to
					// reconnect, but only when the message fragment has attached.
					if (messageFragmentRef != null) {
						messageFragmentRef.onResult(RECONNECT_PROGRESS_START);
						if (AppConfig.chatService != null)
							AppConfig.chatService.reconnect();
						if (AppConfig.teamService != null) {
							AppConfig.teamService.reconnect();
						}
					}
				}
				else if ("com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_END".equals(action))
				{
					if (messageFragmentRef != null) {
						messageFragmentRef.onResult(RECONNECT_PROGRESS_END);
					}
				}
				else if ("com.obvovik.tt.NETWORK_NOT_CONNECT".equals(action))
				{
					if (messageFragmentRef != null) {
						messageFragmentRef.onResult(NO_LOGIN_NO_NET);
					}
				}
				else if ("com.obvovik.tt.NEW_FRIEND_DATA_READY".equals(action))
				{
					Serializable newFriend = intent.getSerializableExtra("object");
					if (newFriend instanceof ContactItem)
					{
						messageFragmentRef.onResult(newFriend);
					}
				}else if ("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED".equals(action)) {
					// Web-page events are first forwarded whole to both web fragments. Then a
					// dealmsg/sendmsg event is turned into a news-card chat message.
					if (shopFragmentRef != null)
						shopFragmentRef.onResult(intent);
					if (workFragmentRef != null)
						workFragmentRef.onResult(intent);
					String modulename=intent.getStringExtra("module");
					String evtname=intent.getStringExtra("evt");
					String objstr=intent.getStringExtra("obj");
					JSONObject obj = null;
					// Without an "obj" payload there is nothing to turn into a message, so
					// handling stops after forwarding.
					if(TextUtils.isEmpty(objstr))
					{
						return;
					}
					try {
						obj = new JSONObject(objstr);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("JSAPI", "in JSBroadcastReceiver JSONException: " + e.toString());
					}catch (Exception ex) {
						Log.e("JSAPI", "in JSBroadcastReceiver allother: " + ex.toString());
					}
					Log.i("JSAPI", "in JSBroadcastReceiver module: " + modulename + ",evt:" + evtname + ",objstr:" + objstr);
					// The "tt" field names the target user and "msg" holds a JSON card with title,
					// image, url and message. Only the path with a non-empty tt builds and stores
					// a chat message; the teamid path does nothing.
					if(modulename.equals("dealmsg") && evtname.equals("sendmsg"))
					{
						final String tt= obj.optString("tt");
						String teamtuid = obj.optString("teamid");
						String chat = obj.optString("msg");
						Log.i("JSAPI", "in JSBroadcastReceiver tt: " + tt + ",msg=" + chat);
						try {
							JSONObject msgjson = new JSONObject(chat);
							Log.i("JSAPI", "in JSBroadcastReceiver msgjson: " + msgjson);
							if (msgjson != null) {
								ChatEvent cevent = new ChatEvent();
								cevent.name = msgjson.optString("title");
								cevent.title = msgjson.optString("title");
								cevent.image = msgjson.optString("image");
								cevent.url = msgjson.optString("url");
								cevent.desc = msgjson.optString("message");
								cevent.type = ContentType.ImageUrl;
								if (!TextUtils.isEmpty(tt)) {
									JSONObject contentJsonObject = new JSONObject();
									contentJsonObject.put("title", cevent.title);
									contentJsonObject.put("desc", cevent.desc);
									contentJsonObject.put("type", cevent.type);
									contentJsonObject.put("image", cevent.image);
									contentJsonObject.put("url", cevent.url);

									final ChatMessage chatMessage = new ChatMessage();
									// receiverId is filled with the current timestamp. The message
									// is stored as an incoming, unread news message with status 0.
									chatMessage.receiverId = TimeUtils.getCurrentTimestamp();
									chatMessage.content = contentJsonObject.toString();
									chatMessage.incoming = true;
									chatMessage.msgType = MessageType.NEWS_CHAT_MSG.getValue();
									chatMessage.read = false;
									chatMessage.status = 0;

									// A positive uid means the user is already known, so the
									// message is saved under that owner right away; this path
									// sends no broadcast.
									int uid = userIdResolver.findUidByName(tt);

									if (uid > 0) {
										Log.i("JSAPI", "uid = " + uid);
										chatMessage.ownerId = uid;
										MessageStore.getInstance(appContext).saveChatMessage(chatMessage);
									} else {
										Log.i("JSAPI", "tt" + tt + "不是当前好友，需要添加好友");
										// For an unknown user, AddContactThread looks the user up,
										// and its result comes back to this handler with what 0
										// and the response text in obj.
										AddContactThread thread = new AddContactThread(tt, new Handler() {
											@Override
											public void handleMessage(Message msg) {
												switch (msg.what) {
													case 0: {
														String msgcontent = msg.obj.toString();
														Log.i("JSAPI", "msgcontent = " + msgcontent);
														// The first parsed result supplies the owner id,
														// taken from its count field. An empty result means
														// nothing is saved.
														List<ItemData> result = AddFriendsSearchActivity.parseUsers(msgcontent);
														if (result.size() > 0) {
															int useid = result.get(0).count;

															// The user is checked again because the lookup ran
															// asynchronously and the contact may have been added
															// in the meantime. Only a still-unknown user is
															// created as a stranger, gets an avatar download
															// queued, and is sent to the server with
															// USERDATA_EDIT.
															if (userIdResolver.findUidByName(tt) <= 0) {
																ContactItem newuser = new ContactItem();
																newuser.userInfo.sessionId = result.get(0).count;
																newuser.userInfo.nickname = result.get(0).title;
																newuser.userInfo.signature = result.get(0).summary;
																newuser.userInfo.account = result.get(0).subtitle;
																newuser.userInfo.token = result.get(0).key;
																newuser.userInfo.sequence = FriendType.STRANGER.getValue();

																AvatarDownloader.getInstance(appContext).queueContactAvatar(newuser);

																TextPacket user = ChatConnection.getInstance(appContext).getUser();
																UserModule module = new UserModule(appContext);
																module.setLoginInfo(user);
																module.setUserInfo(newuser.userInfo);
																module.startRequest(SyncOperation.USERDATA_EDIT.getCode());
															}

															Log.i("JSAPI", "msgcontent userid = " + useid);
															chatMessage.ownerId = useid;
															MessageStore.getInstance(appContext).saveChatMessage(chatMessage);
															// After saving, the message is broadcast as a
															// COMMON_OBJECT_ACTION object, which this receiver's
															// final else branch forwards to the message and
															// contacts fragments.
															Intent intent3 = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
															intent3.putExtra("object", chatMessage);
															appContext.sendBroadcast(intent3);
														}
														break;
													}
												}
											}
										});
										thread.start();
									}
								} else if (TextUtils.isEmpty(teamtuid)) {

								}

							}
						}catch (Exception ex)
						{
							LogUtils.logInfoAndSave("tt","广播发合同时出错："+ex.toString());
						}
					}
				} 
				else
				{
					// Handles COMMON_OBJECT_ACTION and every other registered action that has no
					// branch of its own, by forwarding any "object" extra to the message and
					// contacts fragments.
					Serializable data = intent.getSerializableExtra("object");
					Log.i("tt", "收到COMMON_OBJECT_ACTION广播:" + data);
					if (data != null)
					{
						messageFragmentRef.onResult(data);
						contactsFragmentRef.onResult(data);
					}
				}
			}
			catch (Exception ex)
			{
				Log.e("tt", "MainActivity MessageReceiver onReceive error catched:" + ex.toString());
			}
		}
	}
	/**
	 * Records each fragment as a ResultCallback by type. The two web fragments are told apart by
	 * URL: the one at yunworkPath is the work page, and any other is the shop page. Exceptions
	 * here are swallowed so attaching always continues.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			if (fragment instanceof MessageFragment) {
				messageFragmentRef = (ResultCallback) fragment;
			} else if (fragment instanceof ContactFragment) {
				contactsFragmentRef = (ResultCallback) fragment;
			} else if (fragment instanceof HomeMineFragment) {
				myFragmentRef = (ResultCallback) fragment;
			} else if (fragment instanceof WebBrowserFragment) {
				WebBrowserFragment wbf = (WebBrowserFragment) fragment;
				if (wbf.getUrl().equals(AppConfig.yunworkPath)) {
					workFragmentRef = (ResultCallback) fragment;
				}  else {
					shopFragmentRef = (ResultCallback) fragment;
				}
			}
		}
		catch (Exception e){}
		super.onAttachFragment(fragment);
	}
	/**
	 * Results sent to the activity itself have no visible effect; a string is only converted with
	 * toString.
	 */
	@Override
	public void onResult(Object data){
		if(data instanceof  String){
			data.toString();
		}
	}

	/**
	 * A first back press moves the whole task to the background instead of finishing, so the
	 * activity and its connections stay alive; settings are nulled so the next onResume reloads
	 * them. Repeated and other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			Log.i("tt", " BACK键被长按");
			moveTaskToBack(true);
			AppConfig.settings = null;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * For REQUEST_CODE_SHOP results with data, an "action" of refresh or close is turned into
	 * SHOP_REFRESH or SHOP_CLOSE and sent to both web fragments.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_CODE_SHOP && data != null)
		{
			String action = data.getStringExtra("action");
			if ( action.equals(MainActivity.ACTION_REFRESH) )
			{
				shopFragmentRef.onResult(MainActivity.SHOP_REFRESH);
				workFragmentRef.onResult(MainActivity.SHOP_REFRESH);
			}
			else if ( action.equals("close") )
			{
				shopFragmentRef.onResult(MainActivity.SHOP_CLOSE);
				workFragmentRef.onResult(MainActivity.SHOP_CLOSE);
			}
		}
	}

	/**
	 * Each attached web fragment gets its own CallRequest for the same action, params and
	 * callback. The method always returns true.
	 */
	public boolean dispatchJsCallback(String actionName, JSONArray params, JsBridge.JsCallback callback)
	{
		if (shopFragmentRef != null)
		{
			CallRequest request = new CallRequest(actionName, params, callback);
			shopFragmentRef.onResult(request);
		}
		if (workFragmentRef != null)
		{
			CallRequest request = new CallRequest(actionName, params, callback);
			workFragmentRef.onResult(request);
		}
		return true;
	}

	/**
	 * The login message is stored in the static lastMessage and forwarded to each attached web
	 * fragment. The method always returns true.
	 */
	public boolean dispatchLoginMessage(String message)
	{
		if (shopFragmentRef != null)
		{
			lastMessage = message;
			shopFragmentRef.onResult(lastMessage);
		}
		if (workFragmentRef != null)
		{
			lastMessage = message;
			workFragmentRef.onResult(lastMessage);
		}
		return true;
	}
	
	/*********
	 * Home键监听
	 ***********************/
	private void initHomeKeyWatcher(){
		// Pressing home or recents nulls the cached settings and records ttapplication.startTime;
		// onResume uses that time for its TIMEOUT check. Unregistered in onDestroy.
		homeKeyWatcher = new HomeKeyWatcher(this);
		homeKeyWatcher.setCallback(new HomeKeyWatcher.HomeKeyListener(){

			@Override
			public void onHomeKeyPressed() {
				Log.i("tt", " HOME键被按下");
				AppConfig.settings = null;
				ttapplication.startTime = TimeUtils.getCurrentTimestamp();
			}

			@Override
			public void onRecentAppsPressed() {
				Log.i("tt", " HOME键被长按");
				AppConfig.settings = null;
				ttapplication.startTime = TimeUtils.getCurrentTimestamp();				
			}});
		homeKeyWatcher.register();
	}

	///////////检查更新///////
	@SuppressLint("HandlerLeak")
	Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Routes the update-check outcome. -1 routes after splashDelayMillis, so the splash
			// stays up for 2 seconds. 4, 5 and -999 route at once. 0 carries version data. Any
			// other code does nothing.
			switch (msg.what)
			{
			case -1:
				new Handler().postDelayed(new Runnable() {
					public void run() {
						routeToLoginOrMain();
					}
				}, splashDelayMillis);

				break;
				case 4:
					routeToLoginOrMain();
					break;
			case 0:
				// obj is expected to be "version,flag"; for example, "2.1.0,1" gives latestVersion
				// "2.1.0" and a forced update. A missing or non-numeric flag, as in "2.1.0" alone,
				// throws inside the try block and the app routes on without a dialog.
				String[] versionData = (msg.obj.toString()).split(",");
				latestVersion=versionData[0];
				try {
					mustUpdate = toForceUpdateFlag(Integer.valueOf(versionData[1]));
					if(needsVersionUpdate())
					{
						if(mustUpdate==false)
						{
							updateManager.showUpdataDialog(latestVersion);
						}
						else{
							updateManager.showMustUpdateDialog(latestVersion);
						}
					}
					else{
						routeToLoginOrMain();
					}
				}catch(Exception ex)
				{
					routeToLoginOrMain();
				}
				break;
			case 5:
				routeToLoginOrMain();
				break;

			case -999:
				routeToLoginOrMain();
				break;
			default:
				break;
			}
		}
	};


		/**
		 * Set from the server flag in updateHandler; it picks the forced or the optional update
		 * dialog.
		 */
		boolean mustUpdate=false;
		UpdateManager updateManager=null;
		/**
		 * Built during construction with this activity. It holds the credentials from loginAndBind
		 * and supplies the account used in bindSessionLogin.
		 */
		private  LoginManager loginManager=new LoginManager(this);
		/**
		 * A what of 0 opens LoginActivity and finishes this activity; other codes are ignored.
		 */
		Handler loginHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
						Intent targetIntent = new Intent(MainActivity.this, LoginActivity.class);
						MainActivity.this.startActivity(targetIntent);
						closeActivity();
						break;

					default:
						break;
				}
				super.handleMessage(msg);
			}
		};
	
	
	// 版本检查
	public boolean needsVersionUpdate() {
		// Compares the installed versionName with latestVersion from the update check, using
		// AppUtils.isVersionNewer.
		String localVersion = getAppVersionName(appContext);
		if(AppUtils.isVersionNewer(localVersion, latestVersion)==true)
		{
			return true;
		}
		return false;
	}
	
	// 获取当前软件版本
	public  static String getAppVersionName(Context context) {
    // When the package info cannot be read, a fixed placeholder text is returned instead of a
    // version number.
    String versionName = "";
    try {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        versionName = pi.versionName;
    } catch (Exception e) {
        e.printStackTrace();
        versionName ="版本号未知";
    	}
    return versionName;
	 }
	// 强制更新检查
	public Boolean toForceUpdateFlag(int updateFlag)
	{
		// Only a flag of exactly 1 means a forced update; every other value, including 0 and
		// negatives, gives false.
		if(updateFlag==1)
		{
			return true;
		}
		return false;
	}
	
	////////////访问相关////////
	public void loginAndBind(String accountString, String password)
	{
		// If hashing the credentials throws NoSuchAlgorithmException, the error is only printed
		// and connect is still called. The splash is hidden splashDelayMillis after the connect is
		// started.
		try {
			loginManager.setCredentials(accountString,password);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		loginManager.connect();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				splashScreen.setVisibility(View.GONE);
			}
		}, splashDelayMillis);

	}
	/**
	 * Runs once a session is bound. It sets up push, requests a download of the user's data, and
	 * copies the account's title, remark and subject into Urls.lastPacket as name, extra and id
	 * for the JS API.
	 */
	public void bindSessionLogin()
	{
		initPush();
		UserModule event = new UserModule(this);
		event.setLoginInfo(loginManager.getAccount());
		event.startRequest(SyncOperation.USERDATA_DOWN.getCode());
		Urls.lastPacket = new Packet();
		Urls.lastPacket.name = this.loginManager.getAccount().title;
		Urls.lastPacket.extra = this.loginManager.getAccount().remark;
		Urls.lastPacket.id = this.loginManager.getAccount().subject;

	}
	/**
	 * Signals each attached native fragment that login data has arrived.
	 */
	public void notifyLoginDataDown()
	{
		if (messageFragmentRef != null)
		{
			messageFragmentRef.onResult(LOGIN_DOWN_DATA_READY);
		}
		if(contactsFragmentRef != null)
		{
			contactsFragmentRef.onResult(OK_LOGIN_DOWN_DATA);
		}
		if(myFragmentRef != null)
		{
			myFragmentRef.onResult(OK_LOGIN_DOWN_DATA);
		}
	}
	public void showLoginFailReason(String message)
	{
		//登录失败
		LoginFailReasonUtil loginFailReasonUtil = new LoginFailReasonUtil(appContext);
		loginFailReasonUtil.failLoginCallback(message);
	}

	/**
	 * Only the message fragment shows the offline state.
	 */
	public void notifyNoNet()
	{
		if (messageFragmentRef != null)
		{
			messageFragmentRef.onResult(NO_LOGIN_NO_NET);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must press a button. show() runs before
	 * setContentView because the dialog installs its own content when first shown, which would
	 * replace a layout set earlier. Both buttons call CallbackManager.callback, which the
	 * ONLINE_SOMEWHERE listener handles by logging out.
	 */
	public void showForcedLogoutDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
		dialog.setCancelable(false);
		dialog.show();
		
		Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_alert);
		Button button = (Button) window.findViewById(R.id.btn_dialog_alert_ok);
		TextView tv = (TextView) window.findViewById(R.id.tv_dialog_alert_message);
		String alert = "您好，由于您的账号在其他设备上登录，已被强制退出！\r\n";
		tv.setText(alert);
		
		button.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v)
			{
				CallbackManager callbackManager = CallbackManager.getInstance(appContext);
				callbackManager.callback("");
			}
		});

		LinearLayout buttonCancel = (LinearLayout) window.findViewById(R.id.btn_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				CallbackManager callbackManager = CallbackManager.getInstance(appContext);
				callbackManager.callback("");
			}
		});
	}
	
	/**
	 * Uses the same dialog_alert layout as the forced-logout dialog, but both buttons only cancel
	 * the dialog.
	 */
	public void showAlertDialog(String message)
	{
		final AlertDialog dialog = new AlertDialog.Builder(appContext).create();
		dialog.setCancelable(false);
		dialog.show();
		
		Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_alert);
		Button button = (Button) window.findViewById(R.id.btn_dialog_alert_ok);
		TextView tv = (TextView) window.findViewById(R.id.tv_dialog_alert_message);
		tv.setText(message);
		
		button.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		
		LinearLayout buttonCancel = (LinearLayout) window.findViewById(R.id.btn_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
	}
	/**
	 * Decides at startup whether to log in again or go to LoginActivity. With a current user whose
	 * chat service holds a user with a subject, it logs in with that subject. With only a stored
	 * login packet, it uses the packet's title and subject. Before logging in, each path restores
	 * the user file, reloads settings, upgrades the account database and binds local data.
	 * Settings that fail to load count as auto-login being on.
	 */
	private void routeToLoginOrMain() {
		TextPacket packet = null;
		List<TextPacket> packets = LoginInfoHelper.get(MainActivity.this);
		if (packets != null && packets.size() > 0)
			packet = packets.get(packets.size() - 1);
		if (AppConfig.currentUser != null && !TextUtils.isEmpty(AppConfig.currentUser.account)) {
			if (AppConfig.chatService != null && AppConfig.chatService.getUser() != null && !TextUtils.isEmpty(AppConfig.chatService.getUser().subject)) {
				if (packet != null) {
					if (AppConfig.currentUser == null) {
						AppConfig.currentUser = new UserInfoPacket();
					}
					AppConfig.currentUser.account = packet.title;
					String filePath = StoragePaths.getDocumentFilePath(StoragePaths.USER_FILE, AppConfig.currentUser.account, true);
					String userStr = FileUtils.readFile(filePath);
					MessageStore.getInstance(this.appContext).updateCurrentUser(userStr);
					AppConfig.settings = Settings.getInstance().load();
					if (AppConfig.settings != null && !AppConfig.settings.autoLogin) {
						redirectToLoginDelayed();
						return;
					}
					DBHelper.upgrade(appContext, AppConfig.currentUser.account);
					notifyLocalDataBound();
					// In this case the password comes from the chat service's user, not from the
					// stored packet.
					loginAndBind(AppConfig.currentUser.account, AppConfig.chatService.getUser().subject);
				} else {
					redirectToLoginDelayed();
				}
			} else if (packet != null) {
				if (AppConfig.currentUser == null) {
					AppConfig.currentUser = new UserInfoPacket();
				}
				AppConfig.currentUser.account = packet.title;
				String filePath = StoragePaths.getDocumentFilePath(StoragePaths.USER_FILE, AppConfig.currentUser.account, true);
				String userStr = FileUtils.readFile(filePath);
				MessageStore.getInstance(this.appContext).updateCurrentUser(userStr);
				AppConfig.settings = Settings.getInstance().load();
				if (AppConfig.settings != null && !AppConfig.settings.autoLogin) {
					redirectToLoginDelayed();
					return;
				}
				DBHelper.upgrade(appContext, AppConfig.currentUser.account);
				notifyLocalDataBound();
				loginAndBind(packet.title, packet.subject);
			} else {
				redirectToLoginDelayed();
			}
			// Runs on every path of this outer branch except the two that return early when
			// auto-login is off.
			new PostLoginThread().start();
		} else if (packet != null) {
			if (AppConfig.currentUser == null)
			{
				AppConfig.currentUser = new UserInfoPacket();
			}

			AppConfig.currentUser.account = packet.title;
			String filePath = StoragePaths.getDocumentFilePath(StoragePaths.USER_FILE, AppConfig.currentUser.account, true);
			String userStr = FileUtils.readFile(filePath);
			MessageStore.getInstance(this.appContext).updateCurrentUser(userStr);
			AppConfig.settings = Settings.getInstance().load();
			if (AppConfig.settings != null && !AppConfig.settings.autoLogin) {
				redirectToLoginDelayed();
			} else {
				DBHelper.upgrade(appContext, AppConfig.currentUser.account);
				loginAndBind(packet.title, packet.subject);
				// Here loginAndBind runs before notifyLocalDataBound, the reverse of the other two
				// branches.
				notifyLocalDataBound();
			}
		} else {
			redirectToLoginDelayed();
		}
	}

	/**
	 * Waits splashDelayMillis so the splash stays visible, then opens LoginActivity and finishes
	 * this activity.
	 */
	private void redirectToLoginDelayed() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent i = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(i);
				// close this activity
				finish();
			}
		}, splashDelayMillis);
	}
	/**
	 * Tells the message and contacts fragments to show locally stored data before the server login
	 * finishes.
	 */
	private void notifyLocalDataBound() {
		if (messageFragmentRef != null) {
			messageFragmentRef.onResult(BIND_LOCAL_DATA);
		}
		if (contactsFragmentRef != null) {
			contactsFragmentRef.onResult(BIND_LOCAL_DATA);
		}
	}


}
