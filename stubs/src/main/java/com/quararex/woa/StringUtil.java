// Stand-in for the carrier SDK class StringUtil.
package com.quararex.woa;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
