package com.obvovik.jsapi.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.View.SelectContactActivity;
import com.obvovik.tt.model.TextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Bridge handlers that leave the page: selfriends (a friend picked for the page) and shareTo (the share SDK hands the content to the target's app). */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeHandlersTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatAndServer(server);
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
        StandIn.logInToChat("alice");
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
    public void shareToHandsTheContentToTheTargetsAppOrReportsThatNoneTakesIt() throws Exception {
        StandIn.logInToChat("alice");
        MyWebBrowserActivity page = page();
        shadowOf(page.getApplication()).checkActivities(true);
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(qq, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        call(page, "shareTo", "[{\"title\":\"t\",\"message\":\"m\",\"type\":\"QQ\",\"url\":\"http://x.example/\"}]");
        Intent sent = StandIn.awaitNext(page);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(qq, sent.getComponent());
        assertEquals("t", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("m\nhttp://x.example/", sent.getStringExtra(Intent.EXTRA_TEXT));
        call(page, "shareTo", "[{\"title\":\"t\",\"message\":\"m\",\"type\":\"WECHAT\",\"url\":\"http://x.example/\"}]");
        StandIn.await(() -> "WEIXIN 分享失败啦".equals(ShadowToast.getTextOfLatestToast()));
    }
}
