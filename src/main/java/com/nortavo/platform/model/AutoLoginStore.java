/*
 * Stores the auto-login value as a string in a private SharedPreferences file, under the key
 * SdkConfig.autoLoginKey.
 */
package com.nortavo.platform.model;

import android.content.Context;

import com.nortavo.platform.common.SdkConfig;

/**
 * 自动登录开关，存于SharedPreferences
 */
public final class AutoLoginStore {
	private static final String PREFS = "wm_platform_sdk";

	public static void saveAutoLogin(Context context, String value) {
		// commit writes synchronously on the calling thread.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(SdkConfig.autoLoginKey, value).commit();
	}

	public static String getAutoLogin(Context context) {
		// Yields an empty string when nothing has been saved.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SdkConfig.autoLoginKey, "");
	}
}
