/*
 * Payment result callback: subclasses must handle completion and failure, while pay() only logs
 * unless it is overridden.
 */
package com.nortavo.platform.listener;

import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.model.WMError;

/**
 * 支付回调
 */
public abstract class WMPayListener {
	public abstract void onPayCompleted();

	public abstract void onPayFailed(WMError error);

	/**
	 * 浮窗面板的充值按钮调用，游戏可覆盖以打开自己的充值界面
	 */
	public void pay() {
		WMLog.logInfo("WMPayListener.pay");
	}
}
