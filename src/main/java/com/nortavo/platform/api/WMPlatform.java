/*
 * Lazily created entry point for the game. init copies the game's settings into SdkContext and
 * loads remote config. login picks a login screen, pay fetches pay-control data and opens the pay
 * screen, and the float panel calls drive FloatWindow. All state lives in SdkContext rather than
 * here, so init must come before login, and login before pay or showFloatPanel, which need
 * currentUser. The base login listener set in init sends each completed login through afterLogin
 * before the game's own listener is called.
 */
package com.nortavo.platform.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.nortavo.platform.activity.WMAutoLoginActivity;
import com.nortavo.platform.activity.WMCertActivity;
import com.nortavo.platform.activity.WMLoginActivity;
import com.nortavo.platform.activity.WMPayActivity;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.FloatWindow;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.SocketManager;
import com.nortavo.platform.common.UserDbHelper;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.ConfigListener;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.listener.WMBaseLoginListener;
import com.nortavo.platform.listener.WMLoginListener;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.AutoLoginStore;
import com.nortavo.platform.model.DbUser;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMPayInfo;
import com.nortavo.platform.model.WMUser;
import com.nortavo.platform.request.PassThroughRequest;

import java.util.HashMap;
import java.util.List;

/**
 * 游戏调用的入口：初始化、登录、支付、悬浮窗
 */
public final class WMPlatform {

	public enum WMPlatformDirection {
		Portrait, Landscape
	}

	private static WMPlatform instance = null;

	public static WMPlatform getInstance() {
		if (instance == null) {
			instance = new WMPlatform();
		}
		return instance;
	}

	/**
	 * 初始化：保存游戏信息，加载远程配置（主地址失败后用备用地址，最多maxRetry次），加载后连接在线状态服务
	 */
	public void init(Activity activity, String appId, String appKey, WMPlatformDirection direction, ConfigListener listener) {
		SdkContext sdk = SdkContext.getInstance();
		sdk.mContext = activity;
		sdk.appId = appId;
		sdk.appKey = appKey;
		sdk.orientation = direction;
		sdk.packageName = activity.getPackageName();
		// Only a stored value of exactly "1" turns auto-login on; any other value, including null,
		// gives false.
		sdk.autoLogin = "1".equals(AutoLoginStore.getAutoLogin(activity));
		sdk.baseLoginListener = new WMBaseLoginListener() {
			@Override
			public void onLoginCompleted(WMUser user) {
				afterLogin(user);
			}
		};
		loadConfig(0, listener);
	}

	private void loadConfig(final int attempt, final ConfigListener listener) {
		// Attempt 0 uses the primary URL and every later attempt uses the backup. With maxRetry
		// 10, that is one primary try plus nine backup tries before onFailure.
		String url = attempt == 0 ? SdkConfig.primaryConfigUrl : SdkConfig.backupConfigUrl;
		SdkConfig.loadConfig(url, new ConfigListener() {
			@Override
			public void onSuccess() {
				WMLog.logInfo("config loaded");
				// The connection starts only once every config field has been filled.
				SocketManager.getInstance().connect();
				listener.onSuccess();
			}

			@Override
			public void onFailure() {
				// With maxRetry at 0 or 1, the first failure is already final.
				if (attempt + 1 < SdkConfig.maxRetry) {
					loadConfig(attempt + 1, listener);
				} else {
					listener.onFailure();
				}
			}
		});
	}

	/**
	 * 登录：有保存的账号且开启自动登录时进入自动登录界面，否则进入登录界面
	 */
	public void login(Activity activity, WMLoginListener listener) {
		SdkContext sdk = SdkContext.getInstance();
		sdk.mContext = activity;
		sdk.loginListener = listener;
		List<DbUser> users = UserDbHelper.getInstance().queryAll();
		boolean hasUser = users != null && users.size() > 0;
		Intent intent;
		// Auto-login needs both a saved account and the flag. Otherwise isFirst tells the login
		// screen whether no account is saved; a null result from queryAll counts as none.
		if (hasUser && sdk.autoLogin) {
			intent = new Intent(activity, WMAutoLoginActivity.class);
		} else {
			intent = new Intent(activity, WMLoginActivity.class);
			intent.putExtra("isFirst", !hasUser);
		}
		activity.startActivity(intent);
	}

	/**
	 * 支付：请求支付控制配置后打开支付界面
	 */
	public void pay(final Activity activity, WMPayInfo payInfo, final WMPayListener listener) {
		SdkContext sdk = SdkContext.getInstance();
		sdk.payInfo = payInfo;
		sdk.payListener = listener;
		// The pay info and listener are stored before this check, so even a rejected call replaces
		// the earlier ones.
		if (sdk.currentUser == null) {
			listener.onPayFailed(WMError.getNotLoginError());
			return;
		}
		HashMap<String, String> params = CommonUtils.getCommonParams();
		params.put("amount", payInfo.getAmount());
		params.put("psid", payInfo.getServerId());
		CommonUtils.showLoading(activity, "支付信息加载中···");
		new PassThroughRequest().post(SdkConfig.payControlUrl, params, new HttpCallback() {
			@Override
			public void onResponse(HttpEntity entity) {
				CommonUtils.hideLoading(activity);
				// A success reply without data counts as a failure and carries the server's
				// message.
				if (entity.success && entity.data != null) {
					Intent intent = new Intent(activity, WMPayActivity.class);
					intent.putExtra("data", entity.data.toString());
					activity.startActivity(intent);
				} else {
					listener.onPayFailed(WMError.getCustomError(entity.message));
				}
			}

			@Override
			public void onFailure(WMError error) {
				CommonUtils.hideLoading(activity);
				listener.onPayFailed(error);
			}
		});
	}

	/**
	 * 在游戏界面上显示悬浮按钮
	 */
	public void showFloatPanel() {
		// Needs a logged-in user and an Activity context; otherwise it silently does nothing.
		if (SdkContext.getInstance().currentUser != null && SdkContext.getInstance().mContext instanceof Activity) {
			FloatWindow.getInstance().show((Activity) SdkContext.getInstance().mContext);
		}
	}

	/**
	 * 关闭悬浮按钮
	 */
	public void destory() {
		FloatWindow.getInstance().close();
	}

	/**
	 * 登录完成后：悬浮按钮、实名认证检查，再通知游戏
	 */
	private void afterLogin(WMUser user) {
		final SdkContext sdk = SdkContext.getInstance();
		// currentUser is set first so that showFloatPanel and the common params in the check below
		// both see the new user.
		sdk.currentUser = user;
		showFloatPanel();
		if (SdkConfig.certLoginCheck == 1) {
			new PassThroughRequest().post(SdkConfig.checkIdcardUrl, CommonUtils.getCommonParams(), new HttpCallback() {
				@Override
				public void onResponse(HttpEntity entity) {
					// is_real_user defaults to 1 when absent, so only an explicit 0 opens the cert
					// screen. It opens after certLoginDelayTime seconds; for example, 3 gives a
					// 3000 ms delay.
					if (entity.success && entity.data != null && entity.data.optInt("is_real_user", 1) == 0) {
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(sdk.mContext, WMCertActivity.class);
								intent.putExtra("src", 0);
								sdk.mContext.startActivity(intent);
							}
						}, SdkConfig.certLoginDelayTime * 1000L);
					}
				}

				@Override
				public void onFailure(WMError error) {
					WMLog.logError("check idcard:" + error);
				}
			});
		}
		// The game's listener is called at once, without waiting for the check request, so the
		// cert screen may open after the game has been told of the login.
		if (sdk.loginListener != null) {
			sdk.loginListener.onLoginCompleted(user);
		}
	}
}
