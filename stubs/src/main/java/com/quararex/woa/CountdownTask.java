// Stand-in for the carrier SDK class CountdownTask: counts down the token lifetime after a login, then drops the token.
package com.quararex.woa;

import java.util.TimerTask;

public class CountdownTask extends TimerTask {
    static final long TOKEN_LIFETIME_MS = 60 * 1000;
    private final CustomMobileLoginTask task;

    public CountdownTask(CustomMobileLoginTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        long left = TOKEN_LIFETIME_MS - (System.currentTimeMillis() - task.startTime);
        if (left <= 0) {
            Logger.debug("CountdownTask", "token expired for " + task.mobileNum);
            task.authToken = null;
            cancel();
        }
    }
}
