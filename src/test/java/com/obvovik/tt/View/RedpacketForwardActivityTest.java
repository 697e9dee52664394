/*
 * Forwards a red packet from alice to bob through the whole path. The wallet page's JavaScript
 * bridge is called with a share payload, which starts RedpacketForwardActivity. In that activity
 * bob is picked from the contact picker, whose result is fed back by hand, and the confirm dialog
 * sends the packet and answers the page's callback. After alice's message is marked read, the test
 * switches to bob. His chat with alice shows one packet row; tapping it opens the transfer URL and
 * relabels the row. The main looper is idled after bridge calls and clicks so posted work runs
 * before the next check.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.TextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** Forwarding a red packet: the page's share picks a friend in RedpacketForwardActivity, ShareDialog sends it. */
@RunWith(RobolectricTestRunner.class)
public class RedpacketForwardActivityTest {

    private StandInServer server;
    /**
     * Held across user switches so StandIn.switchUser can replace the previous main screen.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatAndServer(server);
    }

    @Test
    public void aForwardedPacketReachesTheChosenFriendsChat() throws Exception {
        // Makes session 10002 a friend of alice on the server so bob appears in alice's contact
        // picker.
        StandIn.befriend(server, "alice", 10002);
        main = StandIn.switchUser("alice", main);
        // This URL is placed in the share payload and later expected as the exact URL opened from
        // bob's chat row.
        String transfer = AppConfig.mallPath + "?packet=RP0000000042";
        // the packet's page shares it
        MyWebBrowserActivity page = Robolectric.buildActivity(MyWebBrowserActivity.class, new Intent(RuntimeEnvironment
                .getApplication(), MyWebBrowserActivity.class).putExtra("url", AppConfig.walletPagePath).putExtra("mode", true))
                .setup().get();
        // The WebView is the first child of the container's first child. The shadow then returns
        // the object registered under the bridge name, and calling share on it with callback id cb
        // mimics the page.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) page
                .findViewById(R.id.webview_container)).getChildAt(0)).getChildAt(0);
        ((JsBridge) shadowOf(web).getJavascriptInterface("XYJSBridgeANDROID")).call("share", "[{\"view\":\"all\","
                + "\"showinput\":false,\"type\":\"RedPackageUrl\",\"title\":\"红包\",\"message\":\"恭喜发财\",\"url\":\"" + transfer + "\"}]", "cb");
        // Runs the work the bridge posted to the main looper; without it, no activity would have
        // been started for awaitNext to find.
        shadowOf(Looper.getMainLooper()).idle();
        RedpacketForwardActivity forward = Robolectric.buildActivity(RedpacketForwardActivity.class,
                StandIn.awaitNext(page, RedpacketForwardActivity.class)).setup().get();

        // bob from the contacts picker
        forward.findViewById(R.id.iv_contact).performClick();
        Intent pick = StandIn.awaitNext(forward, SelectContactActivity.class);
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, pick).setup().get();
        ListView list = (ListView) select.findViewById(R.id.contactlist);
        // Scans every row and clicks each one whose TextHolder holds bob. Other rows, or rows with
        // no info, are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TextHolder && ((TextHolder) item).info != null && "bob".equals(((TextHolder) item).info.userInfo.account)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Activities built separately do not pass results to each other, so the picker's result
        // code and intent are handed to the forward activity, paired with the intent it started.
        shadowOf(forward).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is a fixed prefix followed by the chosen friend, so only the prefix is
        // checked.
        assertTrue(((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString().startsWith("分享到 "));
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming both finishes the forward activity and loads the page's callback for cb with
        // the OK result.
        assertTrue(forward.isFinishing());
        assertEquals("javascript:XYJSBridge.callback(\"cb\",null,\"OK\")", shadowOf(web).getLastLoadedUrl());

        // the packet reaches the server before alice's chat stops; bob's chat with alice has it, and tapping it opens
        // its transfer page
        StandIn.await(() -> {
            // Polls alice's store for her latest message with session 10002 until it exists and is
            // marked read, so the switch to bob does not cut off the send.
            ChatMessage sent = MessageStore.getInstance(forward).getContactLatestMessage(10002, null);
            return sent != null && sent.read;
        });
        main = StandIn.switchUser("bob", main);
        ChatItem alice = new ChatItem();
        alice.contact.userInfo.sessionId = 10001;
        alice.contact.userInfo.account = "alice";
        // The chat is opened with a bare intent whose withitem extra identifies alice by session
        // 10001 and account.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("withitem", alice)).setup().get();
        ListView rows = (ListView) chat.findViewById(R.id.chatlist);
        StandIn.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("转赠红包", ((TextView) row.findViewById(R.id.tv_rp_flag)).getText().toString());
        row.findViewById(R.id.rl_redpacket).performClick();
        Intent opened = StandIn.awaitNext(chat, MyWebBrowserActivity.class);
        assertEquals(transfer, opened.getStringExtra("url"));
        // The row is rebuilt from the adapter after the tap, so the new label must come from
        // updated message data, not from the clicked view.
        assertEquals("已转赠", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_rp_flag)).getText().toString());
    }
}
