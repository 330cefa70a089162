/*
 * Receives the reply to a statistics post and only logs it. On a response the success flag picks
 * the message, and a request failure logs the error.
 */
package com.nortavo.platform.common;

import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;

final class StatisticsCallback extends HttpCallback {
	final Statistics statistics;

	StatisticsCallback(Statistics statistics) {
		this.statistics = statistics;
	}

	@Override
	public void onResponse(HttpEntity e) {
		// success separates an accepted report from a rejected one; both are only logged.
		if (e.success) {
			WMLog.logError("doStatistics isCompleted:" + e.message);
		} else {
			WMLog.logError("doStatistics no isCompleted:" + e.message);
		}
	}

	@Override
	public void onFailure(WMError e) {
		WMLog.logError("doStatistics:" + e.toString());
	}
}
