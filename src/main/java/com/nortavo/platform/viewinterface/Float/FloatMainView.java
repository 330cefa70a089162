/*
 * Calls that make the floating panel show its block list or the user info.
 */
package com.nortavo.platform.viewinterface.Float;

/**
 * 悬浮窗主面板
 */
public interface FloatMainView {
    void showBlockList();

    void showUserInfo();
}
