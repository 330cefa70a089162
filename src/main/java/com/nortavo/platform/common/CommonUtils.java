/*
 * Static helpers shared across the SDK: input checks, random account credentials, MD5 hex, device
 * ids, common request parameters, query string conversion, a screenshot saver, and toast and
 * dialog helpers. Device id, udid, common params and the toasts read SdkContext.mContext, so init
 * must have set it. The one loading dialog lives in a static field: showLoading replaces any
 * current dialog and hideLoading clears the field, so at most one is tracked at a time.
 */
package com.nortavo.platform.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * 通用工具：校验、签名、设备标识、公共参数、提示框
 */
public final class CommonUtils {

	private static final String PREFS = "wm_platform_sdk";
	private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String ID_CARD_CHECK_CODES = "10X98765432";
	/**
	 * One shared Random serves both generated account names and generated passwords.
	 */
	private static final Random random = new Random();
	/**
	 * Holds the dialog that showLoading put up; it is null when none is tracked.
	 */
	private static ProgressDialog loadingDialog = null;

	public static boolean isEmpty(String value) {
		// A string made only of whitespace counts as empty.
		return value == null || value.trim().length() == 0;
	}

	public static boolean isMobileNO(String mobile) {
		// Eleven digits in all: a leading 1, then a digit from 3 to 9, then nine more digits.
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	public static boolean isValidUsername(String username) {
		// 4 to 20 letters, digits or underscores.
		return username != null && username.matches("^[A-Za-z0-9_]{4,20}$");
	}

	public static boolean isValidPassword(String password) {
		// Only the character set is checked here; length is not limited.
		return password != null && password.matches("^[A-Za-z0-9_]+$");
	}

	public static boolean isValidName(String name) {
		// 2 to 15 characters, each from the common CJK range or the middle dot.
		return name != null && name.matches("^[\\u4e00-\\u9fa5·]{2,15}$");
	}

	/**
	 * 18位身份证号，最后一位为校验码
	 */
	public static boolean isValidIdCard(String idCard) {
		if (idCard == null || !idCard.matches("^\\d{17}[0-9Xx]$")) {
			return false;
		}
		// Each of the first 17 digits is multiplied by its weight and summed. sum % 11 then picks
		// the expected last character from ID_CARD_CHECK_CODES; for example, a sum of 13 gives 13
		// % 11 = 2, which selects 'X'.
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idCard.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
		}
		// A lowercase x passes, because the last character is upper-cased before comparing.
		return Character.toUpperCase(idCard.charAt(17)) == ID_CARD_CHECK_CODES.charAt(sum % 11);
	}

	public static String randomAccountName() {
		// nextInt(90000000) gives 0 to 89999999, so the number always has 8 digits, from 10000000
		// to 99999999.
		return "wm" + (10000000 + random.nextInt(90000000));
	}

	public static String randomPassword() {
		// The alphabet has no l, o, 0 or 1.
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		// Length is the larger of 8 and pwdMinLength, capped at pwdMaxLength. Min 6 and max 20
		// give 8, min 10 gives 10, and a max of 6 wins and gives 6.
		int length = Math.min(Math.max(8, SdkConfig.pwdMinLength), SdkConfig.pwdMaxLength);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(chars.charAt(random.nextInt(chars.length())));
		}
		return builder.toString();
	}

	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Masking turns each byte into 0 to 255 so it prints as two lowercase hex digits,
				// 32 characters in all.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception e) {
			// Any failure, including a null text, becomes an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 设备号：ANDROID_ID，取不到时用本机生成的udid
	 */
	public static String getDeviceId() {
		Context context = SdkContext.getInstance().mContext;
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or blank ANDROID_ID falls back to the saved udid.
		return isEmpty(androidId) ? getUdid() : androidId;
	}

	/**
	 * 首次调用时生成并保存的唯一标识
	 */
	public static String getUdid() {
		SharedPreferences prefs = SdkContext.getInstance().mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String udid = prefs.getString("udid", null);
		// Generated once and stored: 32 hex characters with the dashes removed. commit writes
		// synchronously, so the next call reads the same value back.
		if (udid == null) {
			udid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	/**
	 * 每个请求都带的公共参数
	 */
	public static HashMap<String, String> getCommonParams() {
		SdkContext sdk = SdkContext.getInstance();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", sdk.appId);
		params.put("channel", sdk.channel);
		params.put("mid", getDeviceId());
		params.put("udid", getUdid());
		// uid and token are added only once a user is logged in; before that, the map holds just
		// the four base keys.
		if (sdk.currentUser != null) {
			params.put("uid", sdk.currentUser.userId);
			params.put("token", sdk.currentUser.token);
		}
		return params;
	}

	/**
	 * 网页需要的登录信息
	 */
	public static HashMap<String, String> getLoginInfo() {
		HashMap<String, String> params = getCommonParams();
		if (SdkContext.getInstance().currentUser != null) {
			params.put("username", SdkContext.getInstance().currentUser.userName);
			params.put("tokenTime", SdkContext.getInstance().currentUser.tokenTime);
			params.put("client", SdkContext.getInstance().currentUser.client);
		}
		return params;
	}

	/**
	 * Null input returns null. Empty pairs are skipped, and a pair without '=' maps to an empty
	 * value. The first '=' splits, so later ones stay in the value, and a repeated key keeps its
	 * last value. For example, a=1&&b gives a=1 and b="".
	 */
	public static HashMap<String, String> parseQuery(String query, boolean decode) {
		if (query == null) {
			return null;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			for (String pair : query.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int index = pair.indexOf('=');
				String key = index < 0 ? pair : pair.substring(0, index);
				String value = index < 0 ? "" : pair.substring(index + 1);
				params.put(decode ? URLDecoder.decode(key, "UTF-8") : key, decode ? URLDecoder.decode(value, "UTF-8") : value);
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return params;
	}

	/**
	 * Null values become empty strings. Pairs come out in the map's iteration order, which for a
	 * HashMap is unordered.
	 */
	public static String buildQuery(Map<String, String> params, boolean encode) {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				if (builder.length() > 0) {
					builder.append('&');
				}
				builder.append(encode ? URLEncoder.encode(entry.getKey(), "UTF-8") : entry.getKey()).append('=')
						.append(encode ? URLEncoder.encode(value, "UTF-8") : value);
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return builder.toString();
	}

	/**
	 * Android 6.0以上需要动态申请权限
	 */
	public static boolean ifNeedCheck() {
		// API level 23 is Android 6.0.
		return Build.VERSION.SDK_INT >= 23;
	}

	/**
	 * 截取当前界面保存到相册，成功返回true
	 */
	public static boolean saveScreenshot(Activity activity, String fileName, int width, int height, int x, int y) {
		try {
			View view = activity.getWindow().getDecorView();
			// A width or height that is not positive takes the decor view's size, at least 1, so
			// createBitmap always gets valid dimensions.
			int w = width > 0 ? width : Math.max(1, view.getWidth());
			int h = height > 0 ? height : Math.max(1, view.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Shifting by -x and -y puts the point (x, y) of the view at the bitmap's origin.
			canvas.translate(-x, -y);
			view.draw(canvas);
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!dir.exists() && !dir.mkdirs()) {
				return false;
			}
			// A file of the same name in Pictures is overwritten.
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return saved;
		} catch (Exception e) {
			WMLog.logError("saveScreenshot " + e.getMessage());
			return false;
		}
	}

	public static void showToast(String msg) {
		showToast(SdkContext.getInstance().mContext, msg);
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showTip(String msg) {
		Toast.makeText(SdkContext.getInstance().mContext, msg, Toast.LENGTH_LONG).show();
	}

	public static void showLoading(Context context) {
		showLoading(context, "加载中···");
	}

	public static void showLoading(Context context, String msg) {
		// Any earlier dialog is dismissed first, so the static field never loses track of one that
		// is still showing.
		hideLoading(context);
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(msg);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	public static void hideLoading(Context context) {
		if (loadingDialog != null) {
			// Only a showing dialog is dismissed, but the field is always cleared.
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
	}

	public static AlertDialog showDialog(Context context, String msg) {
		return showDialog(context, msg, null);
	}

	public static AlertDialog showDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		return showDialog(context, "提示", msg, listener);
	}

	public static AlertDialog showDialog(Context context, String title, String msg, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton("确定", listener).show();
	}

	/**
	 * 带取消按钮的确认框
	 */
	public static AlertDialog showDialog(Context context, String title, String msg, String button, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(button, listener)
				.setNegativeButton("取消", null).show();
	}

	/**
	 * 不可取消的提示框，只能点确定关闭
	 */
	public static AlertDialog showAlertDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		// Unlike showDialog, it has no title and cannot be closed with back or an outside tap.
		return new AlertDialog.Builder(context).setMessage(msg).setCancelable(false).setPositiveButton("确定", listener).show();
	}

	/**
	 * 游戏充值界面打开后，关闭加载框并请用户确认支付结果
	 */
	public static AlertDialog showPayConfirmDialog(Activity activity) {
		// Any loading dialog is cleared first, so the confirm prompt is not left sitting behind
		// it.
		hideLoading(activity);
		return showDialog(activity, "支付确认", "请在充值完成后点击确定", null);
	}
}
