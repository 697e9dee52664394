package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.jsapi.core.JsBridgeHandlers;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.async.ServerRequests;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.UserInfoPacket;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

/** Team red packets: luck and average tabs, the pay page, opening (P3011) and the details (P3012). */
@RunWith(RobolectricTestRunner.class)
public class RedpacketsTeamsendActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StandIn.start();
        RedPacketService.paymentMade = true;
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

    /** What the pay page does in the browser: asks with the app's token, then posts the packet to the app. */
    private static void pay(Intent pageIntent) throws Exception {
        MyWebBrowserActivity page = Robolectric.buildActivity(MyWebBrowserActivity.class, pageIntent).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) page
                .findViewById(R.id.webview_container)).getChildAt(0)).getChildAt(0);
        URL url = new URL(shadowOf(web).getLastLoadedUrl());
        URL asked = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null).toURL();
        HttpURLConnection conn = (HttpURLConnection) asked.openConnection();
        conn.setRequestProperty("authorize", JsBridgeHandlers.getCureToken(page));
        assertEquals(200, conn.getResponseCode());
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

    private static ChatItem team() {
        ChatItem item = new ChatItem();
        item.type = 2;
        item.team.config.id = 7;
        item.team.config.name = "Friends";
        item.team.config.memberCount = 3;
        return item;
    }

    private static ExtendedMessage sentPacket() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        sent.removeIf(i -> !"com.obvovik.tt.CHAT_REDPACKET_RECEIVED".equals(i.getAction()));
        assertEquals(1, sent.size());
        return (ExtendedMessage) sent.get(0).getSerializableExtra("object");
    }

    private static RedpacketsTeamsendActivity open() {
        return Robolectric.buildActivity(RedpacketsTeamsendActivity.class,
                new Intent().putExtra("redteamreceive", team())).setup().get();
    }

    private static void fill(View tab, int value, int count, int title, String v, String c, String t) {
        ((EditText) tab.findViewById(value)).setText(v);
        ((EditText) tab.findViewById(count)).setText(c);
        ((EditText) tab.findViewById(title)).setText(t);
    }

    /** Opens the packet as the chat row does (P3011) and returns the result code. */
    private static String claim(android.app.Activity host, String id, String account) throws Exception {
        String[] result = new String[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = UserRedPacketDetailsActivity.parseResultCode(msg.obj.toString());
            }
        };
        new ServerRequests.OpenRedPacketThread(host, handler, id, account).start();
        StandIn.await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void luckPacketIsSentOpenedAndShownWithItsClaims() throws Exception {
        RedpacketsTeamsendActivity send = open();
        View luck = send.getSupportFragmentManager().getFragments().get(0).getView();
        View button = luck.findViewById(R.id.button_luck_send);
        fill(luck, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_luck_redtitle, "300", "2", "Luck");
        assertFalse(button.isEnabled());
        fill(luck, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_luck_redtitle, "10", "5", "Luck");
        assertFalse(button.isEnabled());
        fill(luck, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_luck_redtitle, "10", "3", "Luck");
        assertTrue(button.isEnabled());
        button.performClick();
        pay(shadowOf(send).getNextStartedActivity());
        ExtendedMessage packet = sentPacket();
        assertEquals("Luck", packet.content);
        assertEquals(7, packet.fromUid);
        assertTrue(send.isFinishing());

        assertEquals("0000", claim(send, packet.fileName, "alice"));
        assertNotEquals("0000", claim(send, packet.fileName, "alice"));

        ChatMessage row = new ChatMessage();
        row.content = packet.content;
        row.ownerId = AppConfig.currentUser.sessionId;
        row.receiverId = packet.teamId;
        row.sender.dealId = packet.fileName;
        ContactItem sender = new ContactItem();
        sender.userInfo = AppConfig.currentUser;
        TeamRedPacketDetailsActivity details = Robolectric.buildActivity(TeamRedPacketDetailsActivity.class,
                new Intent().putExtra("info", row).putExtra("friendlistitem", sender).putExtra("teamid", 7)).setup().get();
        ListView list = (ListView) details.findViewById(R.id.listview_team_rp);
        TextView remain = (TextView) list.findViewById(R.id.tv_team_rp_remain_num);
        StandIn.await(() -> remain.getText().length() > 0);
        assertEquals("已领1/3个，", remain.getText().toString());
        assertTrue(((TextView) list.findViewById(R.id.tv_team_rp_allmoney)).getText().toString().endsWith("/10.00元"));

        // bob and carol take the rest: all taken, the best luck is marked
        assertEquals("0000", claim(send, packet.fileName, "bob"));
        assertEquals("0000", claim(send, packet.fileName, "carol"));
        details = Robolectric.buildActivity(TeamRedPacketDetailsActivity.class, details.getIntent()).setup().get();
        ListView all = (ListView) details.findViewById(R.id.listview_team_rp);
        TextView total = (TextView) all.findViewById(R.id.tv_team_rp_allmoney);
        StandIn.await(() -> total.getText().toString().contains("被抢光"));
        assertTrue(total.getText().toString().startsWith("3个红包共10.00元，"));
        int best = 0;
        for (int i = 0; i < all.getAdapter().getCount(); i++) {
            View line = all.getAdapter().getView(i, null, all);
            View badge = line.findViewById(R.id.iv_zuigao);
            if (badge != null && badge.getVisibility() == View.VISIBLE) best++;
        }
        assertEquals(1, best);
    }

    @Test
    public void averagePacketTotalIsEachShareTimesTheCount() throws Exception {
        RedpacketsTeamsendActivity send = open();
        send.findViewById(R.id.redpacket_tab_average).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View average = send.getSupportFragmentManager().getFragments().get(1).getView();
        View button = average.findViewById(R.id.button_average_send);
        fill(average, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_average_redtitle, "80", "3", "Avg");
        assertFalse(button.isEnabled());
        fill(average, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_average_redtitle, "5", "3", "Avg");
        assertTrue(button.isEnabled());
        assertEquals("¥15.00", ((TextView) average.findViewById(R.id.tv_input_number)).getText().toString());
        button.performClick();
        pay(shadowOf(send).getNextStartedActivity());
        assertEquals("Avg", sentPacket().content);
    }
}
