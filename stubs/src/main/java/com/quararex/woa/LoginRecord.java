// Stand-in for the carrier SDK class LoginRecord: one timing record of a login step.
package com.quararex.woa;

import android.content.Context;

public class LoginRecord {
    final int mode;
    private String tag;
    final long startTime;
    final int code;
    final long elapsed;
    final String[] info;

    public LoginRecord(Context context, int mode, String tag, long startTime, int code, long elapsed, String detail) {
        this(mode, tag, startTime, code, elapsed, new String[] {detail});
    }

    public LoginRecord(Context context, int mode, String tag, long startTime, int code, long elapsed, int retryCount, String errorMsg,
            String operator, String extra, String netType, String simInfo, String token, String mobile) {
        this(mode, tag, startTime, code, elapsed,
                new String[] {String.valueOf(retryCount), errorMsg, operator, extra, netType, simInfo, token, mobile});
    }

    private LoginRecord(int mode, String tag, long startTime, int code, long elapsed, String[] info) {
        this.mode = mode;
        this.tag = tag;
        this.startTime = startTime;
        this.code = code;
        this.elapsed = elapsed;
        this.info = info;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
