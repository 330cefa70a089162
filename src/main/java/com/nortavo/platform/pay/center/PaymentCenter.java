/*
 * Routes a payment through one of several channels. It builds a signed order request, posts it to
 * the pay-order URL, then hands the returned params to the matching channel helper or external
 * activity. One shared instance holds the chosen channel, any prepaid card details and a busy
 * flag. pay sets the channel that onActivityResult later branches on, so the host activity must
 * forward its results here after calling pay. startCardPay stores the card data before calling
 * pay, and the paying flag drops any pay call made while an order request is in flight.
 */
package com.nortavo.platform.pay.center;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.shengpay.express.smc.ExpressSmcClientActivity;
import com.shengpay.express.smc.enums.Stage;
import com.shengpay.express.smc.enums.TransStatus;
import com.shengpay.express.smc.vo.OrderInfo;
import com.nortavo.platform.activity.WMSFTWeixinActivity;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.Statistics;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMPayInfo;
import com.nortavo.platform.pay.alipay.AlipayHelper;
import com.nortavo.platform.pay.sft.SftSingleton;
import com.nortavo.platform.pay.sft.SftPayHelper;
import com.nortavo.platform.pay.sweixin.WeixinPayHelper;
import com.nortavo.platform.request.PassThroughRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentCenter { // 支付中心
    /**
     * Last channel accepted by pay. onActivityResult branches on it, so a second pay call before a
     * result arrives changes how that result is read.
     */
    private PayChannel channel = PayChannel.none;
    /**
     * Filled only by startCardPay and sent only for sftcard. cardValue replaces the order amount
     * for that channel and stays "0" until a card pay sets it.
     */
    private String cardNo = null, cardPwd = null, cardValue = "0";
    /**
     * Set just before the order request and cleared in both callbacks. While it is true, pay
     * returns at once without calling the listener.
     */
    private boolean paying = false;
    private static PaymentCenter instance = null;
    /**
     * Creates the shared instance on the first call and returns that same object afterwards, so
     * channel, card and busy state are shared by all callers.
     */
    public static PaymentCenter getInstance() {
        if (null == instance)
            instance = new PaymentCenter();

        return instance;
    }

    /**
     * Game-side entry that passes isForGame 1, so the request uses the appId as pub_key and
     * reports a channel click statistic.
     */
    public final void pay(Activity activity, PayChannel payChannel, WMPayInfo payInfo, WMPayListener listener, boolean isUseHongbao) {
        pay(activity, payChannel, payInfo, listener, 1, isUseHongbao);
    }

    /**
     * isForGame selects the key path: only 1 uses appId and reports statistics, and any other
     * value uses SdkConfig.payMbKey and reports nothing.
     */
    public final void pay(Activity activity, PayChannel payChannel, WMPayInfo payInfo, final WMPayListener listener,
                          int isForGame, boolean isUseHongbao) {
        if (paying) // 正在支付
            return;

        channel = payChannel;
        // A none channel is logged and dropped with no listener call, and the channel field keeps
        // the value none.
        if (channel == PayChannel.none) {
            WMLog.logError("支付中心-支付渠道为空");
            return;
        }

        // Numeric type sent to the server. The codes are fixed per channel here and do not come
        // from enum order; for example, sftweixin sends 8 although it is the seventh constant.
        int intPayChannel = 0;
        if (channel == PayChannel.wumingb) {
            intPayChannel = 1;
        } else if (channel == PayChannel.alipay) {
            intPayChannel = 2;
        } else if (channel == PayChannel.weixin) {
            intPayChannel = 3;
        } else if (channel == PayChannel.unionpay) {
            intPayChannel = 4;
            // If READ_PHONE_STATE is missing on API 23 or later, the permission is requested with
            // code 999 and pay returns without setting paying or notifying the listener, so the
            // caller has to call pay again once the permission is granted.
            try {
                // 6.0权限检测
                if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.READ_PHONE_STATE)) {
                        CommonUtils.showToast("禁止电话权限将无法使用网银支付");
                    }
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 999);
                    return;
                }
            } catch (Exception e) {
                // A failure inside the check is only logged, and the union pay flow continues as
                // if the permission were held.
                WMLog.logError(e.getMessage());
            }
        } else if (channel == PayChannel.sftcard) {
            intPayChannel = 5;
        } else if (channel == PayChannel.sftweixin) {
            intPayChannel = 8;
        }

        final String url = SdkConfig.payOrderUrl;
        String pub_key;

        /**
         * 生成pub_key：游戏内传isForGame=1时上报游戏支付统计，pub_key用appId，否则pub_key用SdkConfig.payMbKey
         */
        if (1 == isForGame) {
            //游戏内支付
            pub_key = SdkContext.getInstance().appId;
            // Reports for example channel_click_2 for alipay. Card pays started by startCardPay
            // also land here, because that path uses isForGame 1.
            new Statistics("WMSDKPay").reportStat("channel_click_" + intPayChannel);
        } else {
            pub_key = SdkConfig.payMbKey;
        }

        String card_val = payInfo.getAmount();
        // For card pay, the face value stored by startCardPay is both the signed amount and the
        // card_val field.
        if (channel == PayChannel.sftcard) {
            card_val = cardValue;
        }
        final String amount = card_val;
        final String uid = SdkContext.getInstance().currentUser.getUserId();
        final String timeStr = "" + System.currentTimeMillis();
        // The token is the MD5 of time, amount, uid, server id, pub_key and device id joined with
        // no separator. With time 1000, amount 6, uid u1 and server s1, the hashed text starts
        // "10006u1s1" followed by pub_key and the device id, so changing any one field changes the
        // token.
        final String originSign = timeStr + amount + uid + payInfo.getServerId() + pub_key + CommonUtils.getDeviceId();
        final String sign = CommonUtils.getMD5(originSign);
        final Map<String, String> map = new HashMap<String, String>();
        map.put("pub_key", pub_key);
        map.put("psid", payInfo.getServerId());
        map.put("uid", uid);
        map.put("mid", CommonUtils.getDeviceId());
        map.put("udid", CommonUtils.getUdid());
        map.put("amount", amount);
        map.put("use_redpacket", isUseHongbao ? "1" : "0");
        map.put("chid", SdkContext.getInstance().gameId);
        map.put("time", timeStr);
        map.put("token", sign);
        map.put("extra", payInfo.getExtendInfo());
        map.put("orderno_app", payInfo.getOrderId());
        map.put("type", "" + intPayChannel);
        map.put("device_info", "AND_SDK");
        map.put("mch_app_name", SdkContext.getInstance().channel);
        map.put("mch_app_id", SdkContext.getInstance().packageName);

        // Card number and key are added to the request only for sftcard.
        if (channel == PayChannel.sftcard) {
            map.put("card_val", cardValue);
            map.put("card_num", cardNo);
            map.put("card_key", cardPwd);
        }

        // 卡密不写入日志
        Map<String, String> logMap = new HashMap<String, String>(map);
        // Masking is done on a copy, so the posted map still carries the real card key.
        if (logMap.containsKey("card_key")) {
            logMap.put("card_key", "***");
        }
        WMLog.logDebug("pay map=" + logMap.toString());
        // Set only after every field is built, so an exception thrown above leaves pay callable
        // again.
        paying = true;
        CommonUtils.showLoading(activity, "订单请求中···");
        new PassThroughRequest().post(url, map, false, new HttpCallback() { // 穿透拉订单
                    @Override
                    public void onFailure(WMError error) {
                        paying = false;
                        CommonUtils.hideLoading(activity);
                        if (listener != null)
                            listener.onPayFailed(WMError.getCustomError(error.message));
                    }

                    @Override
                    public void onResponse(HttpEntity entity) {
                        // Cleared before handing off to a channel, so the flag covers only the
                        // order request and not the payment screen that follows.
                        paying = false;
                        CommonUtils.hideLoading(activity);
                        if (entity.success) { // 成功
                            Object data = null;
                            try {
                                data = entity.data.get("params");
                            } catch (Exception e) { // params missing, or data itself ("[]" leaves it null)
                                e.printStackTrace();
                            }

                            // Only sftcard proceeds without params. Every other channel, wumingb
                            // included, reports a parse error when params is absent.
                            if (channel == PayChannel.sftcard || data != null) {
                                WMLog.logDebug("params=" + data);
                                // params is cast by channel: a string for alipay and a JSON object
                                // for weixin, unionpay and sftweixin.
                                if (channel == PayChannel.alipay) { // 支付宝支付
                                    AlipayHelper.startPay(activity, (String) data, listener);
                                } else if (channel == PayChannel.weixin) { // 微信支付
                                    WeixinPayHelper.getInstance().startH5Pay(activity, (JSONObject) data, listener);
                                } else if (channel == PayChannel.unionpay) { // 银联支付
                                    SftPayHelper.getInstance();
                                    JSONObject object = (JSONObject) data;
                                    // Every key read below must be present. A missing one throws
                                    // JSONException, which reports a parse error and skips the
                                    // launch. exts is always set empty.
                                    OrderInfo info = new OrderInfo();
                                    try {
                                        info.setMerchantNo(object.getString("merchantNo"));
                                        info.setCharset(object.getString("charset"));
                                        info.setMerchantOrderNo(object.getString("merchantOrderNo"));
                                        info.setProductName(object.getString("productName"));
                                        info.setProductDesc(object.getString("productDesc"));
                                        info.setCurrency(object.getString("currency"));
                                        info.setAmount(object.getString("amount"));
                                        info.setRequestTime(object.getString("requestTime"));
                                        info.setOutMemberId(object.getString("outMemberId"));
                                        info.setOutMemberRegistTime(object.getString("outMemberRegistTime"));
                                        info.setOutMemberRegistIP(object.getString("outMemberRegistIP"));
                                        info.setOutMemberVerifyStatus(object.getString("outMemberVerifyStatus"));
                                        info.setOutMemberName(object.getString("outMemberName"));
                                        info.setOutMemberMobile(object.getString("outMemberMobile"));
                                        info.setNotifyUrl(object.getString("notifyUrl"));
                                        info.setUserIP(object.getString("userIP"));
                                        info.setExts("");
                                        info.setSignType(object.getString("signType"));
                                        WMLog.logError("orderStr=" + info.getSignOriginal());
                                        info.setSignMsg(object.getString("signMsg"));
                                        WMLog.logError("sign=" + info.getSignMsg());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (listener != null)
                                            listener.onPayFailed(WMError.getRequestParseError());
                                        return;
                                    }
                                    // The order JSON is launched with request code 1001, which
                                    // onActivityResult matches in order to read the outcome.
                                    Intent intent = new Intent();
                                    intent.putExtra("orderInfo", info.getOrderJson().toString());
                                    intent.putExtra("stage", Stage.PROD.toString());
                                    intent.putExtra("isDebug", true);
                                    intent.setClass(activity, ExpressSmcClientActivity.class);
                                    activity.startActivityForResult(intent, 1001);
                                } else if (channel == PayChannel.sftcard) { // 卡支付
                                    // Card and wumingb pays report completion as soon as the order
                                    // request succeeds, with no later step. onActivityResult does
                                    // nothing for sftcard.
                                    if (listener != null)
                                        listener.onPayCompleted();

                                } else if (channel == PayChannel.wumingb) {
                                    if (listener != null)
                                        listener.onPayCompleted();
                                } else if (channel == PayChannel.sftweixin) { // 盛付通微信支付
                                    SftSingleton.getInstance();
                                    JSONObject object = (JSONObject) data;
                                    try {
                                        // render_html is passed to WMSFTWeixinActivity as the
                                        // context extra, started with request code 0, and its
                                        // resultCode extra is read back in onActivityResult.
                                        String renderHtml = object.getString("render_html");
                                        WMLog.logDebug("prepay_url=" + renderHtml);
                                        Intent intent = new Intent(activity, WMSFTWeixinActivity.class);
                                        intent.putExtra("context", renderHtml);
                                        activity.startActivityForResult(intent, 0);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (listener != null)
                                            listener.onPayFailed(WMError.getRequestParseError());
                                    }
                                }
                            } else {
                                WMLog.logError("params is null");
                                if (listener != null)
                                    listener.onPayFailed(WMError.getRequestParseError());
                            }

                        } else { // 失败
                            // A server refusal surfaces the server's message through a custom
                            // error.
                            if (listener != null)
                                listener.onPayFailed(WMError.getCustomError(entity.message));
                        }
                    }
                });
    }

    // 卡支付
    public final void startCardPay(Activity activity, String cardNumber, String cardkey, String value,
                                   WMPayInfo payInfo, WMPayListener listener) {
        // These card fields persist on the shared instance after the call. A card pay always takes
        // the game path with red packet use off.
        cardNo = cardNumber;
        cardPwd = cardkey;
        cardValue = value;
        pay(activity, PayChannel.sftcard, payInfo, listener, false);
    }

    /**
     * Dispatches on the channel from the last pay call, not on requestCode, so results must be
     * forwarded after pay for the right branch to run. Nothing is done here for alipay or sftcard.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data, WMPayListener payListener) { // 结果回调
        if (channel == PayChannel.alipay) {
            // 在回调中统一处理
        } else if (channel == PayChannel.unionpay) {
            SftPayHelper.getInstance();
            // Only request code 1001 with result code 1002 is read; any other pair is ignored with
            // no listener call. A status that is neither success nor failed maps to -30000.
            if (requestCode == 1001 && resultCode == 1002) {
                String returnValue = data.getStringExtra("returnValue");
                WMLog.logDebug("ExpressSmcClientActivity, returnValue=" + returnValue);
                if (TransStatus.isSuccess(returnValue)) {
                    payListener.onPayCompleted();
                } else if (TransStatus.isFailed(returnValue)) {
                    payListener.onPayFailed(new WMError(-30002, "支付失败"));
                } else {
                    payListener.onPayFailed(new WMError(-30000, "未完成支付"));
                }
            }
        } else if (channel == PayChannel.sftcard) {
        } else if (channel == PayChannel.weixin) {
            WeixinPayHelper.getInstance().handlePayResult(data, payListener);
        } else if (channel == PayChannel.sftweixin) {
            SftSingleton.getInstance();
            if (data != null) {
                // A resultCode of success, in any letter case, completes the pay. A resultCode of
                // paying fails with -30003 while the payment is still being confirmed. Anything
                // else, empty included, fails with -30000, and a null intent calls nothing.
                String result = data.getExtras().getString("resultCode");
                if (!CommonUtils.isEmpty(result) && result.equalsIgnoreCase("success")) {
                    payListener.onPayCompleted();
                } else if (!CommonUtils.isEmpty(result) && result.equalsIgnoreCase("paying")) {
                    payListener.onPayFailed(new WMError(-30003, "支付确认中"));
                } else {
                    payListener.onPayFailed(new WMError(-30000, "未支付"));
                }
            }
        }
    }

    /**
     * 支付渠道
     */
    public enum PayChannel {
        /**
         * These constants only drive branching, because the server type codes are assigned in pay.
         * A new constant without a branch there is sent as type 0, and no response handler runs
         * for it.
         */
        none, alipay, weixin, unionpay, sftcard, wumingb, sftweixin;
    }
}
