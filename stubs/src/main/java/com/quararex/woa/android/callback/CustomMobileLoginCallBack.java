// Stand-in for the carrier SDK interface CustomMobileLoginCallBack: receives the login outcome.
package com.quararex.woa.android.callback;

public interface CustomMobileLoginCallBack {

    void callBack(int code, String message, String data, Object extra);
}
