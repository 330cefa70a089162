/*
 * Calls that switch the phone-rebinding page between its two modes and show its feedback.
 */
package com.nortavo.platform.viewinterface.Float;

/**
 * 密保手机换绑页面
 */
public interface MobileRebindView {
    void showToast(String message);

    void showLoading();

    void showError(String message);

    void startCountdown();

    /**
     * "check"：验证原手机；其他：输入新手机
     */
    void setMode(String type);

    void closeActivity();
}
