/*
 * Callback through which the game receives the user once login completes.
 */
package com.nortavo.platform.listener;

import com.nortavo.platform.model.WMUser;

/**
 * 游戏的登录回调
 */
public interface WMLoginListener {
	void onLoginCompleted(WMUser user);
}
