/*
 * Robolectric tests of the contacts tab and of adding a friend by keyword, each run against a
 * server that setUp starts through StandIn.resetAndStart and tearDown stops. Tests log in through
 * login, which keeps the activity controller in the main field so that StandIn.logInReplacing and
 * StandIn.switchUser can take over from the previous session. Small helpers find the contact list,
 * run a search, fetch the result list once it has an adapter, and read a row's name by building
 * that row from the adapter. The assertions check list contents and order, the total-count label
 * and which activity each click starts.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.tt.model.UserInfoPacket;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The contacts tab and adding a friend by keyword. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private StandInServer server;
    /**
     * Controller of the current MainActivity; null before the first login, then passed to
     * StandIn.logInReplacing or StandIn.switchUser and replaced by the controller they return.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // The server handle is kept so tearDown can stop the same server that this test used.
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatTeamAndServer(server);
    }

    /**
     * The field must be updated here, so that a later switchUser call receives the controller of
     * this login rather than an older one.
     */
    private MainActivity login(String account) throws Exception {
        main = StandIn.logInReplacing(account, main);
        return main.get();
    }

    private static ListView contactList(Activity main) {
        return (ListView) main.findViewById(R.id.contactlist);
    }

    /**
     * Builds a fresh AddFriendsSearchActivity directly, without the main screen's menu path, types
     * the keyword and clicks search; results may come later, so callers read them through results.
     */
    private AddFriendsSearchActivity search(String keyword) throws Exception {
        AddFriendsSearchActivity search = Robolectric.buildActivity(AddFriendsSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.addfriends_search)).setText(keyword);
        search.findViewById(R.id.search_button).performClick();
        return search;
    }

    private static ListView results(Activity search) throws Exception {
        ListView results = (ListView) search.findViewById(R.id.addfriendslist);
        // The result list gets an adapter only once the search has answered, so the list is handed
        // back only after one is set.
        StandIn.await(() -> results.getAdapter() != null);
        return results;
    }

    private static String name(ListView list, int position) {
        // Passing a null convertView makes the adapter inflate a new row, so the name is read
        // straight from the adapter whatever the ListView itself has laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void searchAddsFriendOnBothSides() throws Exception {
        MainActivity home = login("alice");
        ListView contacts = contactList(home);
        // The test walks the full UI path: the mine tab, the top-bar add button, the popup's
        // add-friends entry, then the search screen, each later activity built from the intent the
        // one before it started.
        home.findViewById(R.id.main_tab_my).performClick();
        // Runs pending main-looper tasks so the page switch has taken effect before the top-bar
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.topbar_add).performClick();
        // The add-friends entry sits in the popup window that the add button opens, so it is found
        // through the latest popup and not through the activity.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.re_addfriends).performClick();
        AddFriendsActivity add = Robolectric.buildActivity(AddFriendsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.addf_serach_view).performClick();
        AddFriendsSearchActivity search = Robolectric.buildActivity(AddFriendsSearchActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.addfriends_search)).setText("bob");
        search.findViewById(R.id.search_button).performClick();
        ListView results = results(search);
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Bob(bob)", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Adding the friend starts a chat and finishes the search screen, as the next lines check.
        row.findViewById(R.id.btn_addfriends).performClick();

        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(search.isFinishing());
        // The adapter holds two rows more than there are contacts: with one friend it has three
        // rows, Bob is at position 1, and the total label still counts one contact.
        StandIn.await(() -> contacts.getAdapter().getCount() == 3);
        assertEquals("Bob", name(contacts, 1));
        assertEquals("1位联系人", ((TextView) home.findViewById(R.id.tv_total)).getText().toString());

        main = StandIn.switchUser("bob", main);
        ListView bobs = contactList(main.get());
        // bob's list is checked for null as well, because his freshly built activity may not have
        // set its adapter yet; on his side alice shows under her nickname.
        StandIn.await(() -> bobs.getAdapter() != null && bobs.getAdapter().getCount() == 3);
        assertEquals("爱丽丝", name(bobs, 1));
    }

    @Test
    public void contactsTabSortsByPinyinJumpsByLetterFiltersAndOpensChats() throws Exception {
        MainActivity home = login("bob");
        ListView contacts = contactList(home);
        // Carol is added before alice, the reverse of the order expected in the list, so the
        // assertions below show sorting and not insertion order.
        for (String keyword : new String[] {"carol", "alice"}) {
            View row = StandIn.searchUsers(keyword).getAdapter().getView(0, null, null);
            row.findViewById(R.id.btn_addfriends).performClick();
        }
        StandIn.await(() -> contacts.getAdapter().getCount() == 4);
        // The nickname 爱丽丝 sorts ahead of Carol, and its row carries the catalog letter A, which
        // is how the pinyin order shows up here.
        assertEquals("爱丽丝", name(contacts, 1));
        assertEquals("Carol", name(contacts, 2));
        View first = contacts.getAdapter().getView(1, null, contacts);
        assertEquals("A", ((TextView) first.findViewById(R.id.catalogTv)).getText().toString());

        View sideBar = home.findViewById(R.id.sidebar);
        // The sidebar is treated as 27 equal bands; 2.5/27 of its height is the middle of the band
        // with index 2, and touching there must select position 2, the Carol row.
        float c = sideBar.getHeight() * 2.5f / 27;
        // A single ACTION_DOWN at x=1 is sent, with no move or up event after it.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, c, 0));
        assertEquals(2, contacts.getSelectedItemPosition());

        ((EditText) home.findViewById(R.id.txt_filter_edit)).setText("C");
        // Filtering by C leaves only Carol, and the total label follows the filter, down to one
        // contact.
        assertEquals("1位联系人", ((TextView) home.findViewById(R.id.tv_total)).getText().toString());
        assertEquals("Carol", name(contacts, 1));
        ((EditText) home.findViewById(R.id.txt_filter_edit)).setText("");

        // The filter has been cleared, so position 1 is alice again and the click opens a chat
        // whose ChatItem carries her account.
        contacts.performItemClick(null, 1, 1);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice", ((ChatItem) chat.getSerializableExtra("withitem")).contact.userInfo.account);
        home.findViewById(R.id.re_newfriends).performClick();
        assertEquals(AddFriendsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.re_groupchat).performClick();
        assertEquals(UserTeamActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void friendWithEmptyNicknameIsListedUnderHashWithTheFriendsAfterIt() throws Exception {
        login("alice");
        FriendStore store = FriendStore.getInstance(main.get());
        // The grouped list is counted first, so the checks below do not depend on how many friends
        // alice already has.
        int before = store.listGroupedFriends().size();
        for (String nickname : new String[] {"", "Zed"}) {
            UserInfoPacket friend = new UserInfoPacket();
            // Session id and account come from the nickname length: 900 and friend0 for the empty
            // name, 903 and friend3 for Zed, so the two saved friends differ.
            friend.sessionId = 900 + nickname.length();
            friend.account = "friend" + nickname.length();
            friend.nickname = nickname;
            friend.sequence = FriendType.FRIEND.getValue();
            store.saveFriend(friend);
        }
        List<TextHolder> friends = store.listGroupedFriends();
        assertEquals(before + 2, friends.size());
        // The size grows by exactly two, and the entry at index before, the first past the old
        // count, reads #: exactly before entries sort ahead of it and one after it.
        assertEquals("#", friends.get(before).getText());
    }

    @Test
    public void emptyOrUnknownSearchFindsNobody() throws Exception {
        login("alice");
        // Three blanks get no adapter at all on the search screen, while a keyword that matches
        // nobody still gets an adapter with zero rows.
        AddFriendsSearchActivity blank = search("   ");
        assertEquals(0, StandIn.searchUsers("nobody").getAdapter().getCount());
        assertNull(((ListView) blank.findViewById(R.id.addfriendslist)).getAdapter());
    }
}
