package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.UserInfoPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandInServer;

/** Friends from the phone book: numbers looked up on the server, the registered ones listed and added (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class AddTelFriendsActivityTest {

    /** The phone book: two numbers, one of them bob's. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[] {"老王", "139 0000 0009"});
            cursor.addRow(new Object[] {"Bobby", "138 0000 0002"});
            return cursor;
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

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.currentUser = new UserInfoPacket();
        AppConfig.settings = null;
        AppConfig.currentActivity = null;
        server = StandIn.start();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        if (AppConfig.chatService != null) {
            AppConfig.chatService.stopChat();
        }
        if (AppConfig.teamService != null) {
            AppConfig.teamService.stopTeamChat();
        }
        server.stop();
    }

    private MainActivity login(String account) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    @Test
    public void registeredPhoneBookNumbersAreListedAndAdded() throws Exception {
        MainActivity main = login("alice");
        ListView contacts = (ListView) main.findViewById(R.id.contactlist);
        main.findViewById(R.id.re_newfriends).performClick();
        AddFriendsActivity add = Robolectric.buildActivity(AddFriendsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.addTelephoneFriends).performClick();
        AddTelFriendsActivity book = Robolectric.buildActivity(AddTelFriendsActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        ListView list = (ListView) book.findViewById(R.id.contactlist);
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Bobby(bob)", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("TT昵称：Bob", ((TextView) row.findViewById(R.id.info)).getText().toString());

        row.findViewById(R.id.btn_addfriends).performClick();
        Intent[] chat = new Intent[1];
        StandIn.await(() -> (chat[0] = shadowOf(book).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        StandIn.await(() -> contacts.getAdapter().getCount() == 3);
    }
}
