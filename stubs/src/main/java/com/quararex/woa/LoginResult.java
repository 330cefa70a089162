// Stand-in for the carrier SDK class LoginResult: the sign-in server's answer.
package com.quararex.woa;

public class LoginResult {
    public final int code;
    public final String message;
    public final String detail;

    public LoginResult(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
