// Stand-in for the carrier SDK class LoginFailureReporter: counts failed logins per number, reset on success.
package com.quararex.woa;

import java.util.HashMap;
import java.util.Map;

public class LoginFailureReporter {
    private static final Map<String, Integer> FAILURES = new HashMap<String, Integer>();

    public static synchronized void save(boolean success, String token, String mobile) {
        Integer count = FAILURES.get(mobile);
        if (success) {
            FAILURES.remove(mobile);
        } else {
            FAILURES.put(mobile, count == null ? 1 : count + 1);
        }
        Logger.debug("LoginFailureReporter", mobile + (success ? " ok, token " + token : " failed " + FAILURES.get(mobile) + " times"));
    }
}
