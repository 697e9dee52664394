/*
 * Exercises LoginActivity under Robolectric against a StandInServer started for each test: typed
 * logins, input and failure dialogs, the saved-account dropdown, the remember-password and
 * auto-login rules, and login requests sent by a web page through the JS bridge. The helpers build
 * the screen from an intent, where an action extra of logout marks a screen opened after logout,
 * and they type into and read back the account and password fields. Results from the server are
 * polled: awaitFailure waits for an alert dialog, and StandIn.awaitNext waits for the activity the
 * screen starts. Static state in AppConfig and in the jsapi callback is reset around each test
 * because all the tests share one process.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Utils.LoginInfoHelper;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.Settings;
import com.obvovik.utils.StoragePaths;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;

/** The login screen against the stand-in server (J2-J10). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The value the app is expected to store for the typed password 123456, as the first test
     * checks; it is also saved as alice's hash for the auto-login tests.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        // Clears any JS callback left from a prior test, so that a web-login answer can only reach
        // the page the current test sets up.
        com.obvovik.jsapi.core.AppConfig.currentCallback = null;
    }

    @After
    public void tearDown() {
        StandIn.stopChatTeamAndServer(server);
        // currentActivity is static, so it is nulled to stop one test's screen from being seen by
        // the next.
        AppConfig.currentActivity = null;
    }

    private static Activity open(Intent intent) {
        // setup() runs create, start and resume, so on-open logic such as auto-login has already
        // begun when this returns.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * An empty string clears a field, and tests use this to check each empty-field message.
     */
    private static void type(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    private static String text(Activity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    private static String awaitFailure() throws Exception {
        // Polled because failures come back from the server asynchronously; it returns once any
        // dialog exists, so the message read is that of the latest one.
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Writes settings for the given account: currentUser.account is set and that account's
     * settings folder is made before save(), which runs with no arguments.
     */
    private static void saveSettings(String account, boolean savePassword, boolean autoLogin) {
        AppConfig.currentUser.account = account;
        new File(StoragePaths.getDocumentFilePath(StoragePaths.SETTINGS_FILE, account, false)).getParentFile().mkdirs();
        Settings settings = new Settings();
        settings.savePassword = savePassword;
        settings.autoLogin = autoLogin;
        settings.save();
    }

    @Test
    public void accountAndPasswordLogInAndOpenTheMainScreen() throws Exception {
        Activity login = open(new Intent());
        type(login, "alice", "123456");
        login.findViewById(R.id.login).performClick();

        // The checks pin the splashHide extra, the nickname and session id the server returned,
        // and the stored subject, which is the constant rather than the typed text.
        Intent main = StandIn.awaitNext(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("splashHideFlag", main.getStringExtra("splashHide"));
        assertEquals("爱丽丝", AppConfig.currentUser.nickname);
        assertEquals(10001, AppConfig.currentUser.sessionId);
        assertEquals(MD5_123456, LoginInfoHelper.getUserByName(login, "alice").subject);
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsShowAnInputDialog() {
        Activity login = open(new Intent());
        // Both fields empty, then account empty, then password empty each give a different message
        // under the same title, and no activity is ever started.
        login.findViewById(R.id.login).performClick();
        assertEquals("账号密码不能空！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(login, "", "123456");
        login.findViewById(R.id.login).performClick();
        assertEquals("账号不能空！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(login, "alice", "");
        login.findViewById(R.id.login).performClick();
        assertEquals("密码不能空！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("输入问题", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheLoginFailedDialog() throws Exception {
        Activity login = open(new Intent());
        type(login, "alice", "654321");
        login.findViewById(R.id.login).performClick();
        // A wrong password gives the credential-failure message, and no activity is started.
        assertEquals("账号密码验证失败，请重试", awaitFailure());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsTheNetworkDialog() throws Exception {
        // Port 1 makes the connection fail, so the network message appears rather than the
        // credential one.
        AppConfig.loginPort = 1;
        Activity login = open(new Intent());
        type(login, "alice", "123456");
        login.findViewById(R.id.login).performClick();
        assertEquals("网络异常，因为网络原因无法登录！", awaitFailure());
    }

    @Test
    public void theLastSavedAccountIsFilledInAndTheDropdownPicksAnother() {
        // Saved in the order bob then alice: the screen fills in alice, the last one saved, and
        // her saved hash goes into the password field.
        LoginInfoHelper.save(RuntimeEnvironment.getApplication(), "bob", "hash-b");
        LoginInfoHelper.save(RuntimeEnvironment.getApplication(), "alice", "hash-a");
        Activity login = open(new Intent().putExtra("action", "logout"));
        assertEquals("alice", text(login, R.id.account));
        assertEquals("hash-a", text(login, R.id.password));

        login.findViewById(R.id.dropdown_button).performClick();
        // The dropdown is a PopupWindow; rows are built straight from its list adapter, so they
        // can be read and clicked without layout.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.item_text)).getText().toString());
        // Clicking bob's row copies his account and saved hash into the fields and dismisses the
        // popup.
        list.performItemClick(row, 0, 0);
        assertEquals("bob", text(login, R.id.account));
        assertEquals("hash-b", text(login, R.id.password));
        assertTrue(!popup.isShowing());
    }

    @Test
    public void deletingASavedLoginAsksAndRebuildsTheList() {
        LoginInfoHelper.save(RuntimeEnvironment.getApplication(), "bob", "hash-b");
        LoginInfoHelper.save(RuntimeEnvironment.getApplication(), "alice", "hash-a");
        Activity login = open(new Intent().putExtra("action", "logout"));
        login.findViewById(R.id.dropdown_button).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // Row 1 is alice here, and her delete button raises a confirm dialog that names the
        // account.
        list.getAdapter().getView(1, null, list).findViewById(R.id.dropbox_delete).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定删除TT账号alice?",
                ((TextView) dialog.getWindow().findViewById(R.id.tv_dialog_alert_content)).getText().toString());
        dialog.getWindow().findViewById(R.id.btn_dialog_alert_ok).performClick();
        // Idling after OK lets the delete finish; alice's saved login is gone and both fields are
        // emptied.
        ShadowLooper.idleMainLooper();

        assertNull(LoginInfoHelper.getUserByName(login, "alice"));
        assertEquals("", text(login, R.id.account));
        assertEquals("", text(login, R.id.password));
        login.findViewById(R.id.dropdown_button).performClick();
        ListView rebuilt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // The reopened dropdown is rebuilt with only bob left.
        assertEquals(1, rebuilt.getAdapter().getCount());
    }

    @Test
    public void rememberedPasswordAndAutoLoginLogInOnOpenButNotAfterLogout() throws Exception {
        LoginInfoHelper.save(RuntimeEnvironment.getApplication(), "alice", MD5_123456);
        saveSettings("alice", true, true);
        // After logout the saved password is still filled in, but idling starts no activity, so
        // auto-login is held back.
        Activity loggedOut = open(new Intent().putExtra("action", "logout"));
        assertEquals(MD5_123456, text(loggedOut, R.id.password));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(loggedOut).getNextStartedActivity());

        // Opened without the logout action, the same settings log alice in on their own.
        Activity login = open(new Intent());
        assertEquals(MainActivity.class.getName(), StandIn.awaitNext(login).getComponent().getClassName());
        assertEquals("爱丽丝", AppConfig.currentUser.nickname);
    }

    @Test
    public void withoutRememberPasswordNothingIsFilledOrLoggedIn() {
        LoginInfoHelper.save(RuntimeEnvironment.getApplication(), "alice", MD5_123456);
        saveSettings("alice", false, true);
        // With remember-password off, only the account is filled, and no login starts even though
        // autoLogin is true.
        Activity login = open(new Intent());
        assertEquals("alice", text(login, R.id.account));
        assertEquals("", text(login, R.id.password));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerAndForgotPasswordOpenTheirPages() {
        Activity login = open(new Intent());
        login.findViewById(R.id.register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), register.getComponent().getClassName());
        // Register opens the browser screen on regPagePath; forgot-password opens findPagePath
        // followed by '?' and androidParam.
        assertEquals(AppConfig.regPagePath, register.getStringExtra("url"));
        assertEquals("注册", register.getStringExtra("title"));
        login.findViewById(R.id.forget).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(AppConfig.findPagePath + "?" + AppConfig.androidParam, forgot.getStringExtra("url"));
        assertEquals("找回密码", forgot.getStringExtra("title"));
        assertTrue(AppConfig.regPagePath.startsWith("http"));
    }

    /**
     * Makes a new sdk WebView the target of the current JsCallback and returns its first child,
     * the platform WebView whose last loaded URL holds the bridge's answer.
     */
    private static android.webkit.WebView pageAnswering(Activity activity, String callbackId) {
        WebView page = new WebView(activity);
        com.obvovik.jsapi.core.AppConfig.setCurrentCallback(new JsBridge.JsCallback(page, callbackId));
        return (android.webkit.WebView) page.getChildAt(0);
    }

    private static Intent webLogin(String user) {
        // The broadcast a web page sends to request a login, scoped to the app's package; a null
        // user serves the parameter check.
        return new Intent("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("module", "login").putExtra("evt", "autologin").putExtra("user", user).putExtra("pass", "123456");
    }

    @Test
    public void aWebPagesLoginRequestLogsInAndIsAnswered() throws Exception {
        Activity login = open(new Intent().putExtra("action", "logout"));
        android.webkit.WebView web = pageAnswering(login, "cb1");
        login.sendBroadcast(webLogin("bob"));
        Intent main = StandIn.awaitNext(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("bob", text(login, R.id.account));
        assertEquals("Bob", AppConfig.currentUser.nickname);
        // The page is answered by loading a javascript callback with its id, a null error and ok.
        assertEquals("javascript:XYJSBridge.callback(\"cb1\",null,\"ok\")", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aWebLoginRequestKeepsTheCaseOfThePassword() throws Exception {
        java.util.Properties dave = new java.util.Properties();
        dave.setProperty("dave.password", "Secret1");
        dave.setProperty("dave.id", "10009");
        // Adds an account whose password has capitals, so a case change on the way would make the
        // login fail.
        server.addAccounts(dave);
        Activity login = open(new Intent().putExtra("action", "logout"));
        login.sendBroadcast(webLogin("dave").putExtra("pass", "Secret1"));
        assertEquals(MainActivity.class.getName(), StandIn.awaitNext(login).getComponent().getClassName());
        assertEquals("Secret1", text(login, R.id.password));
    }

    @Test
    public void aWebLoginRequestWithoutUserIsAnsweredParamFailed() {
        Activity login = open(new Intent().putExtra("action", "logout"));
        android.webkit.WebView web = pageAnswering(login, "cb2");
        login.sendBroadcast(webLogin(null));
        ShadowLooper.idleMainLooper();
        // Without a user the page gets "param failed" as its error, and no login starts.
        assertEquals("javascript:XYJSBridge.callback(\"cb2\",\"param failed\",null)", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
