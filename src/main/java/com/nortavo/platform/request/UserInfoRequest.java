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
                JSONObject obj = jsonObject.getJSONObject("data");

                WMLog.logError(obj.toString());
                // Every key read below is required. If any is missing, the JSONException skips
                // setting response.object, but the listener is still called.
                JSONObject userInfo = obj.getJSONObject("rows");
                WMLog.logError(userInfo.toString());
                UserInfo userInfo1 = new UserInfo();
                userInfo1.setUid(String.valueOf(userInfo.getString("uid")));
                userInfo1.setFace(String.valueOf(userInfo.getString("face")));
                userInfo1.setUsername(String.valueOf(userInfo.getString("username")));
                userInfo1.setMoney(String.valueOf(userInfo.getString("money")));
                userInfo1.setRedpacketValue(String.valueOf(userInfo.getString("redpacketValue")));
                userInfo1.setKefuMobile(String.valueOf(userInfo.getString("kefuMobile")));
                userInfo1.setKefuQq(String.valueOf(userInfo.getString("kefuQQ")));
                userInfo1.setKefuWechat(String.valueOf(userInfo.getString("kefuWechat")));
                userInfo1.setTips1(String.valueOf(userInfo.getString("tips1")));
                userInfo1.setTips2(String.valueOf(userInfo.getString("tips2")));
                userInfo1.setVipLevel(String.valueOf(userInfo.getString("vipLevel")));
                userInfo1.setNextVipLevel(String.valueOf(userInfo.getString("nextVipLevel")));
                userInfo1.setNextProcess(String.valueOf(userInfo.getString("nextProcess")));
                String showPay = String.valueOf(userInfo.getString("showPay"));
                // Only the exact string "1" enables payment display; any other value disables it.
                if ("1".equals(showPay))
                    userInfo1.setShowPay(true);
                else
                    userInfo1.setShowPay(false);
                // sign must convert to an int, or the whole UserInfo is dropped.
                userInfo1.setSign(userInfo.getInt("sign"));
                userInfo1.setPayChannel(userInfo.getString("pay_channel"));
                response.object = userInfo1;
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
