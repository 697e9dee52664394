package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.UserInfoPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandInServer;

/** The work and shop tabs of the main screen: embedded web pages with the full bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserFragmentTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StandIn.start();
        AppConfig.currentUser = new UserInfoPacket();
        AppConfig.settings = null;
        AppConfig.currentActivity = null;
    }

    @After
    public void tearDown() {
        if (AppConfig.chatService != null) AppConfig.chatService.stopChat();
        server.stop();
    }

    private static MainActivity login(String account) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().endsWith("MainActivity"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        StandIn.await(() -> AppConfig.chatService != null);
        return main;
    }

    private static android.webkit.WebView web(WebBrowserFragment tab) {
        ViewGroup x5 = (ViewGroup) ((ViewGroup) tab.getView().findViewById(R.id.webview_container)).getChildAt(0);
        return (android.webkit.WebView) x5.getChildAt(0);
    }

    @Test
    public void workTabLoadsItsPageAndTellsItWhenItAppears() throws Exception {
        MainActivity main = login("alice");
        main.findViewById(R.id.main_tab_work).performClick();
        WebBrowserFragment work = main.workFragment;
        StandIn.await(() -> work.getView() != null && AppConfig.yunworkPath.equals(shadowOf(web(work)).getLastLoadedUrl()));
        assertEquals(View.GONE, work.getView().findViewById(R.id.topbar).getVisibility());

        android.webkit.WebView web = web(work);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("XYJSBridgeANDROID");
        bridge.call("session", "[]", "s");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:XYJSBridge.callback(\"s\",null,\"|\")", shadowOf(web).getLastLoadedUrl());

        bridge.call("setOnAppear", "[]", "appear");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_tab_shop).performClick();
        main.findViewById(R.id.main_tab_work).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:XYJSBridge.callback(\"appear\",null,\"\")", shadowOf(web).getLastLoadedUrl());
    }
}
