/*
 * Holds process-wide SDK state in one lazily created instance: the Android contexts, the login and
 * pay listeners, app credentials, the signed-in user and session data, orientation settings and
 * the floating view's position. Every field is public and mutable, so a reader sees whatever
 * another component last assigned.
 */
package com.nortavo.platform.common;

import android.content.Context;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.listener.WMBaseLoginListener;
import com.nortavo.platform.listener.WMLoginListener;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.DbUser;
import com.nortavo.platform.model.UserInfo;
import com.nortavo.platform.model.WMPayInfo;
import com.nortavo.platform.model.WMUser;

/**
 * 核心类
 * 
 */
public final class SdkContext {

	private static SdkContext instance = null;

	public Context mContext = null;
	public WMLoginListener loginListener = null;
	public WMBaseLoginListener baseLoginListener = null;
	public WMPayListener payListener = null;

	public String appId = null;
	public String appKey = null;
	public String channel = "";
	public String packageName = "";
	public String gameId = "";

	public boolean autoLogin = false;
	public WMUser currentUser = null;
	public UserInfo sessionData = null;
	public WMPayInfo payInfo = null;

	public boolean hasNewMail = false;
	public WMPlatform.WMPlatformDirection orientation = WMPlatform.WMPlatformDirection.Portrait;// 横屏或者竖屏
	public boolean orientationLocked = false;
	public boolean loginRequired = false;
	public DbUser lastUser = null;
	public Context appContext = null;

	public int floatX = 0;
	public int floatY = 0;

	/**
	 * 获取上下文，单例应用
	 * 
	 * @return 上下文
	 */
	public static SdkContext getInstance() {
		// The instance is created on the first call and reused after that, so every field starts
		// at the default declared above until a caller sets it.
		if (instance == null) {
			instance = new SdkContext();
		}

		return instance;
	}

}
