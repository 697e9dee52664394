/*
 * Robolectric tests of the gesture lock that guards the wallet entry on the mine page: setting a
 * pattern, checking it, and resetting it with the login password after repeated failures.
 * openWallet logs alice in, turns gestureEnabled on in AppConfig.settings and clicks the wallet
 * row; with no pattern stored under alicegesture_key it starts the set screen, with one stored it
 * starts the check screen. draw feeds touch events through the centres of a 3×3 grid of cells, and
 * hint reads a prompt text. A server is started before each test and stopped after it.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.FXAlertDialog;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

/** The gesture lock in front of the wallet (J33, J34). */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.awaitChatsStoppedAndStop(server);
    }

    /** Logs in as alice, turns the gesture lock on and taps the wallet on the "mine" page. */
    private static Intent openWallet() throws Exception {
        // MainActivity is built from the intent that StandIn.awaitNext returns for alice's login.
        Activity main = Robolectric.buildActivity(MainActivity.class, StandIn.awaitNext(StandIn.logIn("alice"))).setup().get();
        AppConfig.settings.gestureEnabled = true;
        main.findViewById(R.id.main_tab_my).performClick();
        // Runs pending main-looper work so the mine page is in place before its wallet row is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_my_wallet).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Draws the points (0-8, row by row) on the activity's gesture lock view with touch events. */
    private static void draw(Activity activity, int... points) {
        View view = activity.findViewById(R.id.gestureLockView);
        // The cell size comes from the smaller side, so the grid is laid out as a square from the
        // top-left corner even in a view that is not square.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // Column is the index mod 3 and row the index div 3; with 100-pixel cells, point 5 is
            // column 2, row 1, touched at x=250, y=150.
            float x = cell * (points[i] % 3) + cell / 2, y = cell * (points[i] / 3) + cell / 2;
            // The first point is an ACTION_DOWN and each later one an ACTION_MOVE, all sharing one
            // timestamp.
            MotionEvent e = MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0);
            view.dispatchTouchEvent(e);
            // Only the last point also gets an ACTION_UP at the same spot, which ends the gesture.
            if (i == points.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static String hint(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawingTheSamePatternTwiceStoresItAndOpensTheWallet() throws Exception {
        Intent set = openWallet();
        assertEquals(SetGestureLockActivity.class.getName(), set.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(SetGestureLockActivity.class, set).setup().get();
        // Three points are rejected with the too-few-points hint, while four points are taken as
        // the first pattern and the prompt asks for a second drawing.
        draw(activity, 0, 1, 2);
        assertEquals("绘制的个数不能低于4个", hint(activity, R.id.gv_textview));
        draw(activity, 0, 1, 2, 5);
        assertEquals("再次绘制", hint(activity, R.id.gv_textview));
        // A five-point second drawing does not match 0-1-2-5, so the mismatch hint appears.
        draw(activity, 0, 1, 2, 5, 8);
        assertEquals("绘制的密码与上次不一致！", hint(activity, R.id.gv_textview));
        // The first pattern is still kept after the mismatch, so this drawing counts as its
        // confirmation; the pattern is stored as its point indices, 0125, under a key prefixed
        // with the account, and the wallet page opens.
        draw(activity, 0, 1, 2, 5);
        assertEquals("0125", PreferenceUtils.getPrefString(activity, "alicegesture_key"));
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), wallet.getComponent().getClassName());
        assertEquals(AppConfig.walletPagePath, wallet.getStringExtra("url"));
    }

    @Test
    public void theStoredPatternOpensTheWallet() throws Exception {
        // With 0125 stored before login, the wallet click leads to the check screen instead of the
        // set screen.
        PreferenceUtils.putString(org.robolectric.RuntimeEnvironment.getApplication(), "alicegesture_key", "0125");
        Intent check = openWallet();
        assertEquals(CheckoutGestureLockActivity.class.getName(), check.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(CheckoutGestureLockActivity.class, check).setup().get();
        draw(activity, 0, 1, 2, 5);
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), wallet.getComponent().getClassName());
        assertEquals(AppConfig.walletPagePath, wallet.getStringExtra("url"));
    }

    @Test
    public void fiveWrongPatternsAskForTheLoginPasswordWhichResetsTheLock() throws Exception {
        PreferenceUtils.putString(org.robolectric.RuntimeEnvironment.getApplication(), "alicegesture_key", "0125");
        Activity activity = Robolectric.buildActivity(CheckoutGestureLockActivity.class, openWallet()).setup().get();
        // Pattern 6-7-8-5 differs from the stored 0-1-2-5; four misses only update the error count
        // shown in the text, with no dialog yet.
        for (int i = 0; i < 4; i++) {
            draw(activity, 6, 7, 8, 5);
        }
        assertEquals("密码错误4次", hint(activity, R.id.textview));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The fifth miss is the one that brings up the password dialog.
        draw(activity, 6, 7, 8, 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.dialg_input_edit)).setText("654321");
        // A wrong login password starts an FXAlertDialog activity with its message and leaves the
        // stored pattern untouched.
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent alert = shadowOf(activity).getNextStartedActivity();
        assertEquals(FXAlertDialog.class.getName(), alert.getComponent().getClassName());
        assertEquals("您输入的登录密码错误", alert.getStringExtra("msg"));
        assertEquals("0125", PreferenceUtils.getPrefString(activity, "alicegesture_key"));

        // The forget link opens the same dialog; with 123456, the password that succeeds for alice
        // here, the stored pattern is cleared to an empty string and the set screen starts.
        activity.findViewById(R.id.forget_gestrue).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialg_input_edit)).setText("123456");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("", PreferenceUtils.getPrefString(activity, "alicegesture_key"));
        assertEquals(SetGestureLockActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
