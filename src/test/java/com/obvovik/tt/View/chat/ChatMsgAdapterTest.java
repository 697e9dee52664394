/*
 * Follows a one-to-one red packet end to end: alice sends it from RedpacketsPersendActivity and
 * pays on the browser screen, then bob opens it by tapping the packet row in his chat with her.
 * After that, alice's own chat shows the row as taken. Users are changed through
 * StandIn.switchUser, which is given the current main controller and returns the new one, kept in
 * main. RedPacketService.paymentMade is set before each test and cleared after it. Steps that
 * depend on the server or the chat are polled with StandIn.await.
 */
package com.obvovik.tt.View.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.View.ChatActivity;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.View.RedpacketsPersendActivity;
import com.obvovik.tt.View.UserRedPacketDetailsActivity;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.MessageType;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.RedPacketService;
import standin.server.StandInServer;

/** Opening a red packet from its row in the one-to-one chat (P3011), then its details (P3012). */
@RunWith(RobolectricTestRunner.class)
public class ChatMsgAdapterTest {

    private StandInServer server;
    /**
     * The signed-in user's main screen controller, replaced on each switchUser.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        RedPacketService.paymentMade = true;
    }

    @After
    public void tearDown() {
        RedPacketService.paymentMade = false;
        StandIn.stopChatAndServer(server);
    }

    /** What the paid pay page does (StandIn.pay). */
    private static void pay(Intent pageIntent) throws Exception {
        // Runs the pay page that the send screen started and requires StandIn.pay to return 200.
        assertEquals(200, StandIn.pay(Robolectric.buildActivity(MyWebBrowserActivity.class, pageIntent).setup().get()));
    }

    /**
     * A ChatItem naming the other party by session id, account and nickname; it is passed as the
     * extra for the send and chat screens.
     */
    private static ChatItem with(int id, String account, String nickname) {
        ChatItem item = new ChatItem();
        item.contact.userInfo.sessionId = id;
        item.contact.userInfo.account = account;
        item.contact.userInfo.nickname = nickname;
        return item;
    }

    /** Taps the bubble of the chat's red-packet row and returns the details screen the chat opens. */
    private static UserRedPacketDetailsActivity tapPacket(ChatActivity chat) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chatlist);
        // Row 0 is built straight from the adapter, and its packet area is clicked.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.rl_redpacket).performClick();
        // A one-element array lets the polling lambda hand back the intent it found; started
        // intents are drained until the details screen turns up.
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(chat).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(UserRedPacketDetailsActivity.class.getName()));
        return Robolectric.buildActivity(UserRedPacketDetailsActivity.class, next[0]).setup().get();
    }

    @Test
    public void theFriendOpensThePacketFromItsChatRowOnce() throws Exception {
        main = StandIn.switchUser("alice", main);
        // Bob, 10002, receives the packet; the 12.5 typed here must later show as ¥ 12.50.
        RedpacketsPersendActivity send = Robolectric.buildActivity(RedpacketsPersendActivity.class,
                new Intent().putExtra("redpacketreceive", with(10002, "bob", "Bob"))).setup().get();
        ((EditText) send.findViewById(R.id.et_enter_value)).setText("12.5");
        ((EditText) send.findViewById(R.id.et_redpacket_content)).setText("Hi");
        send.findViewById(R.id.button_redpersonsend).performClick();
        // The pay page is the activity the send button started, and after paying the send screen
        // is finishing.
        pay(shadowOf(send).getNextStartedActivity());
        assertTrue(send.isFinishing());
        // the packet reaches the server before alice's chat stops
        StandIn.await(() -> {
            ChatMessage sent = MessageStore.getInstance(send).getContactLatestMessage(10002, null);
            return sent != null && sent.read;
        });

        main = StandIn.switchUser("bob", main);
        // Bob's chat with alice, 10001, must load exactly one row, the packet, still flagged as
        // not taken.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("withitem", with(10001, "alice", "爱丽丝"))).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.chatlist);
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("领取红包", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_rp_flag)).getText().toString());

        UserRedPacketDetailsActivity details = tapPacket(chat);
        TextView amount = (TextView) details.findViewById(R.id.tv_num_rp);
        StandIn.await(() -> amount.getText().length() > 0);
        assertEquals("¥ 12.50", amount.getText().toString());
        assertEquals("爱丽丝的红包", ((TextView) details.findViewById(R.id.tv_name_user)).getText().toString());
        assertEquals("Hi", ((TextView) details.findViewById(R.id.tv_content_rp)).getText().toString());
        // the row now shows the packet taken, and the chat tells of it
        assertEquals("已领取", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_rp_flag)).getText().toString());
        // Opening the packet appends a notice message as the chat's last item.
        ChatMessage notice = (ChatMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("您领取了爱丽丝的红包", notice.content);

        // tapped again: already taken, no second notice; the details show the packet as before
        TextView shown = (TextView) tapPacket(chat).findViewById(R.id.tv_num_rp);
        StandIn.await(() -> shown.getText().length() > 0);
        assertEquals("¥ 12.50", shown.getText().toString());
        // Still two rows after the second tap, so no second notice was added.
        assertEquals(2, list.getAdapter().getCount());

        // the notice reaches alice, whose own packet row then shows it taken
        StandIn.await(() -> broadcastOf("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION", MessageType.RED_PACKET_OPENED_MSG));
        main = StandIn.switchUser("alice", main);
        StandIn.await(() -> broadcastOf("com.obvovik.tt.CHAT_RECEIVED_ACTION", MessageType.RED_PACKET_OPENED_MSG));
        ChatActivity mine = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("withitem", with(10002, "bob", "Bob"))).setup().get();
        ListView sent = (ListView) mine.findViewById(R.id.chatlist);
        StandIn.await(() -> sent.getAdapter() != null && sent.getAdapter().getCount() == 2);
        // The order of alice's two rows is not pinned, so the packet row is found by its type.
        int packet = ((ChatMessage) sent.getAdapter().getItem(0)).msgType == MessageType.RED_PACKET_MSG.getValue() ? 0 : 1;
        assertEquals("已领取", ((TextView) sent.getAdapter().getView(packet, null, sent).findViewById(R.id.tv_rp_flag)).getText().toString());
    }

    /** Whether the app has broadcast the action with a message of the type, as its "object" or in its "list". */
    private static boolean broadcastOf(String action, MessageType type) {
        // Each intent's messages come either as an array under list or as one message under
        // object, and each is matched by msgType.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())
                && Arrays.stream(i.hasExtra("list") ? (Object[]) i.getSerializableExtra("list") : new Object[] {i.getSerializableExtra("object")})
                        .anyMatch(m -> ((ChatMessage) m).msgType == type.getValue()));
    }
}
