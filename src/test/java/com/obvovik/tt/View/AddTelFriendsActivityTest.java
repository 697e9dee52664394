package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** Friends from the phone book: numbers looked up on the server, the registered ones listed and added. */
@RunWith(RobolectricTestRunner.class)
public class AddTelFriendsActivityTest {

    /** The phone book: two numbers, one of them bob's. */
    public static class PhoneBook extends StandIn.QueryOnlyProvider {
        /**
         * Ignores the URI, projection, selection and order, so every contacts query gets the same
         * two rows with only a name and a number column.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[] {"老王", "139 0000 0009"});
            cursor.addRow(new Object[] {"Bobby", "138 0000 0002"});
            return cursor;
        }
    }

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        StandIn.stopChatTeamAndServer(server);
    }

    @Test
    public void registeredPhoneBookNumbersAreListedAndAdded() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StandIn.logInAndAwaitMain("alice")).setup().get();
        ListView contacts = (ListView) main.findViewById(R.id.contactlist);
        main.findViewById(R.id.re_newfriends).performClick();
        AddFriendsActivity add = Robolectric.buildActivity(AddFriendsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.addTelephoneFriends).performClick();
        AddTelFriendsActivity book = Robolectric.buildActivity(AddTelFriendsActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        ListView list = (ListView) book.findViewById(R.id.contactlist);
        // The adapter is filled asynchronously after the server lookup, so the test polls until it
        // holds three rows before reading any of them.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 carries bob's number: its title joins the phone-book name with the account in
        // parentheses, and its info line shows the server nickname.
        assertEquals("Bobby(bob)", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("TT昵称：Bob", ((TextView) row.findViewById(R.id.info)).getText().toString());

        row.findViewById(R.id.btn_addfriends).performClick();
        assertEquals(ChatActivity.class.getName(), StandIn.awaitNext(book).getComponent().getClassName());
        // Adding bob ends in ChatActivity, and the main screen's contact list, captured before
        // navigating away, is expected to reach three entries.
        StandIn.await(() -> contacts.getAdapter().getCount() == 3);
    }
}
