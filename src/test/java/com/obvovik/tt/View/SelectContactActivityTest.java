/*
 * Checks that SelectContactActivity, opened with redirectflag 0, hands the tapped friend back to
 * its caller. setUp logs alice in against a freshly started server and waits for the login to move
 * on. The test stores bob as a friend, finds his row in the contact list and clicks it. tearDown
 * then stops chat and server.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.UserInfoPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** SelectContactActivity picks a friend for its caller. */
@RunWith(RobolectricTestRunner.class)
public class SelectContactActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        Activity login = StandIn.logIn("alice");
        AppConfig.currentActivity = login; // MessageStore's timer stops the chat while no main screen is set
        // Polling until the login screen starts its next activity is how setUp knows the login
        // finished before any test runs.
        StandIn.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    }

    @After
    public void tearDown() {
        StandIn.stopChatAndServer(server);
    }

    @Test
    public void aTappedFriendGoesBackToTheCaller() {
        UserInfoPacket bob = new UserInfoPacket();
        bob.sessionId = 10002;
        bob.account = "bob";
        bob.nickname = "Bob";
        bob.sequence = FriendType.FRIEND.getValue();
        // Bob is stored before the activity is built, because the list is read right after setup()
        // with no wait; his sequence is set to FRIEND's value.
        FriendStore.getInstance(RuntimeEnvironment.getApplication()).saveFriend(bob);

        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class,
                new Intent().putExtra("redirectflag", 0)).setup().get();
        ListView list = (ListView) select.findViewById(R.id.contactlist);
        // Stays -1 if no row carries session id 10002.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only TextHolder items with non-null info are checked; any other item is skipped
            // before its session id would be read.
            if (item instanceof com.obvovik.tt.model.TextHolder && ((com.obvovik.tt.model.TextHolder) item).info != null
                    && ((com.obvovik.tt.model.TextHolder) item).info.userInfo.sessionId == 10002) row = i;
        }
        // The row's view is built and the row index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The result code is RedpacketForwardActivity.RESULT_PICKED, the same code the team picker
        // returns; the intent carries a ContactItem as a Serializable under "friend".
        assertEquals(RedpacketForwardActivity.RESULT_PICKED, shadowOf(select).getResultCode());
        assertEquals("bob", ((ContactItem) shadowOf(select).getResultIntent().getSerializableExtra("friend")).userInfo.account);
        assertEquals(true, select.isFinishing());
    }
}
