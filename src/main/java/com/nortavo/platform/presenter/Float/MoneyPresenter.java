/*
 * Supplies the data behind the M-coin top-up screen. This data is a nine-cell grid of amounts and
 * the payment methods the session allows. initAmounts refills the shared amountList in place and
 * then mirrors it into the amounts array, so read both only after it runs. getPayWays turns each
 * recognised channel id in the session's pay-channel string into a display map through addPayWay,
 * which marks only the first map it adds as selected.
 */
package com.nortavo.platform.presenter.Float;

import android.content.Context;

import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.pay.center.PaymentCenter;
import com.nortavo.platform.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充值M币：金额表格和可用的支付方式
 */
public final class MoneyPresenter extends BasePresenter<Object> {
    /**
     * There are eight presets; initAmounts appends one more label to make the nine cells of the
     * grid.
     */
    private static final String[] PRESET_AMOUNTS = {"10", "30", "50", "100", "200", "300", "500", "1000"};

    /**
     * 3x3表格的9格：8个固定金额，最后一格是自定义金额（输入后被替换成输入的数字）
     */
    public String[] amounts;
    public List<String> amountList;

    public void initAmounts() {
        // Clearing first keeps repeated calls idempotent: a second call still yields nine entries,
        // not eighteen.
        amountList.clear();
        for (String amount : PRESET_AMOUNTS) {
            amountList.add(amount);
        }
        amountList.add("其他金额");
        // This builds a separate array, so later changes to amountList show up here only after
        // initAmounts runs again.
        amounts = amountList.toArray(new String[amountList.size()]);
    }

    /**
     * 用户信息pay_channel（如"1,2,3,4,5,8"）里允许、且能直接充值的渠道，按其顺序，第一个选中。
     * 1（M币本身）和5/6/7（充值卡，需要卡号卡密）不用于充值M币。
     */
    public static List<Map<String, Object>> getPayWays(Context context) {
        List<Map<String, Object>> payWays = new ArrayList<Map<String, Object>>();
        // With no session or no channel string, the empty string splits into one empty id that
        // matches no branch, so the result is an empty list.
        String allowed = "";
        if (SdkContext.getInstance().sessionData != null && SdkContext.getInstance().sessionData.getPayChannel() != null) {
            allowed = SdkContext.getInstance().sessionData.getPayChannel();
        }
        // The string's order decides both list order and selection. For example, "1,2,3,4,5,8"
        // yields alipay (selected), weixin, unionpay, sftweixin, and a repeated id yields a
        // repeated entry.
        for (String id : allowed.split(",")) {
            id = id.trim();
            if ("2".equals(id)) {
                addPayWay(context, payWays, PaymentCenter.PayChannel.alipay, "wm_pay_channel_alipay", "支付宝");
            } else if ("3".equals(id)) {
                addPayWay(context, payWays, PaymentCenter.PayChannel.weixin, "wm_pay_channel_wechat", "微信支付");
            } else if ("4".equals(id)) {
                addPayWay(context, payWays, PaymentCenter.PayChannel.unionpay, "wm_pay_channel_union", "银联支付");
            } else if ("8".equals(id)) {
                addPayWay(context, payWays, PaymentCenter.PayChannel.sftweixin, "wm_pay_channel_sftweixin", "微信支付");
            }
        }
        return payWays;
    }

    private static void addPayWay(Context context, List<Map<String, Object>> payWays, PaymentCenter.PayChannel key,
                                  String image, String title) {
        Map<String, Object> payWay = new HashMap<String, Object>();
        payWay.put("key", key);
        payWay.put("image", ResourceUtil.getDrawableId(context, image));
        payWay.put("title", title);
        // This is true only while the list is still empty, so exactly the first channel added
        // starts selected.
        payWay.put("selected", payWays.isEmpty());
        payWays.add(payWay);
    }
}
