/*
 * Lets the message-center page be told to redraw its list.
 */
package com.nortavo.platform.viewinterface.Float;

/**
 * 消息中心页面
 */
public interface EmailView {
    void refreshEmailList();
}
