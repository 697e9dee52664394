/*
 * Drives SettingActivity against a freshly started server, usually after logInToMain so the main
 * screen and services exist. Each test clicks one control and checks its effect where it lands:
 * saved Settings read back through load(), the next started intent, files on disk, or flags on
 * AppConfig's chat and team services. Screens are built directly with Robolectric, and activity
 * results are fed back by hand. tearDown waits for the chats to stop before stopping the server.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.EditText;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.FXAlertDialog;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.Settings;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

/** Settings (J28-J32): the toggles, clearing the cache, the web app update, about and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.awaitChatsStoppedAndStop(server);
    }

    /** Logs in as alice on the login screen and opens the main screen the app starts. */
    private static Activity logInToMain() throws Exception {
        // awaitNext yields the intent the login screen starts once login goes through;
        // MainActivity is built from that intent so it gets the same extras.
        return Robolectric.buildActivity(MainActivity.class, StandIn.awaitNext(StandIn.logIn("alice"))).setup().get();
    }

    @Test
    public void togglesAreSavedAndTakeEffectAtTheNextStart() throws Exception {
        logInToMain();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Switching save-password off also clears autoLogin, as the assertions show; the next
        // click turns the gesture lock on.
        settings.findViewById(R.id.tgbtnSavePass).performClick();
        settings.findViewById(R.id.tgbtnOpenGestrue).performClick();
        Settings saved = Settings.getInstance().load();
        assertFalse(saved.savePassword);
        assertFalse(saved.autoLogin);
        assertTrue(saved.gestureEnabled);
        // Dropping the in-memory settings makes the next LoginActivity read them back from
        // storage, as a fresh start would.
        AppConfig.settings = null;
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("alice", ((EditText) login.findViewById(R.id.account)).getText().toString());
        // The account is kept but the password field stays empty, because saving the password is
        // off.
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());

        // Turning auto-login on also turns save-password back on.
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.tgbtnAutoLogin).performClick();
        assertTrue(Settings.getInstance().load().savePassword);
        AppConfig.settings = null;
        Activity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With auto-login restored, the login screen starts the next activity on its own; the test
        // passes once it does.
        StandIn.await(() -> shadowOf(next).getNextStartedActivity() != null);
    }

    @Test
    public void turningTheGestureLockOffAsksForTheLoginPassword() throws Exception {
        logInToMain();
        // Set on the in-memory settings so the screen opens with the lock shown as on.
        AppConfig.settings.gestureEnabled = true;
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tgbtnOpenGestrue).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialg_input_edit)).setText("654321");
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent alert = shadowOf(settings).getNextStartedActivity();
        assertEquals(FXAlertDialog.class.getName(), alert.getComponent().getClassName());
        assertEquals("您输入的登录密码错误", alert.getStringExtra("msg"));
        Activity box = Robolectric.buildActivity(FXAlertDialog.class, alert).setup().get();
        ((android.view.ViewGroup) ((android.view.ViewGroup) box.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        assertTrue(((android.widget.ToggleButton) settings.findViewById(R.id.tgbtnOpenGestrue)).isChecked());
        assertTrue(Settings.getInstance().load().gestureEnabled);

        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tgbtnOpenGestrue).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialg_input_edit)).setText("123456");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(Settings.getInstance().load().gestureEnabled);
    }

    @Test
    public void clearingTheCacheEmptiesTheUsersCacheAndLogsOut() throws Exception {
        logInToMain();
        // A file under alice's cache path. Its parent folders are made first so createNewFile can
        // succeed.
        File cached = new File(StoragePaths.getCacheFilePath("x.png", "alice"));
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnCacheClear).performClick();
        // Confirms with the alert's positive button, then idles the main looper so work the clear
        // posted runs before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void aPickedZipUpdatesTheWebApp() throws Exception {
        logInToMain();
        // DebugConfig.logEnabled is static, so the finally block resets it for later tests
        // whatever happens here.
        DebugConfig.logEnabled = true;
        try {
            Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.btnUpdateWebAPP).performClick();
            // The update button starts a content picker for a result, which the test answers
            // itself below.
            Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            File zip = File.createTempFile("webapp", ".zip");
            // Writes a one-entry zip holding manual-update.html to a temp file.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("manual-update.html"));
                out.write("<html></html>".getBytes("UTF-8"));
            }
            // Answering RESULT_OK with the zip's file URI makes the activity unpack it, so the
            // page must then exist in the HTML directory.
            shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
            File page = new File(StoragePaths.getHtmlDirPath(), "manual-update.html");
            assertTrue(page.exists());
            // The extracted page is deleted so it does not stay in the HTML directory for later
            // tests.
            page.delete();
        } finally {
            DebugConfig.logEnabled = false;
        }
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        // No login is done for this test.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_AboutTT).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(AboutTTActivity.class, about).setup().get();
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The expected text is the fixed prefix followed by the versionName the PackageManager
        // reports for the app's package.
        assertEquals("版本号：" + version, ((TextView) activity.findViewById(R.id.about_version_code)).getText().toString());
    }

    @Test
    public void logoutReturnsToTheLoginScreenAndStopsTheServices() throws Exception {
        Activity main = logInToMain();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnLogout).performClick();
        // Logout must finish the main screen and start LoginActivity with action "logout", and
        // autoLogin must be off in the saved settings.
        assertTrue(main.isFinishing());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("logout", login.getStringExtra("action"));
        assertFalse(Settings.getInstance().load().autoLogin);
        // The services' flags are polled rather than asserted at once, since they are only checked
        // after the other effects.
        StandIn.await(() -> AppConfig.chatService.disconnected && AppConfig.teamService.socketClosed);
    }
}
