/*
 * Android logging under one tag. Error and info output depend on the public debugEnabled switch,
 * which starts off. Debug output follows SdkConfig.enabled instead.
 */
package com.nortavo.platform.common;

import android.util.Log;

/**
 * 日志输出工具
 */
public final class WMLog {

	public static boolean debugEnabled = false;

	private final static String tag = "WMPlatformSDK";

	public static void logError(final String msg) {
		if(debugEnabled){
			Log.e(tag, msg);
		}
	}

	public static void logInfo(final String msg) {
		if(debugEnabled){
			Log.i(tag, msg);
		}
	}

	public static void logDebug(final String msg) {
		if (SdkConfig.enabled) {
			Log.d(tag, msg);
		}
	}

}
