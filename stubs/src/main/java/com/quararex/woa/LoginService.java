// Stand-in for the carrier SDK class LoginService: a local fake of the sign-in server, no network.
package com.quararex.woa;

import android.content.Context;

public class LoginService {

    /** Always accepts; the detail is a made-up server token derived from the number. */
    public static LoginResult login(Context context, String mobile, String token, boolean autoRegister, boolean testAccount) {
        String serverToken = "tk" + Integer.toHexString((mobile + "|" + token).hashCode());
        return new LoginResult(0, "success", serverToken);
    }
}
