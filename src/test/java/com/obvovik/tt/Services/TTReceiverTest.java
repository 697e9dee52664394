/*
 * Drives the app's receivers and chat connection under Robolectric against a StandInServer started
 * before each test and stopped after its chats stop. Tests either log alice in through logInToMain
 * or send system broadcasts directly, then idle the main looper so queued receivers run before
 * assertions. Results are read from Robolectric shadows (the broadcast list, notifications,
 * alarms, wake locks, live threads) and from what the server recorded for alice. Server-side
 * effects are polled with StandIn.await, since the app reaches the server off the main thread.
 */
package com.obvovik.tt.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.View.SettingActivity;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.ttapplication;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import standin.server.StandInServer;

/** Push registration and messages, network changes, the keep-alive alarm, the home key and the badge (J19, J24, J39-J44). */
@RunWith(RobolectricTestRunner.class)
public class TTReceiverTest {

    /**
     * Shared application instance; its shadow records the broadcasts sent, which broadcasts()
     * reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.awaitChatsStoppedAndStop(server);
    }

    /** Logs in as alice on the login screen and starts the main screen the app opens. */
    private static ActivityController<MainActivity> logInToMain() throws Exception {
        // awaitNext yields the intent the login screen starts, and setup() then creates, starts
        // and resumes MainActivity with it, so whatever the main screen does on start has run when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class, StandIn.awaitNext(StandIn.logIn("alice"))).setup();
    }

    private List<Intent> broadcasts() {
        // Broadcasts come back in send order, so tests read the last element to see what a
        // receiver has just sent.
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void aPlainDeviceRegistersItsIdOnStart() throws Exception {
        // With no special manufacturer set, the token registered for alice is expected to equal
        // the secure ANDROID_ID, which is set here to a known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        logInToMain();
        StandIn.await(() -> "device-1".equals(server.getDeviceToken("alice")));
    }

    @Test
    public void aXiaomiDeviceRegistersItsMiPushId() throws Exception {
        // The manufacturer is set before login so the start path sees it.
        ShadowBuild.setManufacturer("Xiaomi");
        logInToMain();
        // The expected id is read once, right after login, so it must already be stored when
        // setup() returns; a null read can never match.
        String regId = app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", null);
        StandIn.await(() -> regId != null && regId.equals(server.getDeviceToken("alice")));
    }

    @Test
    public void aHuaweiDeviceRegistersItsHmsTokenAndClearsItAtLogout() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        logInToMain();
        // As with regId, the token is read once after login and must be non-null to match the
        // server's copy.
        String token = app.getSharedPreferences("hms_push", Context.MODE_PRIVATE).getString("token", null);
        StandIn.await(() -> token != null && token.equals(server.getDeviceToken("alice")));

        // Logout from the settings screen must leave the server holding an empty token for alice.
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.btnLogout).performClick();
        StandIn.await(() -> "".equals(server.getDeviceToken("alice")));
    }

    @Test
    public void aPushMessageInTheBackgroundIsNotifiedAckedAndOpensTheMainScreen() throws Exception {
        // Pausing and stopping the main screen puts the app in the background before the push
        // arrives.
        logInToMain().pause().stop();
        // The broadcast is scoped to the app's package, and the JSON rides under MESSAGE_JSON; its
        // id 77 is the value the ack must carry back to the server.
        app.sendBroadcast(new Intent("com.obvovik.tt.PUSH_MESSAGE_RECEIVED_ACTION").setPackage(app.getPackageName())
                .putExtra("MESSAGE_JSON", "{\"message\":\"你好\",\"userid\":10002,\"teamid\":0,\"id\":77}"));
        // The receiver runs on the main looper, so nothing is shown until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("TT商谈", shadowOf(shown.get(0)).getContentTitle().toString());
        // Only the tail after the colon is pinned, so the sender part before it may take any form.
        assertTrue(shadowOf(shown.get(0)).getContentText().toString().endsWith(":你好"));
        StandIn.await(() -> server.getPushAcks("alice").contains("77"));

        // Firing the notification's PendingIntent and idling must start MainActivity.
        shown.get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void networkChangesAreBroadcast() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the disconnected case; the receiver's latest broadcast must
        // then be the not-connected action.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.obvovik.tt.NETWORK_NOT_CONNECT", broadcasts().get(broadcasts().size() - 1).getAction());

        // A connected Wi-Fi network instead makes the latest broadcast the connect-start action.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_START", broadcasts().get(broadcasts().size() - 1).getAction());
    }

    @Test
    public void theAlarmReconnectsADroppedChat() throws Exception {
        logInToMain();
        // With the chat stopped by hand, firing the next scheduled alarm's PendingIntent directly
        // must bring disconnected back to false; the alarm must already have been set by the
        // login.
        AppConfig.chatService.stopChat();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        StandIn.await(() -> !AppConfig.chatService.disconnected);
    }

    @Test
    public void aChatThatCannotReachTheServerStopsTrying() throws Exception {
        StandIn.awaitNext(StandIn.logIn("alice"));
        StandIn.await(() -> AppConfig.chatService != null && AppConfig.chatService.isConnected());
        // Snapshot of the read threads before the drop, so the retrying thread can be told apart
        // as one not in it.
        List<Thread> before = chatReadThreads();
        // The server goes down first so every reconnect fails; closing the socket then starts a
        // new read thread.
        server.stop();
        AppConfig.chatService.closeSocket();
        StandIn.await(() -> !before.containsAll(chatReadThreads()));
        // get() would throw if no new thread existed, but the await just above guarantees one.
        Thread retrying = chatReadThreads().stream().filter(t -> !before.contains(t)).findFirst().get();
        // six attempts two seconds apart, then the thread ends
        for (long end = System.currentTimeMillis() + 20000; retrying.isAlive(); Thread.sleep(100)) {
            // The loop checks every 100 ms while the thread lives and fails once 20 s have passed.
            assertTrue("still trying", System.currentTimeMillis() < end);
        }
    }

    private static List<Thread> chatReadThreads() {
        // Finds read threads by their type among all live threads the JVM reports.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ChatConnection.ChatReadThread)
                .collect(Collectors.toList());
    }

    @Test
    public void aClosedChatConnectsAgainAndLetsGoOfItsOldWakeLock() throws Exception {
        logInToMain();
        // Waits until the chat has taken a wake lock; that latest lock is kept as the first.
        StandIn.await(() -> ShadowPowerManager.getLatestWakeLock() != null);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        AppConfig.chatService.closeSocket();
        // After the socket closes, both a newer wake lock and a reconnected chat are awaited, and
        // then the first lock must have been released.
        StandIn.await(() -> ShadowPowerManager.getLatestWakeLock() != first && !AppConfig.chatService.disconnected);
        assertFalse(first.isHeld());
    }

    @Test
    public void theHomeKeyRecordsTheTimeAndLeavingSetsTheBadge() throws Exception {
        ActivityController<MainActivity> main = logInToMain();
        // Zeroed so that the assertion below proves the home-key broadcast set it.
        ttapplication.startTime = 0;
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ttapplication.startTime > 0);
        // AppConfig.settings is expected to be null once the home key has been handled.
        assertEquals(null, AppConfig.settings);

        // Stopping the main screen must make its latest broadcast the badge update, naming this
        // app's package.
        main.pause().stop();
        Intent badge = broadcasts().get(broadcasts().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
    }
}
