/*
 * Error value made of an integer code and a message. Static factories build the SDK's fixed
 * errors, each pairing a negative code with a preset message.
 */
package com.nortavo.platform.model;

/**
 * 错误信息
 */
public class WMError {
	public int code;
	public String message;

	public WMError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public static WMError getCustomError(String message) {
		return new WMError(-10000, message);
	}

	public static WMError getNotLoginError() {
		return new WMError(-10001, "用户未登录");
	}

	public static WMError getPayCancelError() {
		return new WMError(-30001, "取消支付");
	}

	public static WMError getRequestParseError() {
		return new WMError(-20001, "数据解析错误");
	}

	public static WMError getNetworkError(String message) {
		// The given message is appended after the fixed prefix, so a null argument becomes the
		// text "null".
		return new WMError(-20000, "网络错误:" + message);
	}

	@Override
	public String toString() {
		return code + ":" + message;
	}
}
