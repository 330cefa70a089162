/*
 * Calls the login presenter makes on the login screen. They cover setup from a saved user, the
 * saved-account dropdown, filling in credentials, messages, layout switches with per-layout
 * countdowns, and leaving the page.
 */
package com.nortavo.platform.viewinterface;

import com.nortavo.platform.model.DbUser;

import java.util.HashMap;
import java.util.List;

/**
 * The login screen as LoginPresenter2 drives it.
 */
public interface LoginView {
    void initParam(boolean isFirst, DbUser oldDBUser);

    void clearAutoLogin();

    void showAccountDropdown(List<HashMap<String, Object>> items, boolean clicked);

    void fillAccount(String userName, String password, boolean closeMenu);

    void showToast(String msg);

    void showTip(String msg);

    void hideLoading();

    void exitPage();

    void showErrorDialog(String msg);

    void startCountdown(String layout);

    void onLayoutSwitch(String to);
}
