/*
 * Checks the saved-account store: lookups by id and by name, replacement of an account saved again
 * under the same name, deletion, and listing what remains.
 */
package com.nortavo.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.model.DbUser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDbHelperTest {

    /**
     * Builds a record with a fixed token time and client; only the id, the name and the token
     * derived from the id differ between records.
     */
    private static DbUser user(String id, String name) {
        DbUser user = new DbUser();
        user.userId = id;
        user.userName = name;
        user.tokenTime = "1700000000";
        user.client = "android";
        user.token = "token-" + id;
        return user;
    }

    @Test
    public void savedAccountsAreFoundDeletedAndListed() throws Exception {
        SdkTestSupport.resetSdk();
        // Set before getInstance so the database opens on the test application; resetSdk first
        // drops any helper kept from an earlier test.
        SdkContext.getInstance().mContext = RuntimeEnvironment.getApplication();
        UserDbHelper db = UserDbHelper.getInstance();
        db.save(user("101", "alice"));
        db.save(user("102", "bob"));
        db.save(user("103", "alice"));

        assertEquals("bob", db.findByUserId("102").userName);
        // Saving a second account under an existing name replaces the first: the name now maps to
        // 103, and after one delete only one of the three saved records is left.
        assertEquals("103", db.findByUserName("alice").userId);
        assertNull(db.findByUserName(""));

        assertEquals(1, db.delete(user("102", "bob")));
        List<DbUser> rest = db.queryAll();
        assertEquals(1, rest.size());
        assertEquals("token-103", rest.get(0).token);
    }
}
