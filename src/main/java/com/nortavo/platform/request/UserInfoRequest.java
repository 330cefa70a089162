/*
 * Builds a UserInfo from a successful reply's data.rows object and stores it as the response
 * object. The listener gets the response on both branches. All fields are read inside one try
 * block, so a single missing field drops the whole UserInfo, and the listener gets a success
 * response with no object stored.
 */
package com.nortavo.platform.request;

import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoRequest extends BaseRequest {
    @Override
    protected final void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        if (response.success) {
            WMLog.logError("fucking");
            try {
                JSONObject data = jsonObject.getJSONObject("data");

                WMLog.logError(data.toString());
                // Here rows is one object, not an array as in the list requests.
                JSONObject row = data.getJSONObject("rows");
                WMLog.logError(row.toString());
                UserInfo userInfo = new UserInfo();
                userInfo.setUid(row.getString("uid"));
                userInfo.setFace(row.getString("face"));
                userInfo.setUsername(row.getString("username"));
                userInfo.setMoney(row.getString("money"));
                userInfo.setRedpacketValue(row.getString("redpacketValue"));
                userInfo.setKefuMobile(row.getString("kefuMobile"));
                userInfo.setKefuQq(row.getString("kefuQQ"));
                userInfo.setKefuWechat(row.getString("kefuWechat"));
                userInfo.setTips1(row.getString("tips1"));
                userInfo.setTips2(row.getString("tips2"));
                userInfo.setVipLevel(row.getString("vipLevel"));
                userInfo.setNextVipLevel(row.getString("nextVipLevel"));
                userInfo.setNextProcess(row.getString("nextProcess"));
                String showPay = row.getString("showPay");
                // Only the exact string "1" turns payment display on. "0", "true" or any other
                // value turns it off.
                if ("1".equals(showPay))
                    userInfo.setShowPay(true);
                else
                    userInfo.setShowPay(false);
                // sign is read with getInt, unlike the string fields around it.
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
