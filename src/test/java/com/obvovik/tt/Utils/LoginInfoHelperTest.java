/*
 * Exercises the saved-login store on the Robolectric application context. An empty store gives
 * null, and saving a name that is already stored replaces its entry. Lookup by name returns the
 * stored hash, and removing every entry brings back null.
 */
package com.obvovik.tt.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import com.obvovik.tt.model.TextPacket;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved logins behind the login screen's account list (J4, J5, J6). */
@RunWith(RobolectricTestRunner.class)
public class LoginInfoHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedLoginsKeepTheLastUsedLastAndCanBeRemoved() {
        assertNull(LoginInfoHelper.get(context));

        LoginInfoHelper.save(context, "alice", "hash-a");
        LoginInfoHelper.save(context, "bob", "hash-b");
        // Saving alice again with a new hash replaces her first entry rather than adding a third,
        // so the list holds two entries with alice now behind bob.
        LoginInfoHelper.save(context, "alice", "hash-a2");

        List<TextPacket> logins = LoginInfoHelper.get(context);
        assertEquals(2, logins.size());
        assertEquals("bob", logins.get(0).title);
        assertEquals("alice", logins.get(1).title);
        assertEquals("hash-a2", logins.get(1).subject);
        assertEquals("hash-b", LoginInfoHelper.getUserByName(context, "bob").subject);

        LoginInfoHelper.remove(context, "bob");
        assertNull(LoginInfoHelper.getUserByName(context, "bob"));
        LoginInfoHelper.remove(context, "alice");
        // Once the last login is removed, get reports null again, not an empty list.
        assertNull(LoginInfoHelper.get(context));
    }
}
