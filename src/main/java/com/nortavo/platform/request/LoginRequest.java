/*
 * Builds a WMUser from a login reply. After the base parse, a successful reply whose data is
 * non-null and not "[]" has uid, username, tokenTime, client and token copied into a new user,
 * stored as the response object. The listener is called on both branches. A missing user field is
 * caught, so the listener still gets a success response with no user stored.
 */
package com.nortavo.platform.request;

import com.nortavo.platform.model.WMUser;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends BaseRequest {
    @Override
    protected final void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        if (response.success) {
            try {
                if (!jsonObject.isNull("data")) {
                    String value = jsonObject.getString("data");
                    if (!"[]".equals(value)) {
                        JSONObject data = jsonObject.getJSONObject("data");

                        WMUser user = new WMUser();
                        user.userId = data.getString("uid");
                        user.userName = data.getString("username");
                        user.tokenTime = data.getString("tokenTime");
                        user.client = data.getString("client");
                        user.token = data.getString("token");
                        response.object = user;
                    }
                }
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
