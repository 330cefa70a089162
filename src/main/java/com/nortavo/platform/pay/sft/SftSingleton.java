/*
 * Keeps a single SftSingleton, created lazily on the first getInstance call and then reused.
 */
package com.nortavo.platform.pay.sft;

public final class SftSingleton {
    private static SftSingleton instance = null;

    public static SftSingleton getInstance() {
        if (instance == null) {
            instance = new SftSingleton();
        }
        return instance;
    }
}
