/*
 * Runs PayTask.pay on a new thread, then posts the raw result to the main thread. There its
 * resultStatus is parsed and mapped to one listener callback.
 */
package com.nortavo.platform.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.WMError;

/**
 * 支付宝支付：在子线程调起支付，在主线程回调结果
 */
public final class AlipayHelper {

	public static void startPay(final Activity activity, final String order, final WMPayListener listener) {
		// The handler is bound to the main looper, so listener callbacks run on the UI thread
		// whichever thread calls startPay.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = new PayTask(activity).pay(order, true);
				WMLog.logDebug("alipay result=" + result);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A missing or unparsable status leaves status null, which falls through
						// to the generic -30002 failure.
						String status = getResultStatus(result);
						if (listener == null) {
							return;
						}
						if ("9000".equals(status)) {
							listener.onPayCompleted();
						} else if ("8000".equals(status)) {
							listener.onPayFailed(new WMError(-30003, "支付确认中"));
						} else if ("6001".equals(status)) {
							listener.onPayFailed(WMError.getPayCancelError());
						} else {
							listener.onPayFailed(new WMError(-30002, "支付失败"));
						}
					}
				});
			}
		}).start();
	}

	/** 从 resultStatus={9000};memo={...};result={...} 中取出 resultStatus */
	static String getResultStatus(String result) {
		if (result == null) {
			return null;
		}
		for (String part : result.split(";")) {
			// For "resultStatus={9000};memo={};result={}" the first part matches and its braces
			// are stripped, returning "9000". A result with no such part returns null.
			if (part.startsWith("resultStatus=")) {
				return part.substring("resultStatus=".length()).replace("{", "").replace("}", "");
			}
		}
		return null;
	}
}
