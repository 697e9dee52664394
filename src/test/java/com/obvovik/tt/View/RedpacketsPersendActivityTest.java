/*
 * Sends a red packet from alice to bob in a one-to-one chat and checks the whole round trip. The
 * send screen validates the amount and formats it, and each send click starts the pay page.
 * StandIn.pay runs that page against the server and returns its status: 400 for a zero amount, 402
 * while unpaid and 200 once paid. On success a broadcast carries the stored message and the screen
 * finishes. The details screen then shows the pending state; claims are checked so that only bob
 * can open the packet, and only once. Reopening the details screen shows the taken total.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.ChatMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.RedPacketService;
import standin.server.StandInServer;

/** Sending a red packet in a one-to-one chat through the pay page, and its details. */
@RunWith(RobolectricTestRunner.class)
public class RedpacketsPersendActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        // paymentMade is a static flag shared by every test, so it is reset both before and after
        // each one.
        RedPacketService.paymentMade = false;
        StandIn.logInToChat("alice");
    }

    @After
    public void tearDown() {
        RedPacketService.paymentMade = false;
        StandIn.stopChatAndServer(server);
    }

    /**
     * Builds the recipient item sent as the redpacketreceive and withitem extras, with bob's
     * session 10002, account and nickname.
     */
    private static ChatItem bob() {
        ChatItem item = new ChatItem();
        item.contact.userInfo.sessionId = 10002;
        item.contact.userInfo.account = "bob";
        item.contact.userInfo.nickname = "Bob";
        return item;
    }

    /**
     * Keeps only the broadcasts with the red-packet action out of everything the application has
     * sent.
     */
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
        // With an amount of 0, the pay page answers 400 even though payment is not yet made.
        assertEquals(400, StandIn.pay(Robolectric.buildActivity(MyWebBrowserActivity.class,
                shadowOf(send).getNextStartedActivity()).setup().get()));
        amount.setText("250");
        // An amount of 250 leaves the send button disabled; 12.5 enables it and is shown with two
        // decimals after the yen sign.
        assertFalse(send.findViewById(R.id.button_redpersonsend).isEnabled());
        amount.setText("12.5");
        assertTrue(send.findViewById(R.id.button_redpersonsend).isEnabled());
        assertEquals("\u00A512.50", ((TextView) send.findViewById(R.id.tv_input_number)).getText().toString());
        ((EditText) send.findViewById(R.id.et_redpacket_content)).setText("Tom & Jerry");

        // unpaid: the pay page refuses and nothing is sent
        send.findViewById(R.id.button_redpersonsend).performClick();
        Intent pageIntent = shadowOf(send).getNextStartedActivity();
        MyWebBrowserActivity page = Robolectric.buildActivity(MyWebBrowserActivity.class, pageIntent).setup().get();
        // While paymentMade is false the page answers 402. No red-packet broadcast goes out and
        // the send screen stays open for another try.
        assertEquals(402, StandIn.pay(page));
        assertTrue(redPacketBroadcasts().isEmpty());
        assertFalse(send.isFinishing());

        // paid: the page posts the packet, the red-packet message is stored and sent
        RedPacketService.paymentMade = true;
        send.findViewById(R.id.button_redpersonsend).performClick();
        page = Robolectric.buildActivity(MyWebBrowserActivity.class, shadowOf(send).getNextStartedActivity()).setup().get();
        // With paymentMade set, the same flow answers 200, and exactly one broadcast must follow.
        assertEquals(200, StandIn.pay(page));
        List<Intent> sent = redPacketBroadcasts();
        assertEquals(1, sent.size());
        // The broadcast's object extra carries the message. Its ownerId of 10002 matches bob's
        // session, and its content keeps the ampersand unchanged.
        ChatMessage message = (ChatMessage) sent.get(0).getSerializableExtra("object");
        assertEquals("Tom & Jerry", message.content);
        assertEquals(10002, message.ownerId);
        assertTrue(message.length > 0);
        assertTrue(send.isFinishing());

        // the sender's details (P3012): not taken yet
        UserRedPacketDetailsActivity details = Robolectric.buildActivity(UserRedPacketDetailsActivity.class,
                new Intent().putExtra("info", message).putExtra("withitem", bob())).setup().get();
        TextView status = (TextView) details.findViewById(R.id.tv_user_below);
        // The status loads asynchronously, so the test waits for any text before comparing it.
        StandIn.await(() -> status.getText().length() > 0);
        assertEquals("等待好友领取", status.getText().toString());
        assertEquals("红包金额12.50元", ((TextView) details.findViewById(R.id.tv_user_rp_remain_num)).getText().toString());
        assertEquals("Tom & Jerry", ((TextView) details.findViewById(R.id.tv_content_rp)).getText().toString());

        // only the friend it was sent to can open it, once
        assertFalse("0000".equals(StandIn.claim(details, message.sender.dealId, "carol")));
        assertEquals("0000", StandIn.claim(details, message.sender.dealId, "bob"));
        assertFalse("0000".equals(StandIn.claim(details, message.sender.dealId, "bob")));
        // Rebuilt from the same intent so the details are fetched again after bob's claim.
        details = Robolectric.buildActivity(UserRedPacketDetailsActivity.class, details.getIntent()).setup().get();
        TextView taken = (TextView) details.findViewById(R.id.tv_user_rp_remain_num);
        StandIn.await(() -> taken.getText().length() > 0);
        assertEquals("1个红包共12.50元", taken.getText().toString());
    }
}
