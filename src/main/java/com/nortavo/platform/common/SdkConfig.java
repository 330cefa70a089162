/*
 * Holds the SDK's remote configuration as public static fields that all other code reads directly,
 * with no locking. loadConfig fetches one config URL and, on a success reply, copies each key of
 * the data object into its matching field. Until that happens, the endpoint fields are empty
 * strings and the numeric fields keep their defaults.
 */
package com.nortavo.platform.common;

import com.nortavo.platform.listener.ConfigListener;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.request.PassThroughRequest;

import java.util.HashMap;

/**
 * Sdk 远程配置URL
 *
 */
public final class SdkConfig {

	/* 开关 */
	public static boolean enabled = true;
	
	/* 配置地址 */
	public static String primaryConfigUrl = "https://sdk1.config.example/api/cfg/index/";
	public static String backupConfigUrl = "https://sdk2.config.example/api/cfg/index/";
	/**
	 * The total number of config attempts WMPlatform makes across both URLs, counting the first
	 * one.
	 */
	public static int maxRetry = 10;
	
	public static String apiUrl = "";
	public static String statApiUrl = "";
	public static String regUrl = "";
	public static String loginUrl = "";
	public static String authLoginUrl = "";
	public static String mobileAuthUrl = "";
	public static String mobileCodeUrl = "";
	public static String findPassUrl = "";
	public static String changePassUrl = "";
	public static String foLoginUrl = "";
	public static String getBindMobileUrl = "";
	public static String bindMobileUrl = "";
	public static String rebindMobileUrl = "";
	public static String checkMobileCodeUrl = "";
	public static String giftListUrl = "";
	public static String getGiftUrl = "";
	public static String floatPanelMenuUrl = "";
	public static String floatPanelUserInfoUrl = "";
	public static String newsUrl = "";
	public static String userEmailUrl = "";
	public static String userEmailReadUrl = "";
	public static String userEmailRemoveUrl = "";
	public static String userNewEmailCheckUrl = "";
	public static String userNewsReadUrl = "";
	public static String statisticsUrl = "";
	public static String socketUrl = "";
	/**
	 * Bounds used by randomPassword; they are replaced by PWDMINLENGTH and PWDMAXLENGTH from the
	 * config.
	 */
	public static int pwdMinLength = 6;
	public static int pwdMaxLength = 20;
	public static int sdkNewsPos = 0;
	public static String payControlUrl = "";
	public static String payOrderUrl = "";
	public static String payCoinUrl = "";
	public static String payMbKey = "";
	
	/**
	 * loadConfig never sets this field, so it always keeps this value.
	 */
	public static String autoLoginKey = "autologin";
	
	/*认证登录*/
	public static String checkIdcardUrl = "";//证件号码验证
	public static String bindIdcardUrl = "";//提交证件绑定
	/**
	 * WMPlatform runs the real-name check after login only when this is exactly 1.
	 */
	public static int certLoginCheck = 0;//登录前判断认证信息开关
	/**
	 * In seconds; WMPlatform multiplies it by 1000 to get the delay before the cert screen opens.
	 */
	public static int certLoginDelayTime = 0;//认证延迟时间
	public static int certLoginClosable = 0;//是否可关闭
	public static int certPayCheck = 0;//支付前身份认证开关
	public static int certPayLimitMoney = 0;//支付超过一定限额再实名
	public static int certPayClosable = 0;//支付认证界面是否可关闭
	
	/* 个人中心 */
	public static String userRedpacketUrl="";
	public static String userRedpacketInfoUrl="";
	public static String userSignUrl="";
	public static String userVipUrl = "";
	
	/**异常日志*/
	public static String exceptionUploadUrl = "";
	
	/**
	 * 加载配置
	 */
	public static void loadConfig(String url, ConfigListener listener) {
		PassThroughRequest httpRequest = new PassThroughRequest();
		httpRequest.get(url, new HashMap<String, String>(), new HttpCallback() {
			
			@Override
			public void onResponse(final HttpEntity result) {
				if (result.success) {
					// A missing key, or null data, throws and jumps to the catch, which reports
					// failure. Fields assigned before that point keep their new values, so a
					// partly applied config can remain.
					try {
						apiUrl = result.data.getString("API_URL");
						statApiUrl = result.data.getString("STAT_API_URL");
						regUrl = result.data.getString("REG_URL");
						loginUrl = result.data.getString("LOGIN_URL");
						authLoginUrl = result.data.getString("AUTH_LOGIN_URL");
						mobileAuthUrl = result.data.getString("MOBILE_AUTH_URL");
						mobileCodeUrl = result.data.getString("MOBILE_CODE_URL");
						findPassUrl = result.data.getString("FINDPASS_URL");
						changePassUrl = result.data.getString("CHANGEPASS_URL");
						foLoginUrl = result.data.getString("FOLOGIN_URL");
						// These keys are read with the spelling MOBIKLE, and a reply that lacks
						// any of them fails the whole load.
						getBindMobileUrl = result.data.getString("GETBINDMOBIKLE_URL");
						bindMobileUrl = result.data.getString("BINDMOBIKLE_URL");
						rebindMobileUrl = result.data.getString("REBINDMOBIKLE_URL");
						checkMobileCodeUrl = result.data.getString("CHECK_MOBILECODE_URL");
						giftListUrl = result.data.getString("GIFTLIST_URL");
						getGiftUrl = result.data.getString("GETGIFT_URL");
						floatPanelMenuUrl = result.data.getString("FLOATPANEL_MENU_URL");
						floatPanelUserInfoUrl = result.data.getString("FLOATPANEL_USERINFO_URL");
						statisticsUrl = result.data.getString("STATISTICS_URL");
						newsUrl = result.data.getString("NEWS_URL");
						userEmailUrl = result.data.getString("USER_EMAIL_URL");
						userEmailReadUrl = result.data.getString("USER_EMAIL_READ_URL");
						userEmailRemoveUrl = result.data.getString("USER_EMAIL_REMOVE_URL");
						userNewEmailCheckUrl = result.data.getString("USER_NEW_EMAIL_CHECK_URL");
						userNewsReadUrl = result.data.getString("USER_NEWS_READ_URL");
						socketUrl = result.data.getString("SOCKET_URL");
						payControlUrl = result.data.getString("PAY_CONTROL_URL");
						payOrderUrl = result.data.getString("PAY_ORDER_URL");
						// The key name here differs from the field's name.
						payCoinUrl = result.data.getString("PAY_WUMINGB_URL");
						payMbKey = result.data.getString("PAY_MB_KEY");
						pwdMinLength = result.data.getInt("PWDMINLENGTH");
						pwdMaxLength = result.data.getInt("PWDMAXLENGTH");
						sdkNewsPos = result.data.getInt("SDK_NEWS_POS");
						checkIdcardUrl = result.data.getString("CHECK_IDCARD_URL");
						bindIdcardUrl = result.data.getString("BIND_IDCARD_URL");
						certLoginCheck = result.data.getInt("CERT_LOGIN_CHECK");
						certLoginDelayTime = result.data.getInt("CERT_LOGIN_DELAY_TIME");
						certLoginClosable = result.data.getInt("CERT_LOGIN_CLOSABLE");
						certPayCheck = result.data.getInt("CERT_PAY_CHECK");
						certPayLimitMoney = result.data.getInt("CERT_PAY_LIMIT_MONEY");
						certPayClosable = result.data.getInt("CERT_PAY_CLOSABLE");
						userRedpacketUrl = result.data.getString("USER_REDPACKET_URL");
						userRedpacketInfoUrl = result.data.getString("USER_REDPACKET_INFO_URL");
						userSignUrl = result.data.getString("USER_SIGN_URL");
						userVipUrl = result.data.getString("USER_VIP_URL");
						exceptionUploadUrl = result.data.getString("EXCEPTION_UPLOAD_URL");
						// This call sits inside the try, so an exception thrown by the listener's
						// onSuccess is caught as well and also leads to onFailure.
						listener.onSuccess();
					} catch (Exception e) {
						WMLog.logError(e.getMessage());
						listener.onFailure();
					}
				} else {
					// A reply with success false fails without changing any field.
					listener.onFailure();
				}
			}
			
			@Override
			public void onFailure(WMError error) {
				// Transport errors are reported the same way as bad replies, so WMPlatform retries
				// both alike.
				listener.onFailure();
			}
		});
	}
	
}
