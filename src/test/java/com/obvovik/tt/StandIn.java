package com.obvovik.tt;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.jsapi.core.JsBridgeHandlers;
import com.obvovik.tt.View.AddFriendsSearchActivity;
import com.obvovik.tt.View.LoginActivity;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.View.UserRedPacketDetailsActivity;
import com.obvovik.tt.async.ServerRequests;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.UserInfoPacket;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandInServer;

/** Starts the stand-in server on free ports and points the app's settings at it; the steps the tests share. */
public final class StandIn {

    /** Before a test: storage mounted, no user, settings or screen left by an earlier test, and a started server. */
    public static StandInServer resetAndStart() throws IOException {
        // Uses no server settings beyond those shipped.
        return resetAndStart(new Properties());
    }

    /** The same, with server settings given over those shipped (see start). */
    public static StandInServer resetAndStart(Properties overrides) throws IOException {
        // Static AppConfig fields outlive a test in the same JVM, so user, settings and screen are
        // cleared before start loads the new configuration. Storage is marked mounted first, for
        // code that checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.currentUser = new UserInfoPacket();
        AppConfig.settings = null;
        AppConfig.currentActivity = null;
        return start(overrides);
    }

    /** After a test: stops the chat service a login left running, then the server. */
    public static void stopChatAndServer(StandInServer server) {
        // The chat is stopped only when a login created the service. A test that never logged in
        // goes straight to stopping the server.
        if (AppConfig.chatService != null) AppConfig.chatService.stopChat();
        server.stop();
    }

    /** After a test: stops the chat and team chat services a login left running, then the server. */
    public static void stopChatTeamAndServer(StandInServer server) {
        if (AppConfig.chatService != null) AppConfig.chatService.stopChat();
        if (AppConfig.teamService != null) AppConfig.teamService.stopTeamChat();
        server.stop();
    }

    /** After a test: with no main screen left the app's sync timer stops the chat services (and itself); awaits that, then stops the server. */
    public static void awaitChatsStoppedAndStop(StandInServer server) throws InterruptedException {
        // Clearing both is what the sync timer looks for; the wait below depends on it.
        AppConfig.currentActivity = null;
        AppConfig.settings = null;
        try {
            // Done when no chat service was ever made, or when both chat and team sockets are down
            // (&& binds before ||). The server stops even when the wait times out.
            await(() -> AppConfig.chatService == null
                    || AppConfig.chatService.disconnected && AppConfig.teamService.socketClosed);
        } finally {
            server.stop();
        }
    }

    /** Opens the login screen, logs in as the account with password 123456 and returns the login screen. */
    public static LoginActivity logIn(String account) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the text is set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        // Only clicks; callers await whatever the login starts.
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Logs in and awaits the main screen's intent (other screens the login screen starts first are passed over). */
    public static Intent logInAndAwaitMain(String account) throws InterruptedException {
        return awaitNext(logIn(account), StandIn::isMain);
    }

    /** Logs in, builds the main screen and awaits its chat service. */
    public static MainActivity logInToChat(String account) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logInAndAwaitMain(account)).setup().get();
        // A main screen alone is not enough for tests that chat. The service appears later, while
        // await idles the looper.
        await(() -> AppConfig.chatService != null);
        return main;
    }

    /** Logs in and builds the main screen after destroying the one an earlier login built (if any). */
    public static ActivityController<MainActivity> logInReplacing(String account, ActivityController<MainActivity> earlier)
            throws InterruptedException {
        // The new login is awaited before the earlier main screen is destroyed.
        Intent next = logInAndAwaitMain(account);
        if (earlier != null) {
            earlier.destroy();
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** The user before logs out (chat stopped, main screen destroyed), the account logs in and its chat connects. */
    public static ActivityController<MainActivity> switchUser(String account, ActivityController<MainActivity> earlier)
            throws InterruptedException {
        if (earlier != null) {
            // Expects the earlier login to have left a chat service; it is stopped before its
            // screen goes.
            AppConfig.chatService.stopChat();
            earlier.destroy();
        }
        // Cleared as in resetAndStart, so the next login does not start from the earlier user's
        // state.
        AppConfig.currentUser = new UserInfoPacket();
        AppConfig.settings = null;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, logInAndAwaitMain(account)).setup();
        // Waits for a connected chat, not only for the service as logInToChat does.
        await(() -> AppConfig.chatService != null && AppConfig.chatService.isConnected());
        return main;
    }

    public static boolean isMain(Intent intent) {
        // Expects an explicit intent; one with no component makes getComponent() return null, and
        // this throws.
        return intent.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    /** Awaits the next activity the activity starts and returns its intent. */
    public static Intent awaitNext(Activity from) throws InterruptedException {
        return awaitNext(from, next -> true);
    }

    /** Awaits the next started activity of the type (others are passed over) and returns its intent. */
    public static Intent awaitNext(Activity from, Class<? extends Activity> type) throws InterruptedException {
        return awaitNext(from, next -> next.getComponent().getClassName().equals(type.getName()));
    }

    /** Awaits the next started activity that is wanted (others are passed over) and returns its intent. */
    public static Intent awaitNext(Activity from, Predicate<Intent> wanted) throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it read.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents the predicate rejects
        // are gone for good.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && wanted.test(next[0]));
        return next[0];
    }

    /** Searches users by keyword on the add-friends search screen and awaits the list it shows. */
    public static ListView searchUsers(String keyword) throws InterruptedException {
        AddFriendsSearchActivity search = Robolectric.buildActivity(AddFriendsSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.addfriends_search)).setText(keyword);
        search.findViewById(R.id.search_button).performClick();
        ListView results = (ListView) search.findViewById(R.id.addfriendslist);
        // The adapter is set only once results arrive; its presence is the signal, whatever its
        // count.
        await(() -> results.getAdapter() != null);
        return results;
    }

    /** What a red-packet pay page does in the browser: asks with the app's token; on success posts the packet to the app. */
    public static int pay(MyWebBrowserActivity page) throws Exception {
        // The WebView is the first child of the container's first child.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) page
                .findViewById(R.id.webview_container)).getChildAt(0)).getChildAt(0);
        HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // The token goes under the header name "authorize". Any status other than 200 returns
        // without posting.
        conn.setRequestProperty("authorize", JsBridgeHandlers.getCureToken(page));
        int status = conn.getResponseCode();
        if (status == 200) {
            String html;
            try (InputStream in = conn.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The page must give data-id before data-type, with a numeric type. The two values
            // become the id and type of the success message.
            Matcher m = Pattern.compile("data-id=\"([^\"]+)\" data-type=\"(\\d+)\"").matcher(html);
            assertTrue(m.find());
            JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("XYJSBridgeANDROID");
            bridge.call("postmessage", "[{\"module\":\"redpackage\",\"event\":\"success\",\"object\":{\"id\":\""
                    + m.group(1) + "\",\"type\":\"" + m.group(2) + "\"}}]", "pay");
            // Runs what the bridge posted to the main thread before the status is returned.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status;
    }

    /** Opens a red packet as the chat row does (P3011) and returns the result code. */
    public static String claim(Activity host, String id, String account) throws Exception {
        String[] result = new String[1];
        // The handler runs on the main looper, which await idles, so result[0] is set during the
        // wait. The first message decides the result.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = UserRedPacketDetailsActivity.parseResultCode(msg.obj.toString());
            }
        };
        new ServerRequests.OpenRedPacketThread(host, handler, id, account).start();
        await(() -> result[0] != null);
        return result[0];
    }

    public static StandInServer start() throws IOException {
        return start(new Properties());
    }

    /** The same, with server settings (e.g. latestVersion, webAppVersion) given over those shipped. */
    public static StandInServer start(Properties overrides) throws IOException {
        Properties app = StandInServer.load("src/main/assets/appconfig.properties");
        Properties settings = StandInServer.load("stubs/standin/server/server.properties");
        // Port 0 lets the server take free ports, so tests never collide on fixed ones. The
        // overrides are applied after, so they can still set a port.
        for (String key : new String[] {"loginPort", "dataPort", "chatPort", "teamPort", "udpPort", "httpPort"}) {
            settings.setProperty(key, "0");
        }
        settings.putAll(overrides);
        StandInServer server = new StandInServer("127.0.0.1", settings);
        server.addAccounts(StandInServer.load("stubs/standin/server/accounts.txt"));
        server.start();
        // The app's port keys are filled by position, not by name: chatPort gets the data port,
        // filePort the chat port, pushPort the team port, webPort the UDP port.
        app.setProperty("loginPort", String.valueOf(server.getLoginPort()));
        app.setProperty("chatPort", String.valueOf(server.getDataPort()));
        app.setProperty("filePort", String.valueOf(server.getChatPort()));
        app.setProperty("pushPort", String.valueOf(server.getTeamPort()));
        app.setProperty("webPort", String.valueOf(server.getUdpPort()));
        for (Map.Entry<Object, Object> entry : app.entrySet()) {
            entry.setValue(entry.getValue().toString().replace(":7080/", ":" + server.getHttpPort() + "/"));
        }
        // Loaded only after server.start(), since the real ports are known only then.
        AppConfig.load(app);
        AppConfig.getInstance().syncUrlsToService();
        return server;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one already true returns at once
        // without idling. Otherwise it polls every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError, so a timeout fails the test like any other failed assertion.
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A content provider that only answers queries (the subclass's query); it changes nothing. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        /**
         * Returning true reports the provider ready. The write methods below answer null or 0.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private StandIn() {
    }

    /** owner makes uid a friend over the user-data socket (USERDATA_EDIT, group 1). */
    public static void befriend(StandInServer server, String owner, int uid) throws Exception {
        StringBuilder hash = new StringBuilder();
        // Lower-case hex MD5 of the shared test password, two digits per byte, 32 characters in
        // all.
        for (byte x : MessageDigest.getInstance("MD5").digest("123456".getBytes("UTF-8"))) hash.append(String.format("%02x", x));
        // 170 bytes, little-endian: the tag padded or cut to 8, an int, then account and hash
        // padded to 50 each, 112 bytes so far. The uid and the group follow at 112 and 116, and
        // the rest stays zero.
        ByteBuffer b = ByteBuffer.allocate(170).order(ByteOrder.LITTLE_ENDIAN);
        b.put(Arrays.copyOf(AppConfig.dataTag.getBytes(), 8)).putInt(4);
        b.put(Arrays.copyOf(owner.getBytes(), 50)).put(Arrays.copyOf(hash.toString().getBytes(), 50));
        try (Socket s = new Socket("127.0.0.1", server.getDataPort())) {
            s.getOutputStream().write(b.putInt(uid).putInt(1).array());
            // The reply is read only so the exchange completes before the socket closes; its
            // content is not checked.
            s.getInputStream().read(new byte[16]);
        }
    }
}
