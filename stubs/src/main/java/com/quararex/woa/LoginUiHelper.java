// Stand-in for the carrier SDK class LoginUiHelper: the process-wide login lock.
package com.quararex.woa;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoginUiHelper {
    private static final AtomicBoolean LOCKED = new AtomicBoolean(false);

    public static boolean tryLock() {
        return LOCKED.compareAndSet(false, true);
    }

    public static void unlock() {
        LOCKED.set(false);
    }
}
