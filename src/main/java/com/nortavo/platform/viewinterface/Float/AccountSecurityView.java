/*
 * Calls that switch the password page between its modes and show feedback, a countdown and
 * closing.
 */
package com.nortavo.platform.viewinterface.Float;

/**
 * 密码修改页面
 */
public interface AccountSecurityView {
    void showLoading(String message);

    void hideLoading();

    void showToast(String message);

    void closeView();

    /**
     * "change"：旧密码修改；"gone"：都不显示；其他：用绑定手机验证码重设
     */
    void switchView(String state);

    void startCountdown();
}
