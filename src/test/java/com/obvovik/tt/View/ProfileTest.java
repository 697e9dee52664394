/*
 * Drives one user's profile screen as bob through each of its states. It first finds alice by
 * search, checks her details and adds her, which opens a chat. After a second login it opens her
 * profile as a friend, with the company loaded, then sends a message, changes her group through a
 * dialog, and moves her back from the contacts tab. Finally it deletes her. The contacts list of
 * the second main screen is held and watched while the profile changes it, so both screens stay
 * tied to the same data.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.UserInfoPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** A user's profile: details, add, company, chat, change of group and delete, reaching the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StandInServer server;
    /**
     * Kept across logins so StandIn.logInReplacing receives the previous controller; it is null on
     * the first login of each test.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatTeamAndServer(server);
    }

    private MainActivity login(String account) throws Exception {
        main = StandIn.logInReplacing(account, main);
        return main.get();
    }

    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /**
     * Searches, clicks the add control of the first result row, and builds ProfileActivity from
     * the intent that click started on the results' activity; the search must return at least one
     * row.
     */
    private ProfileActivity openProfile(String keyword) throws Exception {
        ListView results = StandIn.searchUsers(keyword);
        results.getAdapter().getView(0, null, results).findViewById(R.id.ll_addfriend).performClick();
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf((Activity) results.getContext()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void profileAddsShowsCompanyChatsRegroupsAndDeletes() throws Exception {
        login("bob");
        ProfileActivity stranger = openProfile("alice");
        assertEquals("爱丽丝", text(stranger, R.id.txtprofilename));
        assertEquals("alice", text(stranger, R.id.txtprofilenum));
        assertEquals("Hello from Alice", text(stranger, R.id.tv_personSign));
        stranger.findViewById(R.id.btn_add).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(stranger).getNextStartedActivity().getComponent().getClassName());

        // Replaces the logged-in user with an empty packet before logging in again as bob.
        AppConfig.currentUser = new UserInfoPacket();
        MainActivity home = login("bob");
        ListView contacts = (ListView) home.findViewById(R.id.contactlist);
        // Contacts load asynchronously; three rows must be present before positions are used.
        StandIn.await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 3);
        // Built by hand with the contact type and session 10001, rather than taken from the list,
        // and passed as the withitem extra.
        ChatItem member = new ChatItem();
        member.type = ChatType.CONTACT.getValue();
        member.contact.userInfo.sessionId = 10001;
        Intent open = new Intent(home, ProfileActivity.class).putExtra("withitem", member);
        ProfileActivity friend = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        // The company arrives asynchronously, so the test waits for it before checking the
        // relation label.
        StandIn.await(() -> text(friend, R.id.txtCompany).equals("示例公司"));
        assertEquals("好友联系人", text(friend, R.id.tv_profilerelation_name));
        friend.findViewById(R.id.btn_sendmsg).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(friend).getNextStartedActivity().getComponent().getClassName());

        friend.findViewById(R.id.profilerelation).performClick();
        // Picks item 1 in the group dialog; the label changes at once, while the server's
        // confirmation arrives later as a toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("陌生人", text(friend, R.id.tv_profilerelation_name));
        StandIn.await(() -> "分组修改成功!".equals(ShadowToast.getTextOfLatestToast()));
        // Leaving the friends group makes the add button of the contact at position 1 visible.
        assertEquals(View.VISIBLE, contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.btn_contactadd).getVisibility());
        // moved back to the friends from the contacts tab: the open profile shows it
        contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.btn_contactadd).performClick();
        StandIn.await(() -> "好友联系人".equals(text(friend, R.id.tv_profilerelation_name)));

        friend.findViewById(R.id.btn_del).performClick();
        // Deleting removes the contact, taking the list from 3 rows to 2.
        StandIn.await(() -> contacts.getAdapter().getCount() == 2);
    }
}
