package com.obvovik.jsapi.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.View.LoginActivity;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.View.SelectContactActivity;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.tt.model.UserInfoPacket;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Bridge handlers that leave the page: selfriends (a friend picked for the page) and shareTo (the share SDK). */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeHandlersTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StandIn.start();
        com.obvovik.tt.model.AppConfig.currentUser = new UserInfoPacket();
        com.obvovik.tt.model.AppConfig.settings = null;
        com.obvovik.tt.model.AppConfig.currentActivity = null;
    }

    @After
    public void tearDown() {
        if (com.obvovik.tt.model.AppConfig.chatService != null) com.obvovik.tt.model.AppConfig.chatService.stopChat();
        server.stop();
    }



    private static void login(String account) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().endsWith("MainActivity"));
        Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        StandIn.await(() -> com.obvovik.tt.model.AppConfig.chatService != null);
    }

    /** A page of the bundled web app (local mode: the full bridge). */
    private static MyWebBrowserActivity page() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWebBrowserActivity.class)
                .putExtra("url", com.obvovik.tt.model.AppConfig.walletPagePath).putExtra("title", "Wallet").putExtra("mode", true);
        return Robolectric.buildActivity(MyWebBrowserActivity.class, intent).setup().get();
    }

    private static android.webkit.WebView web(MyWebBrowserActivity activity) {
        return (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity
                .findViewById(R.id.webview_container)).getChildAt(0)).getChildAt(0);
    }

    private static void call(MyWebBrowserActivity activity, String name, String args) {
        ((JsBridge) shadowOf(web(activity)).getJavascriptInterface("XYJSBridgeANDROID")).call(name, args, "cb");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selfriendsGivesThePageTheFriendPicked() throws Exception {
        StandIn.befriend(server, "alice", 10002);
        login("alice");
        MyWebBrowserActivity page = page();
        call(page, "selfriends", "[]");
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(SelectContactActivity.class.getName()));
        Activity select = Robolectric.buildActivity(SelectContactActivity.class, next[0]).setup().get();
        ListView list = (ListView) select.findViewById(R.id.contactlist);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TextHolder && ((TextHolder) item).info != null
                    && "bob".equals(((TextHolder) item).info.userInfo.account)) row = i;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:XYJSBridge.callback(\"cb\",null,\"10002\")", shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(true, select.isFinishing());
    }

    @Test
    public void shareToAKnownTargetReportsTheShareSdksError() throws Exception {
        login("alice");
        MyWebBrowserActivity page = page();
        call(page, "shareTo", "[{\"title\":\"t\",\"message\":\"m\",\"type\":\"QQ\",\"url\":\"http://x.example/\"}]");
        StandIn.await(() -> "QQ 分享失败啦".equals(ShadowToast.getTextOfLatestToast()));
    }
}
