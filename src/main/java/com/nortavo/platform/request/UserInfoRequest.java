package com.nortavo.platform.request;

import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one UserInfo from data.rows, which here is a single object rather than an array.
 */
public final class UserInfoRequest extends BaseRequest {
    @Override
    protected final void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        if (response.success) {
            WMLog.logError("fucking");
            try {
                JSONObject data = jsonObject.getJSONObject("data");

                WMLog.logError(data.toString());
                // Every key read below is required. If any is missing, the JSONException skips
                // setting response.object, but the listener is still called.
                JSONObject row = data.getJSONObject("rows");
                WMLog.logError(row.toString());
                UserInfo userInfo = new UserInfo();
                userInfo.setUid(String.valueOf(row.getString("uid")));
                userInfo.setFace(String.valueOf(row.getString("face")));
                userInfo.setUsername(String.valueOf(row.getString("username")));
                userInfo.setMoney(String.valueOf(row.getString("money")));
                userInfo.setRedpacketValue(String.valueOf(row.getString("redpacketValue")));
                userInfo.setKefuMobile(String.valueOf(row.getString("kefuMobile")));
                userInfo.setKefuQq(String.valueOf(row.getString("kefuQQ")));
                userInfo.setKefuWechat(String.valueOf(row.getString("kefuWechat")));
                userInfo.setTips1(String.valueOf(row.getString("tips1")));
                userInfo.setTips2(String.valueOf(row.getString("tips2")));
                userInfo.setVipLevel(String.valueOf(row.getString("vipLevel")));
                userInfo.setNextVipLevel(String.valueOf(row.getString("nextVipLevel")));
                userInfo.setNextProcess(String.valueOf(row.getString("nextProcess")));
                String showPay = String.valueOf(row.getString("showPay"));
                // Only the exact string "1" enables payment display; any other value disables it.
                if ("1".equals(showPay))
                    userInfo.setShowPay(true);
                else
                    userInfo.setShowPay(false);
                // sign must convert to an int, or the whole UserInfo is dropped.
                userInfo.setSign(row.getInt("sign"));
                userInfo.setPayChannel(row.getString("pay_channel"));
                response.object = userInfo;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (listener != null) {
                listener.onResponse(response);
            }
        } else {
            if (listener != null) {
                listener.onResponse(response);
            }
        }
    }
}
