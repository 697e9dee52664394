/*
 * Robolectric tests of the main screen after login: the five-tab pager, the forced-logout
 * broadcast, the back and menu keys, the version check and automatic login at a cold start, and
 * the conversation list fed by direct, team and official messages. Each test gets a fresh server
 * from StandIn.resetAndStart; tearDown stops it and clears the static AppConfig.currentActivity.
 * Two helpers post messages as bob, one over the chat TCP socket and one to the team UDP port,
 * built with the app's own packet classes so the bytes match what the client reads. Cold-start
 * tests wipe the static AppConfig and Urls state first, so only the server or saved data can fill
 * it again.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvovik.jsapi.core.Urls;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.NoScrollViewPager;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatPacket;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.CompositePacket2;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.Md5Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.server.StandInServer;

/** The main screen after a login against the stand-in server (J12-J16, J23, J24). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatTeamAndServer(server);
        AppConfig.currentActivity = null;
    }

    private static MainActivity logInAs(String account) throws Exception {
        // Builds MainActivity from the intent that StandIn.awaitNext returns for the login of the
        // given account.
        return Robolectric.buildActivity(MainActivity.class, StandIn.awaitNext(StandIn.logIn(account))).setup().get();
    }

    private static int page(MainActivity main) {
        return ((NoScrollViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
    }

    private static boolean checked(MainActivity main, int id) {
        return ((RadioButton) main.findViewById(id)).isChecked();
    }

    @Test
    public void fiveTabsSwitchThePages() throws Exception {
        MainActivity main = logInAs("alice");
        NoScrollViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.splashscreen).getVisibility());
        assertEquals(0, page(main));

        // Tab layouts do not map to pages by their number: tab1layout gives page 0, tab2layout
        // page 1, tab0layout page 2 and tab3layout page 3, while main_tab_my is clicked directly
        // for page 4.
        main.findViewById(R.id.tab2layout).performClick();
        assertEquals(1, page(main));
        assertTrue(checked(main, R.id.main_tab_contacts));
        main.findViewById(R.id.tab0layout).performClick();
        assertEquals(2, page(main));
        assertTrue(checked(main, R.id.main_tab_work));
        main.findViewById(R.id.tab3layout).performClick();
        assertEquals(3, page(main));
        assertTrue(checked(main, R.id.main_tab_shop));
        main.findViewById(R.id.main_tab_my).performClick();
        assertEquals(4, page(main));
        assertTrue(!checked(main, R.id.main_tab_shop));
        main.findViewById(R.id.tab1layout).performClick();
        assertEquals(0, page(main));
        assertTrue(checked(main, R.id.main_tab_message));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ContactFragment));
    }

    @Test
    public void loggedInElsewhereForcesTheLogout() throws Exception {
        MainActivity main = logInAs("alice");
        // The broadcast is limited to the app's own package and carries online_somewhere, which
        // MainActivity answers with the forced-logout dialog.
        main.sendBroadcast(new Intent("com.obvovik.tt.COMMON_STRING_ACTION").setPackage(main.getPackageName())
                .putExtra("message", "online_somewhere"));
        // The broadcast is delivered on the main looper, so it must be run before the dialog is
        // looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.getWindow().findViewById(R.id.tv_dialog_alert_message)).getText().toString()
                .startsWith("您好，由于您的账号在其他设备上登录，已被强制退出！"));
        // Confirming the dialog starts LoginActivity with action logout and finishes the main
        // screen.
        dialog.getWindow().findViewById(R.id.btn_dialog_alert_ok).performClick();
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("logout", login.getStringExtra("action"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backSendsTheAppToTheBackgroundAndTheMenuOpensSettings() throws Exception {
        MainActivity main = logInAs("alice");
        // Back moves the task to the background instead of finishing the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertTrue(!main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Stops the running server and starts one whose latestVersion setting is the given string; the
     * field is replaced so tearDown stops the new server.
     */
    private void restartServerWithLatestVersion(String latestVersion) throws Exception {
        server.stop();
        Properties settings = new Properties();
        settings.setProperty("latestVersion", latestVersion);
        server = StandIn.start(settings);
    }

    @Test
    public void aNewerVersionAtAColdStartShowsTheUpdateDialog() throws Exception {
        // The dialog text quotes the part before the comma, 9.0.0, as the new version.
        restartServerWithLatestVersion("9.0.0,0");
        // Built with no login intent, as at a cold start; the splash stays visible while the
        // version check runs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.splashscreen).getVisibility());
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本 9.0.0，是否现在更新？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining the update and advancing the main looper by two seconds leads to
        // LoginActivity, since no account has logged in during this test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSameVersionAtAColdStartLogsTheSavedAccountInAgain() throws Exception {
        // The server reports 1.0.0, so no update dialog is expected; bob logs in once and that
        // activity is finished, leaving his account saved.
        restartServerWithLatestVersion("1.0.0,0");
        logInAs("bob").finish();
        // The static login state is wiped, so only the cold-start login can fill it again:
        // Urls.lastPacket must name bob, then the current user gets his nickname and session id
        // 10002.
        AppConfig.currentUser = new UserInfoPacket();
        AppConfig.settings = null;
        AppConfig.currentActivity = null;
        Urls.lastPacket = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.await(() -> Urls.lastPacket != null && "bob".equals(Urls.lastPacket.name));
        StandIn.await(() -> "Bob".equals(AppConfig.currentUser.nickname));
        assertEquals(10002, AppConfig.currentUser.sessionId);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, main.findViewById(R.id.splashscreen).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aColdStartReadsTheUserSavedAtTheFirstLogin() throws Exception {
        // The first login has to complete before the server stops, so there is saved user data to
        // read.
        logInAs("alice").finish();
        // no server: only the saved user file can give her details
        server.stop();
        AppConfig.currentUser = new UserInfoPacket();
        AppConfig.settings = null;
        AppConfig.currentActivity = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        TeamPeer.awaitTimed(() -> "alice".equals(AppConfig.currentUser.account));
        assertEquals("爱丽丝", AppConfig.currentUser.nickname);
    }

    /** Bob, as another client of the chat socket, leaves a text message for alice. */
    private void bobWritesToAlice(String text) throws Exception {
        // Bob connects as a second client on the chat port and sends two packets, a header with
        // code 100 and then the full chat packet.
        try (Socket socket = new Socket("127.0.0.1", server.getChatPort())) {
            ChatPacket packet = new ChatPacket();
            packet.header.tag = AppConfig.msgTag;
            packet.header.sender = "bob";
            packet.header.receiver = "e10adc3949ba59abbe56e057f20f883e";
            packet.header.code = 100;
            OutputStream out = socket.getOutputStream();
            // Only the header is written here; the full packet follows once the server has
            // answered.
            out.write(packet.header.serialize());
            InputStream in = socket.getInputStream();
            // Bytes are read until one has the value 3, which is taken as the server's answer
            // before the next step.
            while (in.read() != 3) {
            }
            packet.header.code = MessageType.SENDCHATDATA.getValue();
            // ownerId is 10001; on alice's side the resulting conversation row carries bob's
            // session id, 10002.
            packet.message.ownerId = 10001;
            packet.message.msgType = MessageType.COMMON_CHAT_MSG.getValue();
            packet.message.content = text;
            out.write(packet.serialize());
            while (in.read() != 3) {
            }
        }
    }

    /** Bob starts a team with alice (as CreateTeamThread asks) and writes in it (as TeamChatManager's UDP path sends). */
    private void bobWritesToATeamWithAlice(String text) throws Exception {
        // The team is created over HTTP at AppConfig.addTeamUrl with bob as creator and 10001 as
        // member, keyed with the MD5 of AppConfig.addTeamKey; the whole reply is read as UTF-8.
        String reply = new String(new java.net.URL(AppConfig.addTeamUrl + "?ac=bob&teamworks=10001&mkey="
                + Md5Util.md5(AppConfig.addTeamKey)).openStream().readAllBytes(), "UTF-8");
        // Every non-digit is stripped from the reply, so a reply like id=42 gives team 42.
        int team = Integer.parseInt(reply.replaceAll("\\D", ""));
        CompositePacket2 packet = new CompositePacket2();
        packet.header.tag = AppConfig.tmsgTag;
        packet.header.code = 400;
        packet.header.sender = "bob";
        packet.header.receiver = "e10adc3949ba59abbe56e057f20f883e";
        packet.payload = new ExtendedMessage();
        // fromUid holds the new team's id and toUid 10002, bob's session id.
        packet.payload.fromUid = team;
        packet.payload.toUid = 10002;
        packet.payload.msgSeq = MessageType.COMMON_CHAT_MSG.getValue();
        packet.payload.teamId = (int) (System.currentTimeMillis() / 1000);
        packet.payload.content = text;
        packet.payload.flag = 1;
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] out = packet.serialize();
            socket.send(new DatagramPacket(out, out.length, java.net.InetAddress.getByName("127.0.0.1"), server.getUdpPort()));
            // Blocks until the server sends a datagram back, up to 4096 bytes, so the message has
            // been taken in before the method returns.
            socket.receive(new DatagramPacket(new byte[4096], 4096));
        }
    }

    @Test
    public void aTeamMessageForATeamNotInTheStoreFetchesItsSenderIntoTheContacts() throws Exception {
        MainActivity main = logInAs("alice");
        // The message is sent only once alice's team service has an open socket.
        StandIn.await(() -> AppConfig.teamService != null && !AppConfig.teamService.socketClosed);
        bobWritesToATeamWithAlice("hi team");
        // alice starts with no contacts; a message from a team the store does not know makes the
        // app fetch bob, and the label then counts one contact.
        StandIn.await(() -> "1位联系人".equals(((TextView) main.findViewById(R.id.tv_total)).getText().toString()));
    }

    @Test
    public void theMessagesTabListsTheConversationsAndOpensThem() throws Exception {
        // the notification sound the app plays for a new message: Robolectric's media player needs to know it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                android.provider.Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo());
        // An official message, a direct message and a team message are all posted before alice
        // logs in, so the list shows three conversations and the badge reads 3.
        server.postOfficialMessage(7, 10001, "通知", "系统维护", "", 1);
        bobWritesToAlice("hi alice");
        bobWritesToATeamWithAlice("hi team");
        MainActivity main = logInAs("alice");
        ListView list = main.findViewById(R.id.mainlist);
        StandIn.await(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_message_badge).getVisibility());
        assertEquals("3", ((TextView) main.findViewById(R.id.main_tab_message_badge)).getText().toString());

        // Rows are matched by their type, not by position, since the test does not fix the order
        // of the three conversations.
        Map<Integer, Class<?>> opens = Map.of(ChatType.CONTACT.getValue(), ChatActivity.class,
                ChatType.TEAM.getValue(), ChatTeamActivity.class, ChatType.OFFICAL.getValue(), ChatOfficalActivity.class);
        Map<Integer, String> texts = Map.of(ChatType.CONTACT.getValue(), "hi alice", ChatType.TEAM.getValue(), "hi team",
                ChatType.OFFICAL.getValue(), "系统维护");
        for (int row = 0; row < 3; row++) {
            ChatItem item = (ChatItem) list.getAdapter().getItem(row);
            View view = list.getAdapter().getView(row, null, list);
            assertTrue(((TextView) view.findViewById(R.id.subtitle)).getText().toString().contains(texts.get(item.type)));
            list.performItemClick(view, row, row);
            Intent chat = shadowOf(main).getNextStartedActivity();
            assertEquals(opens.get(item.type).getName(), chat.getComponent().getClassName());
            assertEquals(item.type, ((ChatItem) chat.getSerializableExtra("withitem")).type);
            // The direct row belongs to bob, session 10002, and the official row carries the title
            // 系统通知.
            if (item.type == ChatType.CONTACT.getValue()) assertEquals(10002, item.contact.userInfo.sessionId);
            if (item.type == ChatType.OFFICAL.getValue()) assertEquals("系统通知", item.official.config.title);
        }
    }
}
