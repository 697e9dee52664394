/*
 * Drives the one-to-one chat screen under Robolectric against a StandInServer. Alice logs in
 * through the app while bob, carol or a second alice connect to the server's chat port as
 * raw-socket Peers that send and read frames in the server's binary layout. Each test checks the
 * outcome on screen, in the frames a peer received, and in alice's sl_message table, which rows
 * and count query directly. Tests that need messages waiting for alice send them before calling
 * login; the others log in first, because login leaves the chat service connected and a main
 * screen built.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.UserInfoPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** One-to-one chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatAndServer(server);
    }

    /**
     * Logs in through the app and sets the login screen as AppConfig.currentActivity. It then
     * builds the MainActivity that login starts and waits until the chat service reports a
     * connection, returning that main screen.
     */
    private Activity login(String account) throws Exception {
        Activity login = StandIn.logIn(account);
        // MessageStore's timer stops the chat while no main screen is set; the chat connects before MainActivity starts
        AppConfig.currentActivity = login;
        Activity main = Robolectric.buildActivity(MainActivity.class, StandIn.awaitNext(login, StandIn::isMain)).setup().get();
        StandIn.await(() -> AppConfig.chatService != null && AppConfig.chatService.isConnected());
        return main;
    }

    /** Bob on the chat socket, as the server exposes it. */
    private static final class Peer implements AutoCloseable {
        /**
         * The raw connection to the server's chat port; reads time out after ten seconds until
         * read starts the background reader.
         */
        final java.net.Socket socket;
        final java.io.InputStream in;

        /**
         * Logs in as account with code 100 and requires the server's first frame to be exactly OK.
         * It then sends code 102 without waiting; tests read the next frame themselves.
         */
        Peer(int port, String account) throws Exception {
            socket = new java.net.Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
            send(100, account, null);
            assertEquals("OK", readFrame());
            send(102, account, null);
        }

        /**
         * Builds a little-endian 112-byte header plus the optional body: MSG at offset 0, the code
         * as an int at 8, the account bytes from 12, and a fixed 32-character password field at
         * 62. Bytes that are not written stay zero.
         */
        void send(int code, String account, byte[] body) throws Exception {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(112 + (body == null ? 0 : body.length))
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("MSG".getBytes()).position(8);
            b.putInt(code).put(account.getBytes()).position(62);
            b.put("e10adc3949ba59abbe56e057f20f883e".getBytes()).position(112);
            if (body != null) b.put(body);
            socket.getOutputStream().write(b.array());
        }

        /** A message or read receipt to peer: ownerId, time, type, flags, content[1024], deal[304], clientId. */
        void send(int code, String account, int peer, int type, String content, int clientId) throws Exception {
            // The 1347-byte body holds peer in the owner field at 0, a zero time at 4, type at 8,
            // GB2312 content from 15, and clientId at 1343. 1343 is 15 plus the 1024 content bytes
            // and the 304 deal bytes.
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(1347).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.putInt(peer).putInt(0).putInt(type).position(15);
            b.put(content.getBytes("GB2312")).position(1343);
            b.putInt(clientId);
            send(code, account, b.array());
        }

        /**
         * Frames taken by the background reader and not yet returned by read; the first frame
         * never goes here.
         */
        final java.util.concurrent.BlockingQueue<String> frames = new java.util.concurrent.LinkedBlockingQueue<>();
        /**
         * Every frame received, the first one included. The reader thread writes it while got
         * reads it from the test thread, hence the copy-on-write list.
         */
        final java.util.List<String> all = new java.util.concurrent.CopyOnWriteArrayList<>();

        /** The next frame from the server. */
        String read() throws Exception {
            // On the first call, with no frame read and no reader yet, reads a frame on this
            // thread under the ten-second timeout and returns it. A reader thread then collects
            // all later frames.
            if (all.isEmpty() && frames.isEmpty() && reader == null) {
                String first = readFrame();
                all.add(first);
                // The reader blocks between frames for as long as the test runs, so the timeout is
                // lifted; with it, any ten-second quiet gap would end the reader with a timeout
                // exception.
                socket.setSoTimeout(0);
                reader = new Thread(() -> {
                    try {
                        while (true) {
                            String frame = readFrame();
                            all.add(frame);
                            frames.add(frame);
                        }
                    } catch (Exception e) {
                        // closed
                    }
                });
                reader.start();
                return first;
            }
            // Later calls take queued frames in arrival order and fail the test after ten seconds
            // with none.
            String frame = frames.poll(10, java.util.concurrent.TimeUnit.SECONDS);
            if (frame == null) throw new AssertionError("nothing from the server");
            return frame;
        }

        /** Whether any frame so far contains all the parts. */
        boolean got(String... parts) {
            // Scans all frames, so a match already consumed by read still counts; got never
            // blocks, and tests poll it through StandIn.await.
            for (String frame : all) {
                boolean match = true;
                for (String part : parts) match &= frame.contains(part);
                if (match) return true;
            }
            return false;
        }

        /**
         * Set once by the first read.
         */
        private Thread reader;

        private String readFrame() throws Exception {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // A frame ends at byte 3, which is dropped. End of stream before it throws
            // EOFException, which also ends the reader thread.
            for (int c; (c = in.read()) != 3; ) {
                if (c < 0) throw new java.io.EOFException();
                out.write(c);
            }
            // Bytes are decoded as GB2312, the same charset send uses for content.
            return out.toString("GB2312");
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /**
     * Waits for a started intent whose component class is type, skipping any others, then builds
     * and sets up that activity.
     */
    private static Activity started(Activity from, Class<?> type) throws Exception {
        Intent next = StandIn.awaitNext(from, started -> started.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
    }

    /** The chat with bob as a contact row opens it (ContactFragment, FriendListAdapter: "withitem"). */
    private static ChatActivity chatWithBob(int group) {
        ChatItem item = new ChatItem();
        // 10002 is bob's session id throughout, matching uid in the store queries; group goes into
        // sequence, and tests pass a FriendType value for it.
        item.contact.userInfo.sessionId = 10002;
        item.contact.userInfo.account = "bob";
        item.contact.userInfo.nickname = "Bob";
        item.contact.userInfo.sequence = group;
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("withitem", item)).setup().get();
    }

    /** Rows of alice's store with bob: "readed,recvflag,shouldwait,content" oldest first. */
    private static java.util.List<String> rows() {
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Opens alice's database file directly on each call, so the rows reflect whatever the app
        // has written so far.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                com.obvovik.utils.StoragePaths.getDataDbPath("alice"), null);
        android.database.Cursor c = db.rawQuery("SELECT readed, recvflag, shouldwait, content FROM sl_message"
                + " WHERE uid=10002 ORDER BY id", null);
        while (c.moveToNext()) rows.add(c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getString(3));
        c.close();
        db.close();
        return rows;
    }

    private static String last(java.util.List<String> list) {
        // An empty store gives an empty string, so startsWith and equals checks simply fail and
        // can be polled.
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    @Test
    public void waitingMessagesShowInTheMessagesTabAndOpenAsAChatPagedByScrollingUp() throws Exception {
        // Bob sends before alice logs in, so all eleven messages are waiting on the server.
        try (Peer bob = new Peer(server.getChatPort(), "bob")) {
            // Each Peer's first frame after logging in is read before it sends anything.
            bob.read();
            for (int i = 1; i <= 11; i++) {
                // Code 200 to session 10001 with type 300 and clientId i. The read after each send
                // takes the server's answer, so the sends stay in step.
                bob.send(200, "bob", 10001, 300, "m" + i, i);
                bob.read();
                if (i == 1) Thread.sleep(1100); // the store orders by server time in seconds
            }
        }
        Activity main = login("alice");
        ListView tab = (ListView) main.findViewById(R.id.mainlist);
        // The messages tab's last row must show an unread badge of 11 before it is clicked.
        StandIn.await(() -> tab.getAdapter().getCount() > 0 && tab.getChildCount() > 0
                && "11".equals(((TextView) tab.getChildAt(tab.getChildCount() - 1).findViewById(R.id.badge)).getText().toString()));
        tab.performItemClick(tab.getChildAt(tab.getChildCount() - 1), tab.getAdapter().getCount() - 1, 0);
        ChatActivity chat = (ChatActivity) started(main, ChatActivity.class);

        ListView list = (ListView) chat.findViewById(R.id.chatlist);
        // The chat opens on a page of the ten newest, so m1, the oldest, is not yet loaded.
        assertEquals(10, list.getAdapter().getCount());
        for (int i = 0; i < 10; i++) assertTrue(!"m1".equals(((com.obvovik.tt.model.ChatMessage) list.getAdapter().getItem(i)).content));
        list.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Scrolling to the top and reporting the list idle loads the next older page, which puts
        // m1 at position 0.
        chat.scrollListener.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("m1", ((com.obvovik.tt.model.ChatMessage) list.getAdapter().getItem(0)).content);
        // After the chat is opened, every stored row is expected to reach readed 1.
        StandIn.await(() -> rows().stream().allMatch(r -> r.startsWith("1,")));
    }

    @Test
    public void textWithAFaceIsStoredSentToThePeerAndMarkedSentOnMsgok() throws Exception {
        login("alice");
        ChatActivity chat = chatWithBob(com.obvovik.tt.model.FriendType.FRIEND.getValue());
        try (Peer bob = new Peer(server.getChatPort(), "bob")) {
            bob.read();
            // Opens the emoticon panel; after 300 ms of looper time, the pager's first GridView
            // page holds the faces.
            chat.findViewById(R.id.iv_emoticons_normal).performClick();
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) chat.findViewById(R.id.vp_contains);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            android.widget.GridView faces = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i) instanceof android.widget.GridView && faces == null) faces = (android.widget.GridView) pager.getChildAt(i);
            }
            ((EditText) chat.findViewById(R.id.et_sendmessage)).append("hi ");
            // Face 0 is appended to the text as [微笑], as the stored row shows.
            faces.performItemClick(null, 0, 0);
            chat.findViewById(R.id.btn_send).performClick();
            // The outgoing row is stored at once with readed, recvflag and shouldwait all 0.
            assertEquals("0,0,0,hi [微笑]", last(rows()));
            assertTrue(bob.read().contains("<content>hi [微笑]</content>"));
            // before the 4 s resend check could confirm it over HTTP
            long end = System.currentTimeMillis() + 2000;
            // Idles the main looper and polls for up to two seconds until the row's readed field
            // turns 1.
            while (!last(rows()).startsWith("1,0,") && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(last(rows()).startsWith("1,0,"));
            // The input box is cleared after sending.
            assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
        }
    }

    @Test
    public void aChatOpenedFromAProfileShowsTheNameTheStrangerBannerAndTheMoreMenu() throws Exception {
        login("alice");
        ChatItem item = new ChatItem();
        item.contact.userInfo.sessionId = 10002;
        item.contact.userInfo.account = "bob";
        item.contact.userInfo.nickname = "Bob";
        item.contact.userInfo.sequence = com.obvovik.tt.model.FriendType.STRANGER.getValue();
        // A stranger's profile screen, whose send-message button starts ChatActivity.
        Activity profileScreen = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("withitem", item)).setup().get();
        profileScreen.findViewById(R.id.btn_sendmsg).performClick();
        ChatActivity chat = (ChatActivity) started(profileScreen, ChatActivity.class);
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.txtTitle)).getText().toString());
        // The stranger banner shows for a STRANGER sequence, and its cancel button makes it
        // INVISIBLE, not GONE.
        assertEquals(android.view.View.VISIBLE, chat.findViewById(R.id.re_chatmarquee).getVisibility());
        chat.findViewById(R.id.iv_marquee_cancel).performClick();
        assertEquals(android.view.View.INVISIBLE, chat.findViewById(R.id.re_chatmarquee).getVisibility());

        chat.findViewById(R.id.navmore).performClick();
        android.widget.PopupWindow more = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The more button shows a NavMorePopup, whose profile item opens ProfileActivity for the
        // same session.
        assertTrue(more instanceof NavMorePopup && more.isShowing());
        more.getContentView().findViewById(R.id.re_popwindow_profile).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(10002, ((ChatItem) profile.getSerializableExtra("withitem")).contact.userInfo.sessionId);
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        login("alice");
        ChatActivity chat = chatWithBob(com.obvovik.tt.model.FriendType.FRIEND.getValue());
        // Clicking send with an empty input box stores nothing and adds no row to the chat list.
        chat.findViewById(R.id.btn_send).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, rows().size());
        assertEquals(0, ((ListView) chat.findViewById(R.id.chatlist)).getAdapter().getCount());
    }

    @Test
    public void liveMessagesArriveInTheOpenChatAndAreMarkedRead() throws Exception {
        login("alice");
        ChatActivity chat = chatWithBob(com.obvovik.tt.model.FriendType.FRIEND.getValue());
        ListView list = (ListView) chat.findViewById(R.id.chatlist);
        try (Peer bob = new Peer(server.getChatPort(), "bob")) {
            bob.read();
            bob.send(200, "bob", 10001, 300, "hello alice", 1);
            // Bob's message reaches the open chat list without the chat being reopened.
            StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            assertEquals("hello alice", ((com.obvovik.tt.model.ChatMessage) list.getAdapter().getItem(0)).content);
            // Received while the chat is open, the row is stored with readed 1 and recvflag 1.
            StandIn.await(() -> last(rows()).equals("1,1,0,hello alice"));
        }
    }

    @Test
    public void messagesOfABlacklistedSenderAreDropped() throws Exception {
        login("alice");
        UserInfoPacket bobInfo = new UserInfoPacket();
        bobInfo.sessionId = 10002;
        bobInfo.account = "bob";
        bobInfo.sequence = com.obvovik.tt.model.FriendType.BLACKLIST.getValue();
        // Bob is saved in alice's friend store with the BLACKLIST sequence before either peer
        // connects.
        com.obvovik.tt.contact.FriendStore.getInstance(main().getApplicationContext()).saveFriend(bobInfo);
        try (Peer bob = new Peer(server.getChatPort(), "bob"); Peer carol = new Peer(server.getChatPort(), "carol")) {
            bob.read();
            carol.read();
            bob.send(200, "bob", 10001, 300, "spam", 1);
            bob.read();
            carol.send(200, "carol", 10001, 300, "hi", 1);
            carol.read();
            // Waits for carol's later message, stored under uid 10003, before checking that none
            // of bob's was stored.
            StandIn.await(() -> count("uid=10003") == 1);
            assertEquals(0, count("uid=10002"));
        }
    }

    @Test
    public void aMessageFromSomeoneNotInTheStoreFetchesThemIntoTheContactsAndTheMessagesTab() throws Exception {
        Activity main = login("alice");
        try (Peer carol = new Peer(server.getChatPort(), "carol")) {
            carol.read();
            carol.send(200, "carol", 10001, 300, "hi alice", 1);
            ListView tab = (ListView) main.findViewById(R.id.mainlist);
            // The tab row is titled with her nickname Carol, and the contact total reads one
            // contact.
            StandIn.await(() -> tab.getAdapter().getCount() == 1 && "Carol".equals(((TextView) tab.getAdapter()
                    .getView(0, null, tab).findViewById(R.id.title)).getText().toString()));
            assertEquals("1位联系人", ((TextView) main.findViewById(R.id.tv_total)).getText().toString());
        }
    }

    @Test
    public void deletingTheLastMessageUpdatesTheMessagesTab() throws Exception {
        try (Peer bob = new Peer(server.getChatPort(), "bob")) {
            bob.read();
            bob.send(200, "bob", 10001, 300, "first", 1);
            bob.read();
            Thread.sleep(1100); // the store orders by server time in seconds
            bob.send(200, "bob", 10001, 300, "second", 2);
            bob.read();
        }
        Activity main = login("alice");
        ListView tab = (ListView) main.findViewById(R.id.mainlist);
        // The tab row's subtitle shows the newest message, second.
        StandIn.await(() -> tab.getAdapter().getCount() == 1
                && ((TextView) tab.getAdapter().getView(0, null, tab).findViewById(R.id.subtitle)).getText().toString().contains("second"));
        ChatActivity chat = chatWithBob(com.obvovik.tt.model.FriendType.FRIEND.getValue());
        ListView list = (ListView) chat.findViewById(R.id.chatlist);
        // Renders row 1, second, straight from the adapter into a throwaway parent and long-clicks
        // its text to get the popup.
        android.view.View last = list.getAdapter().getView(1, null, new android.widget.FrameLayout(chat));
        last.findViewById(R.id.tv_chatcontent).performLongClick();
        com.obvovik.tt.async.ServerRequests.loadingMessages = true; // holds off the 6 s sync, which reloads the tab too
        try {
            touch(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_delete_tv));
            // Deleting the newest message makes the tab show first as the latest.
            StandIn.await(() -> ((TextView) tab.getAdapter().getView(0, null, tab).findViewById(R.id.subtitle)).getText().toString().contains("first"));
        } finally {
            com.obvovik.tt.async.ServerRequests.loadingMessages = false;
        }
    }

    @Test
    public void aSecondLoginOfTheAccountElsewhereForcesLogout() throws Exception {
        Activity main = login("alice");
        // Another connection logging in as alice makes the app clear AppConfig.settings, drop its
        // chat connection, and show an alert mentioning another device.
        try (Peer other = new Peer(server.getChatPort(), "alice")) {
            StandIn.await(() -> AppConfig.settings == null);
            StandIn.await(() -> !AppConfig.chatService.isConnected());
            StandIn.await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.tv_dialog_alert_message)).getText().toString().contains("其他设备"));
            dialog.findViewById(R.id.btn_dialog_alert_ok).performClick();
            // Confirming the alert starts LoginActivity from the main screen.
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Taps an item of the chat bar's more panel (0 gallery, 2 file) and answers the picker with the file. */
    private static void pick(ChatActivity chat, int item, java.io.File file) {
        // Opens the more panel and idles 300 ms of looper time so the pager's pages are present.
        chat.findViewById(R.id.btn_more).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        android.view.ViewGroup pager = (android.view.ViewGroup) chat.findViewById(R.id.vp_contains);
        // Clicks the button of child item in every GridView page of the pager.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof android.widget.GridView) {
                ((android.view.ViewGroup) pager.getChildAt(i)).getChildAt(item).findViewById(R.id.messageFunctionBtn).performClick();
            }
        }
        // The click starts an activity for result; answering it with the file's URI hands that
        // file to the chat.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
    }

    private static java.io.File file(String name, byte[] data) throws Exception {
        // Writes data to a file in the app's cache directory, replacing any file of the same name.
        java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void aFileAndAPhotoAreStoredUploadedThenSent() throws Exception {
        login("alice");
        ChatActivity chat = chatWithBob(com.obvovik.tt.model.FriendType.FRIEND.getValue());
        try (Peer bob = new Peer(server.getChatPort(), "bob")) {
            bob.read();
            pick(chat, 2, file("notes.txt", "twelve bytes".getBytes()));
            // The picked file is stored at once, unsent, with shouldwait 2 and content starting
            // with the file name.
            assertTrue(last(rows()).startsWith("0,0,2,notes.txt"));
            // The frame to bob must carry type 330, the file name, and a url under chat with its
            // slash JSON-escaped.
            StandIn.await(() -> bob.got("msgtype=\"330\"", "notes.txt", "url", "chat\\/"));
            // After upload and send, the row's readed turns 1 and shouldwait returns to 0.
            StandIn.await(() -> last(rows()).startsWith("1,0,0,"));

            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            pick(chat, 0, file("photo.png", png.toByteArray()));
            // A picked image is sent as type 331.
            StandIn.await(() -> bob.got("msgtype=\"331\"", "url", "chat\\/"));
        }
    }

    @Test
    public void aVoiceClipIsRecordedUploadedThenSent() throws Exception {
        login("alice");
        ChatActivity chat = chatWithBob(com.obvovik.tt.model.FriendType.FRIEND.getValue());
        // RECORD_AUDIO is granted before recording starts.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        try (Peer bob = new Peer(server.getChatPort(), "bob")) {
            bob.read();
            chat.findViewById(R.id.btn_set_mode_voice).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            android.view.View speak = chat.findViewById(R.id.btn_press_to_speak);
            speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            // the microphone: the recorder's output file gets the clip
            java.lang.reflect.Field path = speak.getClass().getDeclaredField("filePath");
            path.setAccessible(true);
            java.nio.file.Files.write(java.nio.file.Paths.get((String) path.get(speak)), "#!AMR\n".getBytes());
            // The button is held for three seconds of looper time before ACTION_UP releases it.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            // The frame's JSON is escaped twice, so a quote appears as &amp;quot;; the clip must
            // go out as type 332 with filesize 3.
            StandIn.await(() -> bob.got("msgtype=\"332\"", "url", "chat\\/", "filesize&amp;quot;:3"));
        }
    }

    @Test
    public void aFailedUploadIsRetriedInTheBackground() throws Exception {
        login("alice");
        ChatActivity chat = chatWithBob(com.obvovik.tt.model.FriendType.FRIEND.getValue());
        // The real upload URL is kept, and the upload is pointed at port 1 on localhost so the
        // first upload fails.
        String uploadUrl = AppConfig.msgFileUploadUrl;
        AppConfig.msgFileUploadUrl = "http://127.0.0.1:1/upload";
        try (Peer bob = new Peer(server.getChatPort(), "bob")) {
            bob.read();
            pick(chat, 2, file("notes.txt", "twelve bytes".getBytes()));
            // The failed upload leaves the row unsent with shouldwait 1 and shows a failure toast.
            StandIn.await(() -> last(rows()).startsWith("0,0,1,"));
            assertEquals("文件传输失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            AppConfig.msgFileUploadUrl = uploadUrl;
            // With the URL restored, the background retry rewrites the row's content to JSON and
            // then marks it sent.
            StandIn.await(() -> last(rows()).startsWith("0,0,0,{"));
            // The same wait is repeated once on timeout, giving the retry twice StandIn.await's
            // limit.
            try {
                StandIn.await(() -> last(rows()).startsWith("1,0,0,{"));
            } catch (AssertionError e) {
                StandIn.await(() -> last(rows()).startsWith("1,0,0,{"));
            }
            StandIn.await(() -> bob.got("url", "chat\\/"));
            ListView list = (ListView) chat.findViewById(R.id.chatlist);
            // Once the retry has succeeded, the file row's description no longer shows the
            // send-failed text.
            StandIn.await(() -> !"发送失败".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_file_desc)).getText().toString()));
        }
    }

    @Test
    public void theChatShowsEachKindOfRowCopiesDeletesAndOpensTheProfile() throws Exception {
        login("alice");
        try (Peer bob = new Peer(server.getChatPort(), "bob")) {
            bob.read();
            // Six message types from bob: 300 text with a face, 331 photo, 330 file, 332 voice,
            // 304 link card, and 310 with plain text.
            String[][] sent = {{"300", "hi [微笑]"}, {"331", "{\"filename\":\"p.png\",\"filesize\":3,\"url\":\"chat/1/p.png\"}"},
                    {"330", "{\"filename\":\"notes.txt\",\"filesize\":12,\"url\":\"chat/2/notes.txt\"}"},
                    {"332", "{\"filename\":\"v.amr\",\"filesize\":3,\"url\":\"chat/3/v.amr\"}"},
                    {"304", "{\"title\":\"News\",\"desc\":\"d\",\"image\":\"\",\"url\":\"http://x/\"}"},
                    {"310", "red packet"}};
            // Sent without reading any replies; the wait for six stored rows is the only
            // synchronisation.
            for (int i = 0; i < sent.length; i++) bob.send(200, "bob", 10001, Integer.parseInt(sent[i][0]), sent[i][1], i + 1);
            StandIn.await(() -> rows().size() == 6);
        }
        ChatActivity chat = chatWithBob(com.obvovik.tt.model.FriendType.FRIEND.getValue());
        ListView list = (ListView) chat.findViewById(R.id.chatlist);
        android.widget.FrameLayout parent = new android.widget.FrameLayout(chat);
        // The view each row must contain, in send order; type 304 reuses tv_file_name for its
        // title.
        int[] ids = {R.id.tv_chatcontent, R.id.iv_photo, R.id.tv_file_name, R.id.iv_voice, R.id.tv_file_name, R.id.tv_rp_content};
        for (int i = 0; i < ids.length; i++) {
            assertTrue("row " + i, list.getAdapter().getView(i, null, parent).findViewById(ids[i]) != null);
        }
        android.view.View text = list.getAdapter().getView(0, null, parent);
        CharSequence shown = ((TextView) text.findViewById(R.id.tv_chatcontent)).getText();
        // The face in the text row is rendered as exactly one ImageSpan.
        assertTrue(shown instanceof android.text.Spanned
                && ((android.text.Spanned) shown).getSpans(0, shown.length(), android.text.style.ImageSpan.class).length == 1);
        assertEquals("News", ((TextView) list.getAdapter().getView(4, null, parent).findViewById(R.id.tv_file_name)).getText().toString());

        // Tapping the sender's head opens ProfileActivity.
        text.findViewById(R.id.iv_userhead).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());

        text.findViewById(R.id.tv_chatcontent).performLongClick();
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        touch(popup.getContentView().findViewById(R.id.pop_copy_tv));
        // Copy puts the raw text on the clipboard, with the face as [微笑].
        assertEquals("hi [微笑]", ((android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        text.findViewById(R.id.tv_chatcontent).performLongClick();
        popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        touch(popup.getContentView().findViewById(R.id.pop_delete_tv));
        // Delete removes the row from both the list and alice's store.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(5, rows().size());
    }

    @Test
    public void sharedContentAndTheH5SendMessageBroadcastAreSentIntoTheChat() throws Exception {
        login("alice");
        try (Peer bob = new Peer(server.getChatPort(), "bob")) {
            bob.read();
            ChatItem item = new ChatItem();
            item.contact.userInfo.sessionId = 10002;
            item.contact.userInfo.account = "bob";
            // Builds a ChatActivity directly from the main screen and the item and flags it as a
            // share target, so onEventAdded sends without the activity being set up.
            ChatActivity share = new ChatActivity(main(), item);
            share.isShare = true;
            com.obvovik.tt.share.ShareDialog.ChatEvent event = new com.obvovik.tt.share.ShareDialog.ChatEvent();
            event.type = com.obvovik.tt.model.ContentType.TextOnly;
            event.desc = "plain";
            // The same event object is reused, so each later type keeps the fields set before it:
            // the TextUrl share still has desc, and ImageOnly still has url and title.
            share.onEventAdded(event);
            event.type = com.obvovik.tt.model.ContentType.TextUrl;
            event.url = "http://a/";
            share.onEventAdded(event);
            event.type = com.obvovik.tt.model.ContentType.ImageUrl;
            event.title = "Headline";
            share.onEventAdded(event);
            // an image on a web page
            com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            web.createContext("/pic.png", ex -> {
                ex.sendResponseHeaders(200, png.size());
                ex.getResponseBody().write(png.toByteArray());
                ex.close();
            });
            web.start();
            event.type = com.obvovik.tt.model.ContentType.ImageOnly;
            event.image = "http://127.0.0.1:" + web.getAddress().getPort() + "/pic.png";
            share.onEventAdded(event);
            // Text goes as type 300, the URL as an href, the titled card as 304, and the image,
            // uploaded, as 331.
            StandIn.await(() -> bob.got("msgtype=\"300\"", "plain") && bob.got("href=", "http://a/")
                    && bob.got("msgtype=\"304\"", "Headline") && bob.got("msgtype=\"331\"", "chat\\/"));
            web.stop(0);

            ChatActivity chat = chatWithBob(com.obvovik.tt.model.FriendType.FRIEND.getValue());
            // The hybrid-page broadcast with module dealmsg and evt sendmsg carries JSON naming
            // bob and an escaped inner message, whose title is sent as a 304 card.
            chat.sendBroadcast(new Intent("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED").putExtra("module", "dealmsg")
                    .putExtra("evt", "sendmsg").putExtra("obj", "{\"tt\":\"bob\",\"msg\":\"{\\\"title\\\":\\\"From H5\\\"}\"}"));
            StandIn.await(() -> bob.got("msgtype=\"304\"", "From H5"));
        }
    }

    /**
     * Dispatches ACTION_DOWN then ACTION_UP at 0,0; the popup items here are driven by touch
     * events rather than performClick.
     */
    private static void touch(android.view.View view) {
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
    }

    private static Activity main() {
        // Returns whatever AppConfig.currentActivity holds when called; login sets it to the login
        // screen before MainActivity is built.
        return AppConfig.currentActivity;
    }

    /**
     * Counts alice's stored messages matching a WHERE clause that is concatenated as given, so
     * callers pass literal conditions only.
     */
    private static int count(String where) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                com.obvovik.utils.StoragePaths.getDataDbPath("alice"), null);
        android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM sl_message WHERE " + where, null);
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }
}
