/*
 * Sends team red packets from alice to team 7, which has three members, in both tab modes. The
 * send screen hosts one fragment per mode, each with amount, count and title fields and a send
 * button that is enabled only for valid input. Sending starts the pay page, and with paymentMade
 * set before each test, every pay answers 200. Exactly one red-packet broadcast then carries the
 * sent message. The details screen is opened the way the sender's chat row opens it, from a
 * rebuilt ChatMessage. The luck test also claims the packet as each member and checks the claim
 * counts, the total and the best-luck badge.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ExtendedMessage;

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

/** Team red packets: luck and average tabs, the pay page, opening (P3011) and the details (P3012). */
@RunWith(RobolectricTestRunner.class)
public class RedpacketsTeamsendActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        // Set before every test here so each pay page answers 200; tearDown resets it because the
        // flag is static.
        RedPacketService.paymentMade = true;
        StandIn.logInToChat("alice");
    }

    @After
    public void tearDown() {
        RedPacketService.paymentMade = false;
        StandIn.stopChatAndServer(server);
    }

    /** What the pay page does in the browser: asks with the app's token (answered 200), then posts the packet to the app. */
    private static void pay(Intent pageIntent) throws Exception {
        assertEquals(200, StandIn.pay(Robolectric.buildActivity(MyWebBrowserActivity.class, pageIntent).setup().get()));
    }

    /**
     * Type 2 with team id 7 and memberCount 3; the count of 3 is what the claim checks and the
     * remain text are measured against.
     */
    private static ChatItem team() {
        ChatItem item = new ChatItem();
        item.type = 2;
        item.team.config.id = 7;
        item.team.config.name = "Friends";
        item.team.config.memberCount = 3;
        return item;
    }

    /**
     * Keeps only red-packet broadcasts and requires exactly one, so a duplicate send fails here.
     */
    private static ExtendedMessage sentPacket() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        sent.removeIf(i -> !"com.obvovik.tt.CHAT_REDPACKET_RECEIVED".equals(i.getAction()));
        assertEquals(1, sent.size());
        return (ExtendedMessage) sent.get(0).getSerializableExtra("object");
    }

    /** The packet's details (P3012) as the sender's chat row opens them; awaits its title. */
    private static TeamRedPacketDetailsActivity details(ExtendedMessage packet) throws Exception {
        // Rebuilds the sender's chat row: the packet's fileName becomes the deal id and its teamId
        // the receiver. The teamid extra of 7 matches team().
        ChatMessage row = new ChatMessage();
        row.content = packet.content;
        row.ownerId = AppConfig.currentUser.sessionId;
        row.receiverId = packet.teamId;
        row.sender.dealId = packet.fileName;
        ContactItem sender = new ContactItem();
        sender.userInfo = AppConfig.currentUser;
        TeamRedPacketDetailsActivity details = Robolectric.buildActivity(TeamRedPacketDetailsActivity.class,
                new Intent().putExtra("info", row).putExtra("friendlistitem", sender).putExtra("teamid", 7)).setup().get();
        // The details load asynchronously; a non-empty title means the first answer has arrived.
        StandIn.await(() -> title(details).length() > 0);
        return details;
    }

    private static String title(TeamRedPacketDetailsActivity details) {
        // The title view is looked up inside the ListView's own child views.
        return ((TextView) details.findViewById(R.id.listview_team_rp).findViewById(R.id.tv_name_rp)).getText().toString();
    }

    private static RedpacketsTeamsendActivity open() {
        return Robolectric.buildActivity(RedpacketsTeamsendActivity.class,
                new Intent().putExtra("redteamreceive", team())).setup().get();
    }

    /**
     * Fills the amount, count and title fields by id, so both tabs can use it with their own title
     * field id.
     */
    private static void fill(View tab, int value, int count, int title, String v, String c, String t) {
        ((EditText) tab.findViewById(value)).setText(v);
        ((EditText) tab.findViewById(count)).setText(c);
        ((EditText) tab.findViewById(title)).setText(t);
    }

    @Test
    public void luckPacketIsSentOpenedAndShownWithItsClaims() throws Exception {
        RedpacketsTeamsendActivity send = open();
        // Fragment 0 is the tab shown at start; its view holds the luck fields.
        View luck = send.getSupportFragmentManager().getFragments().get(0).getView();
        View button = luck.findViewById(R.id.button_luck_send);
        fill(luck, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_luck_redtitle, "300", "2", "Luck");
        assertFalse(button.isEnabled());
        // The only difference from the enabled case that follows is the count, 5 against the
        // team's 3 members, and the title.
        fill(luck, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_luck_redtitle, "10", "5", "Luck");
        assertFalse(button.isEnabled());
        fill(luck, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_luck_redtitle, "10", "3", "Luck & more");
        assertTrue(button.isEnabled());
        button.performClick();
        pay(shadowOf(send).getNextStartedActivity());
        ExtendedMessage packet = sentPacket();
        assertEquals("Luck & more", packet.content);
        // fromUid carries 7, the team id from team(), rather than the sender's session.
        assertEquals(7, packet.fromUid);
        assertTrue(send.isFinishing());

        // Alice's first claim succeeds; her second on the same deal id is refused.
        assertEquals("0000", StandIn.claim(send, packet.fileName, "alice"));
        assertNotEquals("0000", StandIn.claim(send, packet.fileName, "alice"));

        TeamRedPacketDetailsActivity details = details(packet);
        assertEquals("Luck & more", title(details));
        ListView list = (ListView) details.findViewById(R.id.listview_team_rp);
        TextView remain = (TextView) list.findViewById(R.id.tv_team_rp_remain_num);
        StandIn.await(() -> remain.getText().length() > 0);
        // One of three shares is taken, and the money text ends with the total of 10.00.
        assertEquals("已领1/3个，", remain.getText().toString());
        assertTrue(((TextView) list.findViewById(R.id.tv_team_rp_allmoney)).getText().toString().endsWith("/10.00元"));

        // bob and carol take the rest: all taken, the best luck is marked
        assertEquals("0000", StandIn.claim(send, packet.fileName, "bob"));
        assertEquals("0000", StandIn.claim(send, packet.fileName, "carol"));
        // Rebuilt from the same intent so the details are fetched again after all three claims.
        details = Robolectric.buildActivity(TeamRedPacketDetailsActivity.class, details.getIntent()).setup().get();
        ListView all = (ListView) details.findViewById(R.id.listview_team_rp);
        TextView total = (TextView) all.findViewById(R.id.tv_team_rp_allmoney);
        StandIn.await(() -> total.getText().toString().contains("被抢光"));
        assertTrue(total.getText().toString().startsWith("3个红包共10.00元，"));
        // Counts the rows whose best-luck badge is visible; exactly one row may have it.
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
        // The tab click starts a fragment change; idling the main looper runs it so fragment 1 and
        // its view exist.
        shadowOf(Looper.getMainLooper()).idle();
        View average = send.getSupportFragmentManager().getFragments().get(1).getView();
        View button = average.findViewById(R.id.button_average_send);
        // An amount of 80 for each of 3 shares leaves sending disabled; 5 for each of 3 enables it
        // and shows a total of 5 × 3 = 15.00.
        fill(average, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_average_redtitle, "80", "3", "Avg");
        assertFalse(button.isEnabled());
        fill(average, R.id.et_enter_value, R.id.et_enter_rednumber, R.id.et_average_redtitle, "5", "3", "Avg & more");
        assertTrue(button.isEnabled());
        assertEquals("¥15.00", ((TextView) average.findViewById(R.id.tv_input_number)).getText().toString());
        button.performClick();
        pay(shadowOf(send).getNextStartedActivity());
        ExtendedMessage packet = sentPacket();
        assertEquals("Avg & more", packet.content);
        assertEquals("Avg & more", title(details(packet)));
    }
}
