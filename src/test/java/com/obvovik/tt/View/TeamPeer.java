package com.obvovik.tt.View;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.async.TeamChatManager;
import com.obvovik.tt.model.AppConfig;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

import standin.server.StandInServer;

/** What the team tests share: alice in the app with her team, bob through raw clients of the stand-in server. */
public final class TeamPeer {
    /**
     * Team HTTP replies and the text and value fields of bob's UDP messages are GB2312, so Chinese
     * text only round-trips through this charset.
     */
    static final Charset GB2312 = Charset.forName("GB2312");
    /**
     * Static and never reset, so local ids keep rising across all tests in the JVM and no two
     * bobSends share one.
     */
    private static int bobLocalId;

    /** A fresh team service for the next test. */
    public static void resetTeamService() throws Exception {
        AppConfig.teamService = null;
        // Clearing AppConfig.teamService alone is not enough: the TeamChatManager singleton would
        // hand the previous test's manager back. Renaming the "instance" field breaks this with
        // NoSuchFieldException.
        java.lang.reflect.Field instance = TeamChatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lower-case hex with two digits per byte, negative bytes included, so the result is
        // always 32 characters.
        for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] header(String tag, int code, String account) throws Exception {
        // Layout: tag 8 + code 4 + account 50 + password hash 50 = 112 bytes. Arrays.copyOf
        // zero-pads short fields and cuts long ones, and the 32-character MD5 is padded to 50.
        ByteBuffer b = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN);
        b.put(Arrays.copyOf(tag.getBytes(), 8)).putInt(code);
        b.put(Arrays.copyOf(account.getBytes(), 50)).put(Arrays.copyOf(md5("123456").getBytes(), 50));
        return b.array();
    }

    /** A team HTTP request as bob. */
    static String bob(String url, String query, String key) throws Exception {
        return request("bob", url, query, key);
    }

    static String request(String account, String url, String query, String key) throws Exception {
        // The password goes as the MD5 of its MD5 in hex, and the key only as its MD5.
        try (InputStream in = new URL(url + "?ac=" + account + "&code=" + md5(md5("123456")) + "&" + query + "&mkey=" + md5(key) + "&sb=1").openStream()) {
            return new String(in.readAllBytes(), GB2312);
        }
    }

    /** bob sends a team message of the type (300 text, 303 notice) with a TeamNotifyType action and value over UDP
     * (code 400; each with a new local id) and gets the ack. */
    static void bobSends(int team, int type, String text, int action, String value) throws Exception {
        // The 281 bytes after the header are 18 bytes (four ints and two bytes) before the text, 8
        // (local id, action) after it, and 255 for the value. The text takes bufferSize bytes.
        ByteBuffer b = ByteBuffer.allocate(112 + 281 + AppConfig.bufferSize).order(ByteOrder.LITTLE_ENDIAN);
        // 10002 is bob's id, the same one login befriends.
        b.put(header(AppConfig.tmsgTag, 400, "bob")).putInt(team).putInt(10002).putInt(0).putInt(type).put((byte) 0).put((byte) 0);
        b.put(Arrays.copyOf(text.getBytes(GB2312), AppConfig.bufferSize)).putInt(++bobLocalId).putInt(action);
        b.put(Arrays.copyOf(value.getBytes(GB2312), 255));
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getByName("127.0.0.1"), AppConfig.webPort));
            // Blocks until an ack arrives, since no timeout is set. Acks longer than 4096 bytes
            // are cut.
            s.receive(new DatagramPacket(new byte[4096], 4096));
        }
    }

    static void idle(long ms) throws Exception {
        // Waits at least ms of wall-clock time.
        long end = System.currentTimeMillis() + ms;
        StandIn.await(() -> System.currentTimeMillis() > end);
    }

    /** Like StandIn.await, with the main looper's clock moving on (the screens post delayed work). */
    static void awaitTimed(BooleanSupplier condition) throws Exception {
        StandIn.await(() -> {
            // Each poll moves the paused looper clock on 250 ms, so delayed posts fire while the
            // condition is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs alice (friends with bob and carol) in, as on the login screen, and waits for the team push socket. */
    public static MainActivity login(StandInServer server) throws Exception {
        // Both friends must exist before login; createTeam picks list items 1 and 2 expecting
        // them.
        StandIn.befriend(server, "alice", 10002);
        StandIn.befriend(server, "alice", 10003);
        MainActivity main = open(MainActivity.class, StandIn.awaitNext(StandIn.logIn("alice"), StandIn::isMain));
        // the first tick of the message sync timer may stop the team socket before the main screen is up;
        // the app's minute alarm (AlarmReceiver) brings it back
        idle(1000);
        if (AppConfig.teamService.socketClosed) {
            AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
            // Sends the PendingIntent of the next scheduled alarm, which is taken to be the minute
            // alarm. With no alarm scheduled, peek gives null and this throws.
            shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        }
        // The socket may come up only after delayed work runs, so the looper clock has to move.
        awaitTimed(() -> AppConfig.teamService != null && !AppConfig.teamService.socketClosed);
        idle(1000);
        return main;
    }

    /** alice creates a team with bob and carol on the "发起群聊" screen; returns the team chat it opens. */
    static ChatTeamActivity createTeam() throws Exception {
        CreatChatRoomActivity create = open(CreatChatRoomActivity.class, new Intent());
        ListView list = create.findViewById(R.id.publiclist);
        // Positions 1 and 2 are taken to be bob and carol, so this relies on the friend list's
        // order.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        create.findViewById(R.id.btn_ok).performClick();
        return open(ChatTeamActivity.class, StandIn.awaitNext(create));
    }

    static int teamId(ChatTeamActivity chat) {
        // Throws ClassCastException if "withitem" is missing or not a ChatItem.
        return ((ChatItem) chat.getIntent().getSerializableExtra("withitem")).team.config.id;
    }

    private TeamPeer() {
    }
}
