/*
 * Reports one analytics event by posting to SdkConfig.statApiUrl. The post carries the common
 * request parameters, the event name, a timestamp in whole seconds and the extra fields as JSON.
 * The call returns at once and the outcome is only logged, so callers never learn whether it
 * arrived.
 */
package com.nortavo.platform.statistics;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.request.PassThroughRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 行为分析：把事件和附加字段上报到STAT_API_URL
 */
public final class Analytics {

	public static void track(final String event, Map<String, ?> extra) {
		HashMap<String, String> params = CommonUtils.getCommonParams();
		params.put("event", event);
		// Integer division drops the milliseconds: 1700000123456 ms becomes "1700000123".
		params.put("time", "" + System.currentTimeMillis() / 1000);
		params.put("data", extra == null ? "{}" : new JSONObject(extra).toString());
		new PassThroughRequest().post(SdkConfig.statApiUrl, params, new HttpCallback() {
			@Override
			public void onResponse(HttpEntity entity) {
				WMLog.logInfo("track " + event + ":" + entity.success + " " + entity.message);
			}

			@Override
			public void onFailure(WMError error) {
				WMLog.logError("track " + event + ":" + error);
			}
		});
	}
}
