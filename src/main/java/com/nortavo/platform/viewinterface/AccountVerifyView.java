/*
 * Calls the real-name check presenter makes to update its dialog: messages, loading state,
 * close-button visibility, a countdown and dismissal.
 */
package com.nortavo.platform.viewinterface;

/**
 * The real-name check dialog as AccountVerifyPresenter drives it.
 */
public interface AccountVerifyView {
    void showCloseButton();

    void hideCloseButton();

    void showToast(String msg);

    void showDialog(String msg);

    void showLoading(String msg);

    void hideLoading();

    void startCountdown();

    void close();
}
