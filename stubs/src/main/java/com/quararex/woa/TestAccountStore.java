// Stand-in for the carrier SDK class TestAccountStore: loads the test account from SharedPreferences.
package com.quararex.woa;

import android.content.Context;

public class TestAccountStore {
    static final String PREFS = "woa_test_account";
    static final String KEY_ID = "account_id";

    public static TestAccount load(Context context) {
        String id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, null);
        return StringUtil.isEmpty(id) ? null : new TestAccount(id);
    }
}
