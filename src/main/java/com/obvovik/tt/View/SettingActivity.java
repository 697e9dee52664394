/*
 * A settings screen that binds three toggles to the shared AppConfig.settings object and saves
 * after each toggle change. It also offers back, about, cache clearing, logout and, when
 * DebugConfig.logEnabled is set, a manual web-app update from a zip file the user picks. One
 * listener handles every toggle event: it keeps save-password and auto-login consistent, and it
 * sends the switching off of gestures through a password-check dialog. Logout closes the main
 * activity, clears cookies, the helper, the cached packet and the push registration, and drops the
 * settings reference. It then opens LoginActivity.
 */
package com.obvovik.tt.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.obvovik.jsapi.core.CallbackManager;
import com.obvovik.jsapi.core.Urls;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.FXAlertDialog;
import com.obvovik.tt.R;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.utils.FileUtils;
import com.obvovik.utils.Md5Util;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.ZipUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class SettingActivity extends BaseActivity {

    private ToggleButton savePassToggle = null;
    private ToggleButton autoLoginToggle = null;
    private ToggleButton gestureToggle = null;
    private RelativeLayout aboutLayout = null;
    /**
     * Reassigned each time the gesture password dialog opens; only that dialog's title uses it.
     */
    private TextView dialogTitleView;

    /**
     * The same object as this activity, kept for building dialogs, intents and singletons inside
     * anonymous listeners.
     */
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setttings);
        context = this;
        aboutLayout = (RelativeLayout) findViewById(R.id.rl_AboutTT);
        savePassToggle = (ToggleButton) findViewById(R.id.tgbtnSavePass);
        autoLoginToggle = (ToggleButton) findViewById(R.id.tgbtnAutoLogin);
        gestureToggle = (ToggleButton) findViewById(R.id.tgbtnOpenGestrue);
        LinearLayout backButton = (LinearLayout) findViewById(R.id.btnBack);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                finish();
            }

        });
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SettingActivity.this, AboutTTActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout btnCacheClear = (RelativeLayout) findViewById(R.id.btnCacheClear);
        btnCacheClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                showClearCacheDialog();
            }
        });
        RelativeLayout btnLogout = (RelativeLayout) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                logout();
            }
        });
        RelativeLayout btnUpdateWebApp = (RelativeLayout) findViewById(R.id.btnUpdateWebAPP);
        btnUpdateWebApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // choose a file
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // The picked file comes back through onActivityResult, which acts on the result
                // code alone and does not check this request code of 1.
                startActivityForResult(intent, 1);
            }
        });
        // The update-from-zip row is hidden unless logging is enabled; its click handler is
        // attached either way.
        if (!DebugConfig.logEnabled) {
            btnUpdateWebApp.setVisibility(View.GONE);
        }
        // Listeners are attached before restoring, so each restored change also runs the listener
        // and saves settings again. Restoring the gesture toggle to off never opens the password
        // dialog, because that branch needs gestureEnabled to be true.
        savePassToggle.setOnCheckedChangeListener(checkedChangeListener);
        autoLoginToggle.setOnCheckedChangeListener(checkedChangeListener);
        gestureToggle.setOnCheckedChangeListener(checkedChangeListener);
        restoreToggleStates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks for confirmation, then deletes the cache directory named after the current user's
     * account. On success it logs out; on failure the user stays logged in and sees an error hint.
     */
    private void showClearCacheDialog() {
        String message = "本操作会清空当前用户的缓存数据，清空完成后需要重新登录，是否要继续？";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("操作确认");
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SVProgressHUD progressHud = new SVProgressHUD(context);
                progressHud.showWithStatus("执行中，请稍后...");
                // The account string is the per-user cache directory name; AppConfig.currentUser
                // must be non-null when the user confirms.
                String dir = com.obvovik.tt.model.AppConfig.currentUser.account;
                // Runs synchronously inside the click handler; logout follows only when
                // clearCacheDir reports success.
                if (StoragePaths.clearCacheDir(dir)) {
                    progressHud.showSuccessWithStatus("清空成功！");
                    logout();
                } else {
                    progressHud.showErrorWithStatus("发生错误，请手动清除！");
                }

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        // Not cancelable, so back and outside touches are ignored and only the two buttons close
        // the dialog.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * The main activity is closed and its reference dropped first. Then cookies, the AppConfig
     * helper, the last cached packet and the push registration are cleared. autoLogin is saved as
     * false before the settings reference is set to null, because save needs that object.
     */
    private void logout() {
        if (com.obvovik.tt.model.AppConfig.currentActivity != null) {
            ((MainActivity) com.obvovik.tt.model.AppConfig.currentActivity).closeActivity();
            com.obvovik.tt.model.AppConfig.currentActivity = null;
        }
        // CookieSyncManager is created before CookieManager is used, as older platform versions
        // require; removeAllCookie then clears every WebView cookie.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
        if (com.obvovik.tt.model.AppConfig.helper != null)
            com.obvovik.tt.model.AppConfig.helper.release();
        if (Urls.lastPacket != null)
            Urls.lastPacket = null;
        unregisterPush();
        com.obvovik.tt.model.AppConfig.settings.autoLogin = false;
        com.obvovik.tt.model.AppConfig.settings.save();
        // From here on AppConfig.settings is null, so nothing in this activity may touch the
        // toggles; finish() follows right after the login screen starts.
        com.obvovik.tt.model.AppConfig.settings = null;
        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
        // Marks the intent with action=logout for the login screen.
        intent.putExtra("action", "logout");
        startActivity(intent);
        finish();
    }

    /**
     * Picks the unregister path by device manufacturer. One branch broadcasts an empty
     * REGISTRATIONID, the other calls MiPushClient.unregisterPush, and any other manufacturer gets
     * no unregister call.
     */
    private void unregisterPush() {
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            Intent intent = new Intent("com.obvovik.tt.PUSH_REGISTRATION_ID_ACTION");
            Bundle bundle = new Bundle();
            bundle.putString("REGISTRATIONID", "");
            intent.putExtras(bundle);
            // Limiting the broadcast to this package keeps it among the app's own receivers.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            MiPushClient.unregisterPush(context);
        }
    }


    /**
     * Opened when the user switches gestures off. It hashes the typed password with Md5Util and
     * compares the hash with the lowercased subject of the ChatConnection user. A match saves
     * gestureEnabled=false; on a mismatch a CallbackManager listener can re-check the toggle and
     * show an error; cancel turns the toggle back on.
     */
    private void showGestureLoginDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The dialog is shown before its window content is replaced, because showing an
        // AlertDialog installs its own layout. Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText
        // inside raise the soft keyboard.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_input);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button okButton = (Button) window.findViewById(R.id.btn_ok);
        dialogTitleView = (TextView) window.findViewById(R.id.tv_dialoginput_Title);
        dialogTitleView.setText("请输入登录密码");
        LinearLayout cancelLayout = (LinearLayout) window.findViewById(R.id.ll_cancel);
        final EditText inputEdit = (EditText) window.findViewById(R.id.dialg_input_edit);
        // The 100 ms delay gives the window time to take focus before showSoftInput is called. The
        // task runs on the Timer's own thread, not the UI thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) inputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(inputEdit, 0);
            }

        }, 100);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = inputEdit.getText().toString().trim();
                String md5Pwd = null;
                try {
                    md5Pwd = Md5Util.md5(pwd);
                    ChatConnection connection;
                    connection = ChatConnection.getInstance(context);
                    // getUser() must return a user here. Only the stored side is lowercased;
                    // md5Pwd is compared exactly as Md5Util returns it.
                    String userPwd = connection.getUser().subject.toLowerCase();
                    // An empty hash skips both branches, and the dialog just closes through the
                    // cancel below.
                    if (!TextUtils.isEmpty(md5Pwd)) {
                        if (userPwd.equals(md5Pwd)) {
                            gestureToggle.setChecked(false);
                            com.obvovik.tt.model.AppConfig.settings.gestureEnabled = false;
                            com.obvovik.tt.model.AppConfig.settings.save();
                            dialog.cancel();
                        } else {
                            // On a mismatch the listener re-checks the toggle in onCallback and
                            // opens an FXAlertDialog error in onApply; CallbackManager decides
                            // which of them apply() triggers.
                            final CallbackManager callbackManager = CallbackManager.getInstance(context);
                            callbackManager.setOnCallBackListener(new CallbackManager.Listener() {

                                @Override
                                public void onCallback(Object object) {
                                    gestureToggle.setChecked(true);
                                }

                                @Override
                                public void onCallback(Object object1, Object object2) {
                                }

                                @Override
                                public void onApply() {
                                    context.startActivity(
                                            new Intent(context, FXAlertDialog.class)
                                                    .putExtra("msg", "您输入的登录密码错误"));
                                }
                            });
                            callbackManager.apply();
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // Runs on every path, including after the match branch has already cancelled and
                // after a NoSuchAlgorithmException.
                dialog.cancel();
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // setChecked(true) runs the toggle listener again, which sets gestureEnabled back
                // to true and saves.
                gestureToggle.setChecked(true);
                dialog.cancel();
            }
        });
    }

    /**
     * One listener serves all three toggles, chosen by view id. Each event ends by saving
     * AppConfig.settings, so settings must be non-null whenever a toggle changes. A setChecked on
     * another toggle re-enters this listener for that id before the outer call saves.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            switch (button.getId()) {
                case R.id.tgbtnSavePass:
                    if (checked) {
                        com.obvovik.tt.model.AppConfig.settings.savePassword = true;
                    } else {
                        // Example: turning save-password off while auto-login is on also turns
                        // auto-login off, since auto-login needs a saved password.
                        com.obvovik.tt.model.AppConfig.settings.savePassword = false;
                        if (autoLoginToggle.isChecked()) {
                            com.obvovik.tt.model.AppConfig.settings.autoLogin = false;
                            autoLoginToggle.setChecked(false);
                        }
                    }
                    break;
                case R.id.tgbtnAutoLogin:
                    com.obvovik.tt.model.AppConfig.settings.autoLogin = checked;
                    // The reverse rule: turning auto-login on while save-password is off also
                    // turns save-password on.
                    if (checked) {
                        if (!savePassToggle.isChecked()) {
                            savePassToggle.setChecked(true);
                            com.obvovik.tt.model.AppConfig.settings.savePassword = true;
                        }
                    }
                    break;
                case R.id.tgbtnOpenGestrue:
                    // Turning gestures on is recorded at once. Turning them off is left to the
                    // password dialog, and the dialog opens only when gestures were enabled.
                    if (checked) {
                        gestureToggle.setChecked(true);
                        com.obvovik.tt.model.AppConfig.settings.gestureEnabled = true;
                    } else {
                        if (com.obvovik.tt.model.AppConfig.settings.gestureEnabled) {
                            showGestureLoginDialog();
                        }
                    }
                    break;
                default:
                    break;
            }
            com.obvovik.tt.model.AppConfig.settings.save();
        }
    };

    /**
     * Copies the three saved flags onto the toggles. When settings is null it does nothing, and
     * the toggles keep the layout's initial states.
     */
    private void restoreToggleStates() {
        if (com.obvovik.tt.model.AppConfig.settings != null) {
            if (com.obvovik.tt.model.AppConfig.settings.savePassword) {
                savePassToggle.setChecked(true);
            } else {
                savePassToggle.setChecked(false);
            }
            if (com.obvovik.tt.model.AppConfig.settings.autoLogin) {
                autoLoginToggle.setChecked(true);
            } else {
                autoLoginToggle.setChecked(false);
            }
            if (com.obvovik.tt.model.AppConfig.settings.gestureEnabled) {
                gestureToggle.setChecked(true);
            } else {
                gestureToggle.setChecked(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // Any result code other than RESULT_OK, such as backing out of the picker, does nothing.
        // The outer catch handles a null intent, Uri or path and any other failure by showing its
        // message in an FXAlertDialog.
        try {
            if (resultCode == Activity.RESULT_OK) {
                // Get the Uri of the selected file
                Uri uri = data.getData();
                String path = FileUtils.getFilePath(context, uri);
                // The extension check is case-sensitive: a file named update.ZIP goes to the
                // format-error branch.
                if (path.endsWith(".zip")) {
                    boolean result = false;
                    File zipFile = new File(path);
                    try {
                        // Extracts into the HTML directory given by StoragePaths; an exception
                        // shows its text in an FXAlertDialog instead of the success HUD.
                        ZipUtils.unzipFile(zipFile, StoragePaths.getHtmlDirPath());
                        result = true;
                    } catch(Exception e){
                        context.startActivity(
                                new Intent(context, FXAlertDialog.class)
                                        .putExtra("titleIsCancel", true)
                                        .putExtra("msg", "解压异常:" + e.toString()));

                    }
                    // result becomes true only when unzipFile returned without throwing.
                    if (result) {
                        new SVProgressHUD(context).showSuccessWithStatus("手动更新成功！");
                    }
                } else {
                    context.startActivity(
                            new Intent(context, FXAlertDialog.class)
                                    .putExtra("titleIsCancel", true)
                                    .putExtra("msg", "解压异常:所选择的文件格式错误！"));
                }
            }
        } catch (Exception e) {
            context.startActivity(
                    new Intent(context, FXAlertDialog.class)
                            .putExtra("titleIsCancel", true)
                            .putExtra("msg", "解压异常:" + e.toString()));
        }
    }
}
