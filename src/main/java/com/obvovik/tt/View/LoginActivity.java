/*
 * Drives the login screen: it binds the account and password fields, a dropdown of remembered
 * accounts, and buttons that either start a login through LoginManager or open the register and
 * password-recovery pages in MyWebBrowserActivity. Remembered accounts come from LoginInfoHelper
 * as TextPacket entries whose title is the account and whose subject is the saved password. These
 * entries fill the dropdown and, together with Settings, prefill the form or submit it
 * automatically. onCreate binds views before listeners and builds the account list before the
 * dropdown and the prefill, because each later step reads fields that the earlier ones set. A
 * broadcast receiver handles account deletion and hybrid autologin requests, and login state is
 * shared through static fields on AppConfig and Urls.
 */
package com.obvovik.tt.View;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.obvovik.jsapi.packet.Packet;
import com.obvovik.jsapi.core.JsApiBridge;
import com.obvovik.jsapi.core.Urls;
import com.obvovik.tt.Base.AccountDropdownAdapter;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ClearEditText;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.LoginFailReasonUtil;
import com.obvovik.tt.Utils.LoginInfoHelper;
import com.obvovik.tt.async.LoginManager;
import com.obvovik.tt.async.UserModule;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.Settings;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private Button loginButton;
	private Button registerButton;
	private Button forgetButton;
	private ClearEditText accountEdit;
	private ClearEditText passwordEdit;
	/**
	 * Built with this activity as its context; the public onAccountVerified, goToMain and
	 * showLoginFailure methods are not called from inside this class.
	 */
	private LoginManager loginController = new LoginManager(this);
	private ImageView dropdownButton;
	private PopupWindow dropdownPopup = null;
	private ListView dropdownList = null;
	private AccountDropdownAdapter dropdownAdapter = null;
	/**
	 * Only fillLastAccount sets this, and only when at least one remembered account exists; until
	 * then the dropdown arrow does nothing.
	 */
	private boolean dropdownReady = false;
	/**
	 * Holds one map per remembered account, keyed "number" with the account title, in the same
	 * order as accounts so that list positions line up.
	 */
	private List<Map<String, Object>> accountMaps;
	private Context context;
	/**
	 * Replaced by buildAccountMaps and by the receiver; onItemClick indexes into it by dropdown
	 * position.
	 */
	private List<TextPacket> accounts = new ArrayList<TextPacket>();
	private ImageView faceImage;
	private LoginReceiver receiver;
	private UserModule sessionSyncer = new UserModule(this);
	private ProgressBar progressBar;
	private com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD progressHud;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		context = this;
		progressHud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(this);
		// Stored in a static field on the application class, so other screens read the scale
		// computed here.
		ttapplication.scaleAverage = ttapplication.computeScreenScale(this);

		bindViews();
		bindListeners();
		refreshAccountMaps();
		setupDropdown();
		registerBroadcastReceiver();
		// Later steps write into currentUser.account, so it must exist before any fill method
		// runs.
		if (AppConfig.currentUser == null) {
			AppConfig.currentUser = new UserInfoPacket();
		}

		// An "logout" action clears the static activity and settings, then prefills the last
		// account with auto-login suppressed. Any other value, or no action, goes through
		// fillFromIntent.
		String action = getIntent().getStringExtra("action");
		if (!TextUtils.isEmpty(action)) {
			if (action.equals("logout")) {
				AppConfig.currentActivity = null;
				AppConfig.settings = null;
				fillLastAccount(action);
			} else {
				fillFromIntent(action);
			}
		} else {
			fillFromIntent("normal");
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("tt", "Login界面 onDestroy");
		// The receiver is null if registration never happened, and unregistering in that case
		// would throw.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	public void registerBroadcastReceiver() {
		receiver = new LoginReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.setPriority(1000);
		localIntentFilter.addAction("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
		localIntentFilter
				.addAction("com.obvovik.tt.DROPBOX_SEND_LOGIN_DELEACCOUNT");
		// From API 33 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, localIntentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, localIntentFilter);
		}
	}

	/**
	 * 登录信息接口/hybird接口
	 * 
	 * @param action
	 */
	public void fillFromIntent(String action) {
		Intent hybirdIntent = getIntent();
		String loginUser = hybirdIntent.getStringExtra("user");
		String loginPass = hybirdIntent.getStringExtra("pass");
		// Both extras are required. If either is missing, the form falls back to the last
		// remembered account. performClick runs loginClickListener at once, so validation and
		// connect happen here.
		if (loginUser != null && loginPass != null) {
			accountEdit.setText(loginUser);
			passwordEdit.setText(loginPass);
			AppConfig.currentUser.account = loginUser;
			AppConfig.settings = Settings.getInstance().load();
			loginButton.performClick();

			showProgress();

		} else {
			fillLastAccount(action);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check ignores a held key. The user is sent to the home screen and the
		// process then exits, so super.onKeyDown is never reached for back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);

			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 准备下拉
	 */
	private void setupDropdown() {
		View localView = getLayoutInflater().inflate(R.layout.dropbox, null);
		dropdownList = (ListView) localView.findViewById(R.id.list);
		dropdownList.setOnItemClickListener(this);

		// The popup is focusable and touchable outside; giving it a background drawable lets
		// outside touches dismiss it.
		dropdownPopup = new PopupWindow(localView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		dropdownPopup.setOutsideTouchable(true);
		dropdownPopup.setBackgroundDrawable(new BitmapDrawable());
		if (dropdownPopup != null) {
			// The adapter gets accountMaps as it was at the last refresh, so the receiver calls
			// setupDropdown again after rebuilding the list.
			dropdownAdapter = new AccountDropdownAdapter(this, dropdownPopup,
					accountMaps);
		}
		dropdownList.setAdapter(dropdownAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A position maps into accounts because both lists are built in the same loop order. An
		// empty list skips setting the text but still dismisses the popup.
		if (accounts != null) {
			if (accounts.size() > 0) {
				String account = accounts.get(position).title;
				accountEdit.setText(account);
			}

			dismissDropdown();
		}
	}

	// 账号信息
	private List<Map<String, Object>> buildAccountMaps() {
		List<Map<String, Object>> accountMaps = new ArrayList<Map<String, Object>>();
		// This call also overwrites the accounts field, so refreshAccountMaps refreshes both lists
		// together.
		accounts = LoginInfoHelper.get(this);

		// On null, an empty list is returned and accounts stays null. onItemClick, fillLastAccount
		// and syncSelectedAccount then skip their lookups.
		if (accounts == null) {
			Log.i("loadData0000", "memberBaseInfos == null");
		} else {
			for (int i = 0; i < accounts.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("number", accounts.get(i).title);
				accountMaps.add(map);
			}
		}
		return accountMaps;
	}

	private void dismissDropdown() {
		dropdownPopup.dismiss();
	}

	private void bindViews() {
		loginButton = (Button) findViewById(R.id.login);
		registerButton = (Button) findViewById(R.id.register);
		forgetButton = (Button) findViewById(R.id.forget);
		accountEdit = (ClearEditText) findViewById(R.id.account);
		passwordEdit = (ClearEditText) findViewById(R.id.password);
		faceImage = (ImageView) findViewById(R.id.imgFace);
		dropdownButton = (ImageView) findViewById(R.id.dropdown_button);
		accountEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		passwordEdit.setTextColor(getResources().getColor(R.color.black));
		accountEdit.setTextColor(getResources().getColor(R.color.black));
	}

	private void bindListeners() {
		loginButton.setOnClickListener(loginClickListener);
		registerButton.setOnClickListener(registerClickListener);
		forgetButton.setOnClickListener(forgetClickListener);
		dropdownButton.setOnClickListener(dropdownClickListener);
		// Every later setText on the account field, including the ones made in code, fires this
		// watcher. Each fill therefore also refreshes the face image and the password.
		accountEdit.addTextChangedListener(accountWatcher);
	}

	private void refreshAccountMaps() {
		accountMaps = buildAccountMaps();
	}

	/**
	 * The last entry is treated as the most recent account. For example, with accounts [a, b], b's
	 * title goes into the field, and the watcher fires before the explicit password fill below.
	 */
	public void fillLastAccount(String action) {
		if (accounts != null) {
			int iSize = accounts.size();
			if (iSize > 0) {
				String LastAccount = accounts.get(iSize - 1).title;
				String LastPassword = accounts.get(iSize - 1).subject;

				AppConfig.currentUser.account = LastAccount;
				AppConfig.settings = Settings.getInstance().load();
				// 跟新UI
				accountEdit.setText(LastAccount);
				dropdownReady = true;

				// savePassword gates filling the password, and autoLogin further gates the
				// automatic click, which is skipped for "logout".
				if (AppConfig.settings.savePassword) {
					passwordEdit.setText(LastPassword);

					if (AppConfig.settings.autoLogin
							&& !"logout".equals(action)) {
						loginButton.performClick();
						if (progressHud != null) {
							progressHud.dismiss();
						}
					} else {
						if (AppConfig.currentActivity != null) {
						}
					}
				}
			}
			// This runs whenever accounts is non-null, even if it is empty, so the default face is
			// shown.
			updateFaceImage();
		}
	}

	private TextWatcher accountWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			updateFaceImage();
			syncSelectedAccount();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * A linear search takes the first entry whose title equals the typed text. With no match the
	 * password stays "", so typing an unknown account clears the password field when savePassword
	 * is set.
	 */
	private void syncSelectedAccount() {
		AppConfig.currentUser.account = accountEdit.getText().toString();
		AppConfig.settings = Settings.getInstance().load();
		String LastPassword = "";
		if (accounts != null && accounts.size() > 0) {
			int accountsizes = accounts.size();
			for (int j = 0; j < accountsizes; j++) {
				if (accounts.get(j).getTitle()
						.equals(AppConfig.currentUser.account)) {
					LastPassword = accounts.get(j).subject;
					break;
				}
			}
		}
		if (AppConfig.settings.savePassword) {
			passwordEdit.setText(LastPassword);
		}
	}

	/**
	 * 跟新头像状态
	 */
	private void updateFaceImage() {
		// The icon path is keyed by the current account text, so the face changes as the user
		// types.
		String userIcon = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, 
				accountEdit.getText().toString());

		if (new File(userIcon).exists()) {
			Bitmap bmp = RoundBitmapUtils
					.roundCorners(BitmapFactory.decodeFile(userIcon));
			faceImage.setImageBitmap(bmp);
			float scale = getResources().getDisplayMetrics().density;
			ViewGroup.LayoutParams lp = faceImage.getLayoutParams();
			// The size is 90 dp converted to pixels, rounded by adding 0.5 before the int cast. At
			// density 2.0: 90 * 2 + 0.5 = 180.5, which gives 180 px.
			lp.width = (int) (90 * scale + 0.5f);
			lp.height = (int) (90 * scale + 0.5f);
			faceImage.setLayoutParams(lp);
		} else {
			// The default face leaves the layout size unchanged from the previous state.
			Bitmap bmp = RoundBitmapUtils.roundCorners(BitmapFactory
					.decodeResource(getResources(), R.drawable.defaultface));
			faceImage.setImageBitmap(bmp);
		}
	}

	private View.OnClickListener dropdownClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (dropdownReady) {
				showDropdown(view);
			}
		}
	};
	/** 登录按钮事件 */
	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Boolean isError = false;
			String AccountStr = accountEdit.getText().toString();
			String PwdStr = passwordEdit.getText().toString();
			// When both fields are empty, one combined dialog is shown. Otherwise each empty field
			// gets its own dialog, and any error stops the login.
			if (TextUtils.isEmpty(AccountStr) && TextUtils.isEmpty(PwdStr)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("输入问题").setMessage("账号密码不能空！")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", null);
				builder.show();
				isError = true;
			} else {
				if (TextUtils.isEmpty(AccountStr)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("输入问题").setMessage("账号不能空！")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", null);
					builder.show();
					isError = true;
				}
				if (TextUtils.isEmpty(PwdStr)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("输入问题").setMessage("密码不能空！")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", null);
					builder.show();
					isError = true;
				}
			}
			if (isError == false) {
				try {
					loginController.setCredentials(AccountStr, PwdStr);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				loginController.connect();
				hideProgress();
			}
		}

	};
	/** 注册按钮事件 */
	private View.OnClickListener registerClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent = new Intent(context, MyWebBrowserActivity.class);
			intent.putExtra("url", AppConfig.regPagePath);
			intent.putExtra("type", MyWebBrowserActivity.HAVE_TITLE);
			intent.putExtra("title", "注册");
			startActivity(intent);
		}

	};
	/** 找回密码按钮事件 */
	private View.OnClickListener forgetClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent = new Intent(context, MyWebBrowserActivity.class);
			// The android parameter string is appended as the query part after "?".
			intent.putExtra("url", AppConfig.findPagePath + "?"
					+ AppConfig.androidParam);
			intent.putExtra("type", MyWebBrowserActivity.HAVE_TITLE);
			intent.putExtra("title", "找回密码");
			startActivity(intent);
		}

	};

	protected void showDropdown(View paramView) {
		// The popup is anchored under the clicked view, shifted 9 pixels down.
		dropdownPopup.showAsDropDown(paramView, 0, 9);
	}

	private void hideProgress() {
		progressHud.show();
	}

	private void showProgress() {
		progressHud.dismiss();
	}

	private void initUserSession() {
		// The account is handed to UserModule and a user-data download starts. The same account's
		// title, remark and subject are then copied into the static Urls.lastPacket as name, extra
		// and id.
		TextPacket acct = loginController.getAccount();
		sessionSyncer.setLoginInfo(acct);
		sessionSyncer.startRequest(SyncOperation.USERDATA_DOWN.getCode());
		
		// save last user	
		Urls.lastPacket = new Packet();
		Urls.lastPacket.name= loginController.getAccount().title;
		Urls.lastPacket.extra = loginController.getAccount().remark;
		Urls.lastPacket.id= loginController.getAccount().subject;
	}

	/**
	 * Both branches copy the account field into currentUser before the session setup, which reads
	 * the account from loginController.
	 */
	public void onAccountVerified() {
		if (AppConfig.currentUser == null) {
			AppConfig.currentUser = new UserInfoPacket();
			AppConfig.currentUser.account = accountEdit.getText().toString();
		} else {
			AppConfig.currentUser.account = accountEdit.getText().toString();
		}
		initUserSession();
	}

	public void goToMain() {
		showProgress();
		Intent intent = new Intent(context, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
		// finish then removes the login screen from the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("splashHide", "splashHideFlag");
		startActivity(intent);
		finish();
	}

	// failed flag
	public void showLoginFailure(String msg) {
		showProgress();
		// The raw failure message is passed to LoginFailReasonUtil, which handles how it is shown.
		LoginFailReasonUtil util = new LoginFailReasonUtil(context);
		util.failLogin(msg);
	}
	
	/**
	 * This is an inner class so it can reach the activity's fields and views directly.
	 */
	public class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent paramIntent) {
			String Action = paramIntent.getAction();
			if ("com.obvovik.tt.DROPBOX_SEND_LOGIN_DELEACCOUNT"
					.equals(Action)) {
				// Deletion rebuilds the maps and a new popup and adapter. If the deleted name is
				// the one in the field, both fields are cleared.
				refreshAccountMaps();
				setupDropdown();
				String DelName = paramIntent.getStringExtra("message");
				if (!TextUtils.isEmpty(DelName)) {
					if (DelName.equals(accountEdit.getText().toString())) {
						accountEdit.setText("");
						passwordEdit.setText("");
					}
				}
				accounts = LoginInfoHelper.get(LoginActivity.this.context);
			}
			if ("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED".equals(Action)) {
				String acct = paramIntent.getStringExtra("module");
				String business = paramIntent.getStringExtra("evt");
				String loginUser = paramIntent.getStringExtra("user");
				String loginPass = paramIntent.getStringExtra("pass");

				// Only module "login" with evt "autologin" is handled. With user and pass, the
				// form is filled, login is clicked and "ok" is returned. With only user, the
				// account is set and the password cleared after the watcher may have filled a
				// stored one, with no login. With neither, "param failed" is returned.
				if (acct.equals("login") && business.equals("autologin")) {
					if (!TextUtils.isEmpty(loginUser)
							&& !TextUtils.isEmpty(loginPass)) {
						accountEdit.setText(loginUser);
						passwordEdit.setText(loginPass);
						AppConfig.currentUser.account = loginUser;
						AppConfig.settings = Settings.getInstance().load();
						loginButton.performClick();
						JsApiBridge.getInstance().sendResult("ok");
					} else if (!TextUtils.isEmpty(loginUser)) {
						accountEdit.setText(loginUser);
						passwordEdit.setText("");
						AppConfig.currentUser.account = loginUser;
						AppConfig.settings = Settings.getInstance().load();

						JsApiBridge.getInstance().sendResult("ok");

					} else {
						JsApiBridge.getInstance().sendResultWithData("param failed", null);
					}
				}
			}
		}

	}
}
