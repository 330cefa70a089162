/*
 * Reports a statistics event for one channel to SdkConfig.statisticsUrl. reportStat puts the
 * channel and event key into a map. signParams adds the client name, the Unix time in seconds and
 * an MD5 token over all entries in sorted key order. The post's reply goes to StatisticsCallback.
 */
package com.nortavo.platform.common;

import com.nortavo.platform.request.PassThroughRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Statistics {
	private String channel;
	private String channelType = "sdk";

	public Statistics(String channelName) {
		super();
		this.channel = channelName;
		// channelName must not be null, because toString() is called on it.
		WMLog.logError("WMStatistics:" + channelName.toString());
	}

	/**
	 * 调用后台接口统计
	 * 
	 * @param stat_key
	 *            : 统计事件的标示
	 */
	public final void reportStat(String stat_key) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("channel1", channelType);
		params.put("channel2", channel);
		params.put("stat_key", stat_key);
		WMLog.logError("doStatistics_map:" + params.toString());

		// signParams adds to this same map and returns it.
		Map<String, String> map = signParams(params);

		PassThroughRequest request = new PassThroughRequest();
		request.post(SdkConfig.statisticsUrl, map, false,
				new StatisticsCallback(this));
	}

	// 得到签名token
	private static Map<String, String> signParams(Map<String, String> params) {
		params.put("appClient", "Android");
		// Seconds since the epoch, sent as a decimal string.
		int ts = (int) (System.currentTimeMillis() / 1000);
		params.put("appTime", ts + "");
		Object[] keys = params.keySet().toArray();
		// Keys sort as appClient, appTime, channel1, channel2, stat_key, giving
		// "appClient=Android&appTime=…&channel1=sdk&channel2=…&stat_key=…&" with a trailing
		// ampersand. appToken is added after hashing, so it is not itself signed.
		Arrays.sort(keys);
		String signStr = new String();
		for (Object key : keys) {
			String keyString = (String) key;
			String value = params.get(keyString);
			signStr += keyString + "=" + value + "&";
		}
		// 加盐处理
		String token = CommonUtils.getMD5(signStr + "YOUR_STATS_TOKEN_SALT");
		params.put("appToken", token);

		WMLog.logError("doStatistics+map:" + params.toString());
		return params;
	}
}
