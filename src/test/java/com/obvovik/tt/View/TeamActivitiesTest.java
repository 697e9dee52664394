/*
 * Exercises the team screens end to end, with alice in the app and bob as a second user of the
 * same server through TeamPeer helpers. bob(...) sends a request to an AppConfig URL with a key
 * and returns the reply text, and bobSends pushes a message into a team. Most tests log alice in,
 * create or join a team, and build each next screen with open() from the intent StandIn.awaitNext
 * returns. Effects are then checked from bob's side by searching his replies for the team's tag,
 * such as <team id="N". Replies and pushed messages arrive asynchronously, so checks poll with
 * StandIn.await or awaitTimed, and idle lets posted work run.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obvovik.tt.View.TeamPeer.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.model.AppConfig;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Teams: alice uses the app; bob acts through raw clients of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TeamActivitiesTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        resetTeamService();
    }

    @After
    public void tearDown() {
        // The null checks let a test that never logs in, such as
        // joinScreensListTeamsAndAgreeToAPendingRequest, still tear down.
        if (AppConfig.teamService != null) AppConfig.teamService.stopTeamChat();
        if (AppConfig.chatService != null) AppConfig.chatService.stopChat();
        server.stop();
    }


    private static String bobTeams() throws Exception {
        // Bob's team list as reply text; tests look for <team id="N" in it to see whether he is a
        // member.
        return bob(AppConfig.teamsUrl, "", AppConfig.teamsKey);
    }

    private static String bobUnread() throws Exception {
        // Bob's unread team messages (type=t). The key is built with the md5 helper from his
        // account and his password, 123456.
        return bob(AppConfig.unreadUrl, "key=" + md5("bob" + md5("123456")) + "&type=t", AppConfig.unreadKey);
    }

    private static String bobManage(int team, String act, String val) throws Exception {
        // Management actions such as removeuser or dissolved are signed with addTeamKey, the same
        // key used to create teams; tests expect the reply "OK".
        return bob(AppConfig.teamManagerUrl, "team=" + team + "&act=" + act + "&val=" + val, AppConfig.addTeamKey);
    }

    /** bob sends a text into the team over UDP (code 400; each with a new local id) and gets the ack. */
    private static void bobSays(int team, String text) throws Exception {
        bobSends(team, 300, text, 0, "");
    }

    @Test
    public void createTeamFromFriendsReachesEveryMember() throws Exception {
        login(server);
        CreatChatRoomActivity empty = open(CreatChatRoomActivity.class, new Intent());
        // Confirming with no friend picked only shows a toast.
        empty.findViewById(R.id.btn_ok).performClick();
        assertEquals("请选择用户", ShadowToast.getTextOfLatestToast());

        ChatTeamActivity chat = createTeam();
        // The new team's title shows a member count of 3.
        assertEquals("群聊(3)", ((TextView) chat.findViewById(R.id.txtTitle)).getText().toString());
        int team = teamId(chat);
        assertTrue(bobTeams().contains("<team id=\"" + team + "\""));
        // The invite notice reaches bob's unread list asynchronously, so it is polled; request
        // exceptions are rethrown as AssertionError inside the polled condition.
        StandIn.await(() -> {
            try {
                return bobUnread().contains("邀请您加入了群聊");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void teamChatSendsAndReceivesTextWithSentMarks() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        int team = teamId(chat);
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("hello team");
        chat.findViewById(R.id.btn_send).performClick();
        // Waiting for the last record's read flag (the sent mark) makes sure the text has gone out
        // before bob's unread list is read.
        StandIn.await(() -> chat.messageRecords.get(chat.messageRecords.size() - 1).read);
        assertTrue(bobUnread().contains("hello team"));

        bobSays(team, "hi alice");
        // Bob's text must become the newest record of alice's open chat.
        awaitTimed(() -> "hi alice".equals(chat.messageRecords.get(chat.messageRecords.size() - 1).content));
    }

    @Test
    public void ownerRenamesTheTeamForEveryMemberButNotToAnEmptyName() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        int team = teamId(chat);
        chat.findViewById(R.id.navmore).performClick();
        // The settings screen is built from the intent the chat started when its title-bar button
        // was clicked.
        ChatRoomSettingActivity settings = open(ChatRoomSettingActivity.class, StandIn.awaitNext(chat));
        // A valid name comes first and an empty one second; the assertion after the loop proves
        // the empty name did not replace "Friends".
        for (String name : new String[] {"Friends", ""}) {
            settings.findViewById(R.id.re_change_groupname).performClick();
            Intent rename = StandIn.awaitNext(settings);
            ChangeTeamNameActivity change = open(ChangeTeamNameActivity.class, rename);
            ((EditText) change.findViewById(R.id.et_groupchang)).setText(name);
            change.findViewById(R.id.button_changesave).performClick();
            // Robolectric does not pass results between separately built activities, so the rename
            // screen's result code and intent are handed to settings by hand; idle(1000) then lets
            // the update settle.
            shadowOf(settings).receiveResult(rename, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
            idle(1000);
        }
        assertEquals("Friends", ((TextView) settings.findViewById(R.id.tv_change_groupname)).getText().toString());
        // adminid 10001 is alice's id, the one readByAlice looks for, so she is still the owner
        // after renaming.
        assertTrue(bobTeams().contains("<team id=\"" + team + "\" adminid=\"10001\" time=\""));
        assertTrue(bobTeams().contains("name=\"Friends\""));
    }

    /** The settings screen of the team chat, opened from its title bar. */
    private static ChatRoomSettingActivity settings(ChatTeamActivity chat) throws Exception {
        chat.findViewById(R.id.navmore).performClick();
        ChatRoomSettingActivity settings = open(ChatRoomSettingActivity.class, StandIn.awaitNext(chat));
        // The member count text ends with 人) only once the members are in, so callers get a screen
        // with its count filled.
        awaitTimed(() -> ((TextView) settings.findViewById(R.id.tv_grouptotal)).getText().toString().endsWith("人)"));
        return settings;
    }

    /** Clicks the row of the list whose text shows the name. */
    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh to read its tv_name; rows without that view are
            // skipped.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.tv_name) != null && name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails the test instead of clicking nothing when no row shows the name.
        throw new AssertionError("no row " + name);
    }

    /** Clicks a tile of the member grid on the settings screen, counted from the end (1 = "-", 2 = "+"). */
    private static Intent tile(ChatRoomSettingActivity settings, int fromEnd) throws Exception {
        android.widget.GridView grid = settings.findViewById(R.id.gridview);
        // The index is count minus fromEnd: with 5 tiles, fromEnd 1 picks index 4 and fromEnd 2
        // picks index 3. The tile's avatar view takes the click, and the intent it starts is
        // returned.
        grid.getAdapter().getView(grid.getAdapter().getCount() - fromEnd, null, grid).findViewById(R.id.iv_avatar).performClick();
        return StandIn.awaitNext(settings);
    }

    @Test
    public void anOpenTeamChatKeepsItsOwnTeamWhenAnotherOpens() throws Exception {
        login(server);
        ChatTeamActivity first = createTeam();
        int team = teamId(first);
        // Only the second team's ChatItem is kept from the chat this opens; the first chat stays
        // built.
        ChatItem second = (ChatItem) createTeam().getIntent().getSerializableExtra("withitem");
        // as the avatar downloader tells every screen that a team's avatar arrived
        first.sendBroadcast(new Intent("com.obvovik.tt.TEAM_DATA_READY").putExtra("object", second.team));
        idle(500);
        first.findViewById(R.id.navmore).performClick();
        // The first chat must still open settings for its own team, not the team carried by the
        // broadcast.
        assertEquals(team, ((ChatItem) StandIn.awaitNext(first).getSerializableExtra("withitem")).team.config.id);
    }

    @Test
    public void ownerRemovesAndAddsMembersForEveryMember() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        String team = "<team id=\"" + teamId(chat) + "\"";
        ChatRoomSettingActivity settings = settings(chat);

        // The last tile opens member removal. Picking Bob and confirming must drop the team from
        // his list once the screen finishes.
        DeleteTeamMemberActivity delete = open(DeleteTeamMemberActivity.class, tile(settings, 1));
        clickRow(delete.findViewById(R.id.select_deletemember_list), "Bob");
        delete.findViewById(R.id.btn_ok).performClick();
        awaitTimed(delete::isFinishing);
        assertFalse(bobTeams().contains(team));

        // The second tile from the end opens the invite picker, and inviting Bob puts the team
        // back in his list.
        CreatChatRoomActivity invite = open(CreatChatRoomActivity.class, tile(settings, 2));
        clickRow(invite.findViewById(R.id.publiclist), "Bob");
        invite.findViewById(R.id.btn_ok).performClick();
        awaitTimed(invite::isFinishing);
        assertTrue(bobTeams().contains(team));
    }

    private static void confirmDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The button is searched in the dialog's own window, since it belongs to the dialog, not
        // to the activity.
        dialog.getWindow().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void ownerHandsOverTheLeadAndLeaves() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        int team = teamId(chat);
        ChatRoomSettingActivity settings = settings(chat);
        settings.findViewById(R.id.re_select_new_groupleader).performClick();
        SelectNewTeamleaderActivity lead = open(SelectNewTeamleaderActivity.class, StandIn.awaitNext(settings));
        clickRow(lead.findViewById(R.id.select_groupleader_list), "Bob");
        confirmDialog();
        awaitTimed(lead::isFinishing);
        // adminid becomes 10002 after the Bob row is picked, so the lead has moved before alice
        // leaves.
        assertTrue(bobTeams().contains("<team id=\"" + team + "\" adminid=\"10002\""));

        settings.findViewById(R.id.btn_exit_grp).performClick();
        confirmDialog();
        awaitTimed(settings::isFinishing);
        // After leaving, alice's id 10001 is no longer in the team's member list as bob sees it.
        assertFalse(bob(AppConfig.teamUsersUrl, "team=" + team, AppConfig.teamUsersKey).contains("id=\"10001\""));
    }

    @Test
    public void ownerDissolvesTheTeamForEveryMember() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        int team = teamId(chat);
        ChatRoomSettingActivity settings = settings(chat);
        settings.findViewById(R.id.re_disband_group).performClick();
        confirmDialog();
        awaitTimed(settings::isFinishing);
        // A dissolved team must disappear from bob's list too.
        assertFalse(bobTeams().contains("<team id=\"" + team + "\""));
    }

    /** How many team messages the stand-in server has a read receipt of alice for (its state has no public view). */
    private int readByAlice(int team) {
        try {
            // Reflection reads private server fields in turn: teams, then its messages list, then
            // each message's tid and readBy set.
            java.lang.reflect.Field teams = StandInServer.class.getDeclaredField("teams");
            teams.setAccessible(true);
            Object state = teams.get(server);
            java.lang.reflect.Field messages = state.getClass().getDeclaredField("messages");
            messages.setAccessible(true);
            int n = 0;
            // The list is walked while holding the state object's monitor, so it is not read while
            // other code holding that lock changes it.
            synchronized (state) {
                for (Object m : (java.util.List<?>) messages.get(state)) {
                    java.lang.reflect.Field tid = m.getClass().getDeclaredField("tid"), readBy = m.getClass().getDeclaredField("readBy");
                    tid.setAccessible(true);
                    readBy.setAccessible(true);
                    // A message counts when it belongs to the team and its readBy set holds
                    // alice's id 10001.
                    if (tid.getInt(m) == team && ((java.util.Set<?>) readBy.get(m)).contains(10001)) n++;
                }
            }
            return n;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The badge of the team's row in the messages tab ("" when none shows). */
    private static String badge(MainActivity main, int team) {
        ListView list = main.findViewById(R.id.mainlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatItem item = (ChatItem) list.getAdapter().getItem(i);
            // Only rows of TEAM type are matched; among several team rows, the one whose config id
            // equals team is used.
            if (item.type == com.obvovik.tt.model.ChatType.TEAM.getValue() && item.team.config.id == team) {
                TextView badge = list.getAdapter().getView(i, null, list).findViewById(R.id.badge);
                // A hidden badge reads as "", and null below means the team has no row at all, so
                // callers can tell the two apart.
                return badge.getVisibility() == android.view.View.VISIBLE ? badge.getText().toString() : "";
            }
        }
        return null;
    }

    @Test
    public void unreadTeamMessagesCountInTheMessagesTabUntilTheChatIsOpened() throws Exception {
        MainActivity main = login(server);
        CreatChatRoomActivity create = open(CreatChatRoomActivity.class, new Intent());
        ListView contacts = create.findViewById(R.id.publiclist);
        // Contact rows 1 and 2 are picked as members; row 0 is not clicked.
        shadowOf(contacts).performItemClick(1);
        shadowOf(contacts).performItemClick(2);
        create.findViewById(R.id.btn_ok).performClick();
        // The team id is read from the intent the create screen starts, without opening that chat.
        int team = ((ChatItem) StandIn.awaitNext(create).getSerializableExtra("withitem")).team.config.id;
        bobSays(team, "one");
        bobSays(team, "two");
        // Two texts from bob must show as badge "2" on the team's row in the messages tab.
        awaitTimed(() -> "2".equals(badge(main, team)));

        ListView list = main.findViewById(R.id.mainlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks the row of this team to open its chat from the messages tab.
            if (((ChatItem) list.getAdapter().getItem(i)).team.config.id == team) shadowOf(list).performItemClick(i);
        }
        ChatTeamActivity chat = open(ChatTeamActivity.class, StandIn.awaitNext(main));
        assertTrue(chat.messageRecords.stream().anyMatch(m -> "two".equals(m.content)));
        // Once the chat is open the badge must clear, and the server must come to hold alice's
        // read receipts for both messages.
        awaitTimed(() -> "".equals(badge(main, team)));
        awaitTimed(() -> readByAlice(team) == 2);
    }

    @Test
    public void myTeamsShowCreatedAndJoinedTeamsAndOneCanBeChosen() throws Exception {
        // Bob creates this team before alice logs in, so it is the team she has joined. The reply
        // is cut down to its digits to get the id.
        int joined = Integer.parseInt(bob(AppConfig.addTeamUrl, "teamworks=10001,10003", AppConfig.addTeamKey).replaceAll("[^0-9]", ""));
        login(server);
        int created = teamId(createTeam());

        UserTeamActivity mine = open(UserTeamActivity.class, new Intent());
        // One team created by alice and one joined, bob's.
        assertEquals("我创建的群(1)", ((TextView) mine.findViewById(R.id.tv_create_team_num)).getText().toString());
        assertEquals("我加入的群(1)", ((TextView) mine.findViewById(R.id.tv_add_team_num)).getText().toString());
        EditText search = mine.findViewById(R.id.searchEditText_team);
        ListView createdList = mine.findViewById(R.id.list1_user_create_team);
        search.setText("Carol");
        assertEquals(2, createdList.getAdapter().getCount());
        search.setText("");
        assertEquals(1, createdList.getAdapter().getCount());
        ListView joinedList = mine.findViewById(R.id.list2_user_add_team);
        // Clicking the joined row must start a chat intent that carries that team.
        joinedList.getAdapter().getView(0, null, joinedList).findViewById(R.id.ll_item_user_team).performClick();
        assertEquals(joined, ((ChatItem) StandIn.awaitNext(mine).getSerializableExtra("withitem")).team.config.id);

        // With redirectflag 0 the team picker returns its choice to the caller, as
        // SelectContactActivity does.
        SelectTeamActivity select = open(SelectTeamActivity.class, new Intent().putExtra("redirectflag", 0));
        ListView teams = select.findViewById(R.id.lvTeam);
        assertEquals(2, teams.getAdapter().getCount());
        android.view.View second = teams.getAdapter().getView(1, null, teams);
        // Row 1 sits under the joined heading, so picking it must return the joined team as an
        // ExtendedConfigState under "team".
        assertEquals("我加入的群", ((TextView) second.findViewById(R.id.tv_catalog)).getText().toString());
        shadowOf(teams).performItemClick(1);
        assertEquals(RedpacketForwardActivity.RESULT_PICKED, shadowOf(select).getResultCode());
        assertEquals(joined, ((com.obvovik.tt.Base.ExtendedConfigState) shadowOf(select).getResultIntent().getSerializableExtra("team")).config.id);
        assertTrue(created != joined);
    }

    private static int bobCreatesTeam(String others) throws Exception {
        // Every non-digit is dropped, so all digits in the reply join into one number: a reply
        // holding 1 and later 2 gives 12.
        return Integer.parseInt(bob(AppConfig.addTeamUrl, "teamworks=" + others, AppConfig.addTeamKey).replaceAll("[^0-9]", ""));
    }

    /** Whether a text view of the latest dialog (the progress HUD) shows the text. */
    private static boolean dialogShows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // When no dialog has been shown yet this returns false instead of throwing.
        return dialog != null && shows(dialog.getWindow().getDecorView(), text);
    }

    private static boolean shows(android.view.View view, String text) {
        // Depth-first search of the view tree: a TextView whose text equals the given text
        // matches, and each child of a ViewGroup is searched in order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void joiningByTheTeamQrCodeOpensItsChatButNotForATeamThatIsGone() throws Exception {
        int team = bobCreatesTeam("10003");
        int gone = bobCreatesTeam("10003");
        // The second team is dissolved before alice logs in, so applying for it later must fail.
        assertEquals("OK", bobManage(gone, "dissolved", "666"));
        login(server);

        ApplyforTeamQrActivity apply = open(ApplyforTeamQrActivity.class, new Intent().putExtra("teamid", "" + team));
        // The expected title is computed from the team id as shown; it is polled because the team
        // details arrive asynchronously.
        awaitTimed(() -> ("群聊(" + (team + 65535) + ")").equals(((TextView) apply.findViewById(R.id.tv_teamusername)).getText().toString()));
        apply.findViewById(R.id.btn_apply_forteam).performClick();
        assertEquals(team, ((ChatItem) StandIn.awaitNext(apply).getSerializableExtra("withitem")).team.config.id);
        // Applying must open the team's chat and add alice's id 10001 to its members.
        assertTrue(bob(AppConfig.teamUsersUrl, "team=" + team, AppConfig.teamUsersKey).contains("id=\"10001\""));

        ApplyforTeamQrActivity late = open(ApplyforTeamQrActivity.class, new Intent().putExtra("teamid", "" + gone));
        late.findViewById(R.id.btn_apply_forteam).performClick();
        // For the dissolved team the progress HUD must show a text instead, found through
        // dialogShows.
        awaitTimed(() -> dialogShows("该群已解散"));
    }

    @Test
    public void settingsAndTheLeaveScreenShowMembersAndShareTheQrCodeAndKeepNoDisturb() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        int team = teamId(chat);
        ChatRoomSettingActivity settings = settings(chat);
        assertEquals("(3人)", ((TextView) settings.findViewById(R.id.tv_grouptotal)).getText().toString());
        // the owner's "leave" screen counts the same members
        settings.findViewById(R.id.btn_exit_grp).performClick();
        ExitsTeamActivity leave = open(ExitsTeamActivity.class, StandIn.awaitNext(settings));
        assertEquals("(3人)", ((TextView) leave.findViewById(R.id.tv_grouptotal)).getText().toString());

        // The arrow opens the full member list, which fills asynchronously to the same 3 rows.
        settings.findViewById(R.id.iv_arrow).performClick();
        TeamMemberListActivity members = open(TeamMemberListActivity.class, StandIn.awaitNext(settings));
        ListView list = members.findViewById(R.id.publiclist);
        awaitTimed(() -> list.getAdapter().getCount() == 3);

        settings.findViewById(R.id.re_qr_code).performClick();
        TeamQRCodeCreateActivity qr = open(TeamQRCodeCreateActivity.class, StandIn.awaitNext(settings));
        assertTrue(((android.widget.ImageView) qr.findViewById(R.id.image_qrcode_team)).getDrawable() != null);
        qr.findViewById(R.id.tv_share_qrcode_team).performClick();
        Intent chooser = shadowOf(qr).getNextStartedActivity();
        // Sharing starts a chooser. Its main intent targets a fixed share component and carries
        // the QR image as EXTRA_STREAM, and the third initial intent has data smsto:.
        Intent weixin = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", weixin.getComponent().getClassName());
        assertTrue(weixin.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        assertEquals("smsto:", ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[2]).getDataString());

        ((android.widget.ToggleButton) settings.findViewById(R.id.tgbtndisturb)).performClick();
        String on = "<team id=\"" + team + "\"";
        awaitTimed(() -> {
            try {
                String mine = request("alice", AppConfig.teamsUrl, "", AppConfig.teamsKey);
                // Cuts the reply from this team's tag up to the first "/>", so only this team's
                // attributes are searched; another team's nodisturb in the same reply is ignored.
                return mine.substring(mine.indexOf(on)).split("/>")[0].contains("nodisturb=\"1\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Reopening settings after an idle must still show the toggle on.
        ChatRoomSettingActivity again = settings(chat);
        idle(1000);
        assertTrue(((android.widget.ToggleButton) again.findViewById(R.id.tgbtndisturb)).isChecked());
        String mine = request("alice", AppConfig.teamsUrl, "", AppConfig.teamsKey);
        assertTrue(mine.substring(mine.indexOf(on)).split("/>")[0].contains("nodisturb=\"1\""));
    }

    @Test
    public void joinScreensListTeamsAndAgreeToAPendingRequest() {
        SearchAddTeamActivity search = open(SearchAddTeamActivity.class, new Intent());
        ListView found = search.findViewById(R.id.list1_search_team);
        assertEquals(4, found.getAdapter().getCount());
        assertEquals("经验交流群1", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.tv_name)).getText().toString());
        ApplyAddTeamActivity apply = open(ApplyAddTeamActivity.class, new Intent());
        // Ignoring the application finishes the apply screen.
        apply.findViewById(R.id.tv_igonre).performClick();
        assertTrue(apply.isFinishing());

        TeamNotifiCationActivity notices = open(TeamNotifiCationActivity.class, new Intent());
        ListView list = notices.findViewById(R.id.list_team_noti);
        // Row 1 is a pending request: its button changes label and is disabled once clicked. Row 2
        // already shows the ignored label.
        TextView pending = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_noti_ok);
        assertEquals("同意", pending.getText().toString());
        pending.performClick();
        assertEquals("已同意", pending.getText().toString());
        assertFalse(pending.isEnabled());
        TextView ignored = list.getAdapter().getView(2, null, list).findViewById(R.id.tv_noti_ok);
        assertEquals("已忽略", ignored.getText().toString());
    }

    @Test
    public void memberRemovedByTheOwnerSeesItInTheChatAndCanNoLongerSend() throws Exception {
        int team = bobCreatesTeam("10001,10003");
        login(server);
        UserTeamActivity mine = open(UserTeamActivity.class, new Intent());
        ListView joinedList = mine.findViewById(R.id.list2_user_add_team);
        joinedList.getAdapter().getView(0, null, joinedList).findViewById(R.id.ll_item_user_team).performClick();
        ChatTeamActivity chat = open(ChatTeamActivity.class, StandIn.awaitNext(mine));

        // Bob removes alice (10001) on the server, then sends the removal notice into the team.
        assertEquals("OK", bobManage(team, "removeuser", "10001"));
        bobSends(team, 303, "Bob将爱丽丝移除了群聊", 30, "10001");
        // The chat's record holds a wording that differs from the text bob sent, and the assertion
        // checks that wording.
        awaitTimed(() -> !chat.messageRecords.isEmpty()
                && "Bob将您移出了群聊".equals(chat.messageRecords.get(chat.messageRecords.size() - 1).content));

        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("still here?");
        chat.findViewById(R.id.btn_send).performClick();
        // After the removal the send must add no record; idle(3000) gives such a record time to
        // show up.
        idle(3000);
        for (com.obvovik.tt.model.ChatMessage m : chat.messageRecords) assertFalse("still here?".equals(m.content));
    }

    @Test
    public void anEmptyTeamChatStaysOpenWhenAnotherTeamGetsAMessage() throws Exception {
        int first = bobCreatesTeam("10001,10003");
        int second = bobCreatesTeam("10001,10003");
        MainActivity main = login(server);
        UserTeamActivity mine = open(UserTeamActivity.class, new Intent());
        ListView joinedList = mine.findViewById(R.id.list2_user_add_team);
        joinedList.getAdapter().getView(0, null, joinedList).findViewById(R.id.ll_item_user_team).performClick();
        ChatTeamActivity chat = open(ChatTeamActivity.class, StandIn.awaitNext(mine));
        // Either team may be the joined row at index 0, so other is whichever team the chat did
        // not open.
        int other = teamId(chat) == first ? second : first;

        bobSays(other, "elsewhere");
        awaitTimed(() -> "1".equals(badge(main, other)));
        // The open chat must stay empty while the other team's message only shows as a badge on
        // the main list.
        awaitTimed(() -> chat.messageRecords.isEmpty());
    }
}
