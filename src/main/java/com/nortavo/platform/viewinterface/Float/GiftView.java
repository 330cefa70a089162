/*
 * Calls that refresh the gift list and show loading, messages or a gift code.
 */
package com.nortavo.platform.viewinterface.Float;

/**
 * 礼包中心页面
 */
public interface GiftView {
    void refreshGiftList();

    void showLoading();

    void showMessage(String message);

    void showGiftCode(String code);
}
