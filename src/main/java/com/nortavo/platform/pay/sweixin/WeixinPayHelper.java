/*
 * Starts an H5 pay through PayPlugin using a server-issued token, then turns the result Intent
 * into WMPayListener callbacks. startH5Pay launches the flow, and the outcome arrives later
 * through handlePayResult with the Intent the caller gets back.
 */
package com.nortavo.platform.pay.sweixin;

import android.app.Activity;
import android.content.Intent;

import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.WMError;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeixinPayHelper {
	private static WeixinPayHelper mInstance = null;
	
	public String prepayId = null;
	
	public static WeixinPayHelper getInstance() {
		if (mInstance == null) {
			mInstance = new WeixinPayHelper();
		}
		return mInstance;
	}
	
	public static void startH5Pay(Activity activity, JSONObject params, WMPayListener listener) {
		String prepay_url = new String();
		try {
			RequestMsg msg = new RequestMsg();
			// A missing or non-string token_id throws JSONException. The launch is then skipped,
			// and a parse error goes to the listener when one is given.
			msg.setTokenId(params.getString("token_id"));
			msg.setTradeType(MainApplication.PAY_WX_WAP);
			PayPlugin.unifiedH5Pay(activity, msg);
		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null)
				listener.onPayFailed(WMError.getRequestParseError());
		}
		
		WMLog.logDebug("prepay_url=" + prepay_url);
    }
	
	public static void handlePayResult(Intent data, WMPayListener payListener) {
        if (data != null) {
            //H5支付结果返回
            String respCode = data.getExtras().getString("resultCode");
            // The comparison ignores case, so "SUCCESS" also completes the pay. A missing code or
            // any other value reports -30002. A null Intent produces no callback at all, and a
            // non-null one needs a non-null payListener.
            if (!CommonUtils.isEmpty(respCode) && respCode.equalsIgnoreCase("success")) {
                payListener.onPayCompleted();
            } else {
                payListener.onPayFailed(new WMError(-30002, "未支付"));
            }
        }
    }
}
