// Stand-in for the carrier SDK class TestAccount: a stored test ("体验") account.
package com.quararex.woa;

public class TestAccount {
    private final String accountId;

    public TestAccount(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
