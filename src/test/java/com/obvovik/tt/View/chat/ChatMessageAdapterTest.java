/*
 * Alice logs in and creates a team with bob and carol. She then sends a lucky packet to the team
 * through the send screen, pays on the web page, and opens the packet from its chat row twice. The
 * first tap must count one of three taken and add a notice row; the second must show the same
 * count and add no row. The static RedPacketService.paymentMade flag is set in setUp and cleared
 * in tearDown, so it does not leak into other test classes.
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
import com.obvovik.tt.View.TeamPeer;
import com.obvovik.tt.View.ChatTeamActivity;
import com.obvovik.tt.View.CreatChatRoomActivity;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.View.RedpacketsTeamsendActivity;
import com.obvovik.tt.View.TeamRedPacketDetailsActivity;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.RedPacketService;
import standin.server.StandInServer;

/** Opening a red packet from its row in the team chat (P3011), then the team details (P3012). */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageAdapterTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        RedPacketService.paymentMade = true;
        // Clears the team service singleton, so login builds one against this test's server.
        TeamPeer.resetTeamService();
    }

    @After
    public void tearDown() {
        RedPacketService.paymentMade = false;
        if (AppConfig.teamService != null) AppConfig.teamService.stopTeamChat();
        if (AppConfig.chatService != null) AppConfig.chatService.stopChat();
        server.stop();
    }

    /** What the paid pay page does (StandIn.pay). */
    private static void pay(Intent pageIntent) throws Exception {
        // The pay page is built from the Intent the send screen started; any result other than 200
        // from StandIn.pay fails the test.
        assertEquals(200, StandIn.pay(Robolectric.buildActivity(MyWebBrowserActivity.class, pageIntent).setup().get()));
    }

    private static int packetRow(ChatTeamActivity chat) {
        // Returns the first record of RED_PACKET_MSG type, or -1 while none has arrived, which the
        // await treats as not yet.
        for (int i = 0; i < chat.messageRecords.size(); i++) {
            if (chat.messageRecords.get(i).msgType == MessageType.RED_PACKET_MSG.getValue()) return i;
        }
        return -1;
    }

    /** Taps the bubble of the packet's row and returns the taken count the details screen shows. */
    private static String tapPacket(ChatTeamActivity chat) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chatlist);
        // Builds the row's view with the list as parent and clicks its packet bubble, which starts
        // the details screen.
        list.getAdapter().getView(packetRow(chat), null, list).findViewById(R.id.rl_redpacket).performClick();
        TeamRedPacketDetailsActivity details = Robolectric.buildActivity(TeamRedPacketDetailsActivity.class,
                StandIn.awaitNext(chat, TeamRedPacketDetailsActivity.class)).setup().get();
        // The count sits in a row of the details list; it starts empty and is filled once the
        // details load, hence the await.
        TextView remain = (TextView) details.findViewById(R.id.listview_team_rp).findViewById(R.id.tv_team_rp_remain_num);
        StandIn.await(() -> remain.getText().length() > 0);
        return remain.getText().toString();
    }

    @Test
    public void aMemberOpensTheTeamPacketFromItsChatRowOnce() throws Exception {
        TeamPeer.login(server);
        CreatChatRoomActivity create = Robolectric.buildActivity(CreatChatRoomActivity.class).setup().get();
        ListView friends = create.findViewById(R.id.publiclist);
        shadowOf(friends).performItemClick(1);
        shadowOf(friends).performItemClick(2);
        create.findViewById(R.id.btn_ok).performClick();
        // awaitNext with a class waits for the started Intent aimed at that screen.
        ChatTeamActivity chat = Robolectric.buildActivity(ChatTeamActivity.class, StandIn.awaitNext(create, ChatTeamActivity.class)).setup().get();

        ChatItem team = (ChatItem) chat.getIntent().getSerializableExtra("withitem");
        // The send screen gets the team's ChatItem under redteamreceive.
        RedpacketsTeamsendActivity send = Robolectric.buildActivity(RedpacketsTeamsendActivity.class,
                new Intent().putExtra("redteamreceive", team)).setup().get();
        // The first fragment is the lucky-packet form: 10 in total, split into 3 packets, titled
        // Luck.
        View luck = send.getSupportFragmentManager().getFragments().get(0).getView();
        ((EditText) luck.findViewById(R.id.et_enter_value)).setText("10");
        ((EditText) luck.findViewById(R.id.et_enter_rednumber)).setText("3");
        ((EditText) luck.findViewById(R.id.et_luck_redtitle)).setText("Luck");
        luck.findViewById(R.id.button_luck_send).performClick();
        pay(StandIn.awaitNext(send, MyWebBrowserActivity.class));
        // the packet shows in the chat once the team server has it
        StandIn.await(() -> packetRow(chat) >= 0 && chat.messageRecords.get(packetRow(chat)).read);
        ChatMessage packet = chat.messageRecords.get(packetRow(chat));
        // The row's content is the packet's title.
        assertEquals("Luck", packet.content);

        // Alice takes one of three, so the count reads 1/3; the row's flag then shows taken, and a
        // notice row is appended last.
        assertEquals("已领1/3个，", tapPacket(chat));
        ListView list = (ListView) chat.findViewById(R.id.chatlist);
        assertEquals("已领取", ((TextView) list.getAdapter().getView(packetRow(chat), null, list)
                .findViewById(R.id.tv_rp_flag)).getText().toString());
        // The row count is kept, to prove the second tap adds nothing.
        int rows = chat.messageRecords.size();
        assertEquals("您领取了自己的红包", chat.messageRecords.get(rows - 1).content);

        // tapped again: already taken, no second notice, still one taken
        assertEquals("已领1/3个，", tapPacket(chat));
        assertEquals(rows, chat.messageRecords.size());
    }
}
