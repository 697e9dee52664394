/*
 * Checks that the logged-in user's own info screen shows their nickname, account and signature. It
 * also checks that the nickname and signature rows open change pages in MyWebBrowserActivity, and
 * that submitting those pages updates the screen, AppConfig.currentUser and the server's search
 * results. fillIn plays the part of the page: it reads the served HTML for the form, submits it
 * through the WebViewClient, and reads the local page's script. It then posts the value with the
 * app's token and sends the bridge message that script would send. Each test runs against a server
 * reset in setUp and stopped in tearDown.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.jsapi.core.JsBridgeHandlers;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.ItemData;
import com.obvovik.tt.model.AppConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** My info: the shown values, the web pages that change them (kept in the account), their answers shown, the bank entry. */
@RunWith(RobolectricTestRunner.class)
public class MyUserInfoActivityTest {

    /**
     * Kept from setUp so tearDown stops the same server instance.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Resetting before each test keeps a nickname or signature changed by an earlier run from
        // affecting the expected values.
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatTeamAndServer(server);
    }

    private static String text(MyUserInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** Fills in the change page opened: its form goes to the local page, whose script posts the value with the app's token and tells the app. */
    private static void fillIn(Intent opened, String value) throws Exception {
        // The activity is built by hand from the intent the info screen recorded, because
        // Robolectric only records started activities and does not launch them.
        MyWebBrowserActivity page = Robolectric.buildActivity(MyWebBrowserActivity.class, opened).setup().get();
        // The plain WebView whose shadow tracks loads sits two levels down: the container's first
        // child, then that child's first child.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) page
                .findViewById(R.id.webview_container)).getChildAt(0)).getChildAt(0);
        // The last loaded URL is the change page, and opening it fetches that page's HTML from the
        // server.
        URL url = new URL(shadowOf(web).getLastLoadedUrl());
        // Group 1 is the form's action and group 2 is the name of the input that directly follows
        // it, so the page must keep that markup order.
        Matcher form = find(url, "action=\"([^\"]+)\"><input name=\"(\\w+)\"");
        String field = form.group(2) + "=" + URLEncoder.encode(value, "UTF-8");
        // The action is resolved against the page URL and the field is appended as a query, which
        // imitates a GET form submit handed to the app's WebViewClient.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(url, form.group(1)) + "?" + field);
        URL local = new URL(shadowOf(web).getLastLoadedUrl());
        // Group 1 is the event name the script sends and group 2 is the first key of its object;
        // both are reused for the bridge message below.
        Matcher script = find(local, "event:'(\\w+)',object:\\{(\\w+):");
        // Posting to the local page's own path without the query sends the field in the body
        // rather than in the URL.
        HttpURLConnection post = (HttpURLConnection) new URL(local, local.getPath()).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("authorize", JsBridgeHandlers.getCureToken(page));
        post.getOutputStream().write(field.getBytes(StandardCharsets.UTF_8));
        // getResponseCode is what sends the request, so the value reaches the server before the
        // bridge message tells the app.
        assertEquals(200, post.getResponseCode());
        ((JsBridge) shadowOf(web).getJavascriptInterface("XYJSBridgeANDROID")).call("postmessage", "[{\"module\":\"myinfo\",\"event\":\""
                + script.group(1) + "\",\"object\":{\"" + script.group(2) + "\":\"" + value + "\"}}]", "saved");
    }

    /**
     * Reads the whole body as UTF-8 and fails the test when the pattern is absent, returning the
     * matcher at its first match so groups can be read.
     */
    private static Matcher find(URL url, String regex) throws Exception {
        try (InputStream in = url.openStream()) {
            Matcher m = Pattern.compile(regex).matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m;
        }
    }

    @Test
    public void myInfoChangesNicknameAndSignThroughTheirPagesKeptByTheServerAndOpensTheBankEntry() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StandIn.logInAndAwaitMain("alice")).setup().get();
        main.findViewById(R.id.main_tab_my).performClick();
        // Idling the main looper lets the "my" tab finish showing before its profile row is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_mypersoninfo).performClick();
        Intent mine = shadowOf(main).getNextStartedActivity();
        assertEquals(MyUserInfoActivity.class.getName(), mine.getComponent().getClassName());
        MyUserInfoActivity info = Robolectric.buildActivity(MyUserInfoActivity.class, mine).setup().get();
        // The nickname is awaited rather than asserted, since the screen fills it in after
        // building; the other two fields are checked once it appears.
        StandIn.await(() -> text(info, R.id.tv_nick).equals("爱丽丝"));
        assertEquals("alice", text(info, R.id.tv_ttnumber));
        assertEquals("Hello from Alice", text(info, R.id.tv_changesign));

        info.findViewById(R.id.re_nicknameinfo).performClick();
        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AppConfig.changeNicknameUrl + "?" + AppConfig.urlAuthParams, page.getStringExtra("url"));
        fillIn(page, "小爱");
        // The screen only changes after the bridge message, so this wait confirms the message
        // reached the info screen.
        StandIn.await(() -> text(info, R.id.tv_nick).equals("小爱"));
        assertEquals("小爱", AppConfig.currentUser.nickname);

        info.findViewById(R.id.re_changesign).performClick();
        Intent signPage = shadowOf(info).getNextStartedActivity();
        assertEquals(AppConfig.changeSignUrl + "?" + AppConfig.urlAuthParams, signPage.getStringExtra("url"));
        fillIn(signPage, "新签名");
        StandIn.await(() -> text(info, R.id.tv_changesign).equals("新签名"));
        assertEquals("新签名", AppConfig.currentUser.signature);
        // Searching the server for the account shows the new nickname and signature were stored
        // there, not just on the device.
        ItemData found = (ItemData) StandIn.searchUsers("alice").getAdapter().getItem(0);
        assertEquals("小爱", found.title);
        assertEquals("新签名", found.summary);

        info.findViewById(R.id.re_bindbank).performClick();
        // Uses StandIn.awaitNext instead of reading the next started activity at once.
        Intent bank = StandIn.awaitNext(info);
        // The back URL is appended to the invest-account page as it is, without URL encoding.
        assertEquals(AppConfig.investAccountUrl + "?backurl=" + AppConfig.bindBankUrl, bank.getStringExtra("url"));
    }
}
