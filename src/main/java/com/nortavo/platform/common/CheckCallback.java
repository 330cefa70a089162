package com.nortavo.platform.common;

import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;

/**
 * Switches the icon variant according to the server's answer.
 */
final class CheckCallback extends HttpCallback {
	final FloatWindow floatWindow;

	CheckCallback(FloatWindow floatWindow) {
		this.floatWindow = floatWindow;
	}

	@Override
	public void onFailure(WMError e) {
		WMLog.logInfo("check error," + e.toString());
	}

	@Override
	public void onResponse(HttpEntity entity) {
		boolean draw = false;
		// "0" turns hasNewMail on and "1" off; any other code leaves it unchanged.
		if ("0".equals(entity.errorCode)) {
			if (!SdkContext.getInstance().hasNewMail) {
				draw = true;
			}
			SdkContext.getInstance().hasNewMail = true;
		} else if ("1".equals(entity.errorCode)) {
			if (SdkContext.getInstance().hasNewMail) {
				draw = true;
			}
			SdkContext.getInstance().hasNewMail = false;
		}
		// Redraws only when the flag changed and the window is up.
		if (draw && FloatWindow.showing) {
			floatWindow.handler.sendEmptyMessage(FloatWindow.MSG_UPDATE);
		}
	}
}
