/*
 * Calls that switch the phone-binding page's layout and show toasts, alerts, a countdown and
 * closing.
 */
package com.nortavo.platform.viewinterface.Float;

/**
 * 密保手机绑定页面
 */
public interface MobileBindView {
    void showToast(String message);

    void hideLoading();

    void showAlert(String message);

    void startCountdown();

    /**
     * "bind"：显示绑定输入；"gone"：都不显示；其他：显示已绑定的手机
     */
    void setLayoutState(String state);

    void closePage();
}
