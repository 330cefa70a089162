// Stand-in for the carrier SDK class SessionManager: times one step (start time, elapsed ms).
package com.quararex.woa;

public class SessionManager {
    private long startTime;
    private long elapsed;

    public static SessionManager newInstance() {
        return new SessionManager();
    }

    public SessionManager start() {
        startTime = System.currentTimeMillis();
        elapsed = 0;
        return this;
    }

    public void stop() {
        elapsed = System.currentTimeMillis() - startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsed() {
        return elapsed;
    }
}
