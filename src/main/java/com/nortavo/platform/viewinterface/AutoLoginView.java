/*
 * Calls the login presenter makes on the auto-login screen, including opening full login.
 */
package com.nortavo.platform.viewinterface;

/**
 * The auto-login screen as LoginPresenter drives it.
 */
public interface AutoLoginView {
    void openLogin(boolean isFirst);

    void showAccount(String userName);

    void showMessage(String msg);

    void close();
}
