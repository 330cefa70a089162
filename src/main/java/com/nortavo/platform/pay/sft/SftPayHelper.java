/*
 * Holds one lazily created SftPayHelper, built on the first getInstance call and returned on every
 * later call.
 */
package com.nortavo.platform.pay.sft;

public final class SftPayHelper {
    private static SftPayHelper instance = null;

    public static SftPayHelper getInstance() {
        if (instance == null) {
            instance = new SftPayHelper();
        }
        return instance;
    }
}
