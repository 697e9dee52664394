package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.jsapi.core.JsBridgeHandlers;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.UserInfoPacket;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.RedPacketService;
import standin.server.StandInServer;

/** Sending a red packet in a one-to-one chat through the pay page, and its details. */
@RunWith(RobolectricTestRunner.class)
public class RedpacketsPersendActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StandIn.start();
        RedPacketService.paymentMade = false;
        AppConfig.currentUser = new UserInfoPacket();
        AppConfig.settings = null;
        AppConfig.currentActivity = null;
        login("alice");
    }

    @After
    public void tearDown() {
        RedPacketService.paymentMade = false;
        if (AppConfig.chatService != null) AppConfig.chatService.stopChat();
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
        StandIn.await(() -> AppConfig.chatService != null);
    }

    /** What the pay page does in the browser: asks with the app's token; on success posts the packet to the app. */
    private static int pay(MyWebBrowserActivity page) throws Exception {
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) page
                .findViewById(R.id.webview_container)).getChildAt(0)).getChildAt(0);
        URL url = new URL(shadowOf(web).getLastLoadedUrl());
        URL asked = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null).toURL();
        HttpURLConnection conn = (HttpURLConnection) asked.openConnection();
        conn.setRequestProperty("authorize", JsBridgeHandlers.getCureToken(page));
        int status = conn.getResponseCode();
        if (status == 200) {
            String html;
            try (InputStream in = conn.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = Pattern.compile("data-id=\"(\\d+)\" data-type=\"(\\d+)\"").matcher(html);
            assertTrue(m.find());
            JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("XYJSBridgeANDROID");
            bridge.call("postmessage", "[{\"module\":\"redpackage\",\"event\":\"success\",\"object\":{\"id\":\""
                    + m.group(1) + "\",\"type\":\"" + m.group(2) + "\"}}]", "pay");
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status;
    }

    /** Opens the packet as the chat row does (P3011) and returns the result code. */
    private static String claim(android.app.Activity host, String id, String account) throws Exception {
        String[] result = new String[1];
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                result[0] = UserRedPacketDetailsActivity.parseResultCode(msg.obj.toString());
            }
        };
        new com.obvovik.tt.async.ServerRequests.OpenRedPacketThread(host, handler, id, account).start();
        StandIn.await(() -> result[0] != null);
        return result[0];
    }

    private static ChatItem bob() {
        ChatItem item = new ChatItem();
        item.contact.userInfo.sessionId = 10002;
        item.contact.userInfo.account = "bob";
        item.contact.userInfo.nickname = "Bob";
        return item;
    }

    private static List<Intent> redPacketBroadcasts() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        sent.removeIf(i -> !"com.obvovik.tt.CHAT_REDPACKET_RECEIVED".equals(i.getAction()));
        return sent;
    }

    @Test
    public void paidPacketIsSentToTheChatAndShowsItsDetails() throws Exception {
        RedpacketsPersendActivity send = Robolectric.buildActivity(RedpacketsPersendActivity.class,
                new Intent().putExtra("redpacketreceive", bob())).setup().get();
        EditText amount = (EditText) send.findViewById(R.id.et_enter_value);
        // an amount of 0: the pay page refuses the packet
        amount.setText("0");
        send.findViewById(R.id.button_redpersonsend).performClick();
        assertEquals(400, pay(Robolectric.buildActivity(MyWebBrowserActivity.class,
                shadowOf(send).getNextStartedActivity()).setup().get()));
        amount.setText("250");
        assertFalse(send.findViewById(R.id.button_redpersonsend).isEnabled());
        amount.setText("12.5");
        assertTrue(send.findViewById(R.id.button_redpersonsend).isEnabled());
        assertEquals("\u00A512.50", ((TextView) send.findViewById(R.id.tv_input_number)).getText().toString());
        ((EditText) send.findViewById(R.id.et_redpacket_content)).setText("Hi");

        // unpaid: the pay page refuses and nothing is sent
        send.findViewById(R.id.button_redpersonsend).performClick();
        Intent pageIntent = shadowOf(send).getNextStartedActivity();
        MyWebBrowserActivity page = Robolectric.buildActivity(MyWebBrowserActivity.class, pageIntent).setup().get();
        assertEquals(402, pay(page));
        assertTrue(redPacketBroadcasts().isEmpty());
        assertFalse(send.isFinishing());

        // paid: the page posts the packet, the red-packet message is stored and sent
        RedPacketService.paymentMade = true;
        send.findViewById(R.id.button_redpersonsend).performClick();
        page = Robolectric.buildActivity(MyWebBrowserActivity.class, shadowOf(send).getNextStartedActivity()).setup().get();
        assertEquals(200, pay(page));
        List<Intent> sent = redPacketBroadcasts();
        assertEquals(1, sent.size());
        ChatMessage message = (ChatMessage) sent.get(0).getSerializableExtra("object");
        assertEquals("Hi", message.content);
        assertEquals(10002, message.ownerId);
        assertTrue(message.length > 0);
        assertTrue(send.isFinishing());

        // the sender's details (P3012): not taken yet
        UserRedPacketDetailsActivity details = Robolectric.buildActivity(UserRedPacketDetailsActivity.class,
                new Intent().putExtra("info", message).putExtra("withitem", bob())).setup().get();
        TextView status = (TextView) details.findViewById(R.id.tv_user_below);
        StandIn.await(() -> status.getText().length() > 0);
        assertEquals("等待好友领取", status.getText().toString());
        assertEquals("红包金额12.50元", ((TextView) details.findViewById(R.id.tv_user_rp_remain_num)).getText().toString());
        assertEquals("Hi", ((TextView) details.findViewById(R.id.tv_content_rp)).getText().toString());

        // only the friend it was sent to can open it, once
        assertFalse("0000".equals(claim(details, message.sender.dealId, "carol")));
        assertEquals("0000", claim(details, message.sender.dealId, "bob"));
        assertFalse("0000".equals(claim(details, message.sender.dealId, "bob")));
        details = Robolectric.buildActivity(UserRedPacketDetailsActivity.class, details.getIntent()).setup().get();
        TextView taken = (TextView) details.findViewById(R.id.tv_user_rp_remain_num);
        StandIn.await(() -> taken.getText().length() > 0);
        assertEquals("1个红包共12.50元", taken.getText().toString());
    }
}
