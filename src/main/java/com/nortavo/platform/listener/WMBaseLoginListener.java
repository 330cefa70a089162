/*
 * Single-method callback that hands back the logged-in user once login completes.
 */
package com.nortavo.platform.listener;

import com.nortavo.platform.model.WMUser;

/**
 * SDK内部的登录完成回调
 */
public interface WMBaseLoginListener {
	void onLoginCompleted(WMUser user);
}
