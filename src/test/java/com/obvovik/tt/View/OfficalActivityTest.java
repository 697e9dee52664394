/*
 * Runs the official-accounts flow end to end under Robolectric. The test posts one message for
 * official account 7 on the server, logs in as alice, opens the account list from the main screen
 * and then clicks each entry. The first entry must start the web browser on its service page. The
 * second opens the news chat, whose nested item list shows the posted title; clicking that item
 * opens its URL with app parameters appended, and the server's unread count for alice drops to
 * zero. Setup clears the MessageStore singleton by reflection and starts a fresh server, so every
 * run begins with an empty store.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.NewsDetailListView;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.LabelHolder;

import java.lang.reflect.Field;
import java.util.Timer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** Official accounts: the list, a web account, a news account's rows and read receipt. */
@RunWith(RobolectricTestRunner.class)
public class OfficalActivityTest {

    /**
     * Created fresh in setUp and stopped in tearDown; the test posts messages through it and reads
     * alice's unread counts from it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A message store left by an earlier test keeps its sync timer and the context of that test: stop and drop it.
        Field instance = MessageStore.class.getDeclaredField("instance");
        // Both fields are private statics or instance state of MessageStore, so reflection with
        // setAccessible is the only way to reach them from here.
        Field timer = MessageStore.class.getDeclaredField("timer");
        instance.setAccessible(true);
        timer.setAccessible(true);
        // The timer is cancelled only when both a store and its timer exist, so a first run with
        // no store skips straight to clearing the field.
        if (instance.get(null) != null && timer.get(instance.get(null)) != null) {
            ((Timer) timer.get(instance.get(null))).cancel();
        }
        // With the static field cleared, the next MessageStore.getInstance call builds a new store
        // bound to this test's context.
        instance.set(null, null);
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatTeamAndServer(server);
    }

    /**
     * Logs in through StandIn and builds MainActivity from the intent the login returns, so the
     * main screen starts with alice's session already in place.
     */
    private MainActivity login(String account) throws Exception {
        Intent next = StandIn.logInAndAwaitMain(account);
        AppConfig.settings.soundEnabled = false; // Robolectric has no notification ringtone (MainActivity.playNotificationSound)
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Depth-first, pre-order search of a view tree: it returns the view itself if it matches, else
     * the first match among its children in order, else null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void officialAccountsOpenTheirPageOrTheirNewsAndReportReading() throws Exception {
        // One message with a single item, posted before login; it is the source of the unread
        // count of 1 checked later.
        server.postOfficialMessage(7, 10001, "通知", "<body invoices=\"1\"><item title=\"新版本上线\" url=\"http://www.example.com/news\"/></body>", "", 1);
        MainActivity main = login("alice");
        main.findViewById(R.id.re_publicnumber).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        OfficalActivity officals = Robolectric.buildActivity(OfficalActivity.class, list).setup().get();
        ListView accounts = (ListView) officals.findViewById(R.id.publiclist);
        // The account list fills asynchronously, so the test waits for both entries before reading
        // positions 0 and 1.
        StandIn.await(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 2);
        assertEquals("企业服务", ((LabelHolder) accounts.getItemAtPosition(0)).detail.config.title);
        assertEquals("系统通知", ((LabelHolder) accounts.getItemAtPosition(1)).detail.config.title);

        accounts.performItemClick(null, 0, 0);
        Intent page = shadowOf(officals).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:7080/pages/service.html?isapp=true&accountNo=alice", page.getStringExtra("url"));

        // Checked before the news account is opened, so the later drop to 0 can only come from
        // reading it.
        assertEquals(1, server.unreadOfficialMessages("alice", 7));
        accounts.performItemClick(null, 1, 1);
        Intent chat = shadowOf(officals).getNextStartedActivity();
        ChatOfficalActivity news = Robolectric.buildActivity(ChatOfficalActivity.class, chat).setup().get();
        ListView messages = (ListView) news.findViewById(R.id.chatlist);
        StandIn.await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        // Each chat row holds a nested NewsDetailListView; getView with a null convertView
        // inflates a new row, and find digs the nested list out of it.
        NewsDetailListView rows = find(messages.getAdapter().getView(0, null, messages), NewsDetailListView.class);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("新版本上线", ((TextView) row.findViewById(R.id.title)).getText().toString());
        rows.performItemClick(row, 0, 0);
        Intent item = shadowOf(news).getNextStartedActivity();
        assertEquals("http://www.example.com/news?isapp=true&accountno=alice", item.getStringExtra("url"));
        // The read receipt reaches the server asynchronously, so the test polls until alice's
        // unread count for account 7 is 0.
        StandIn.await(() -> server.unreadOfficialMessages("alice", 7) == 0);
    }
}
