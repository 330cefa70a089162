/*
 * Reads the envelope shared by all replies into one HttpEntity that subclasses extend. errno
 * becomes errorCode and success, where 0 means success. errmsg, or else error, becomes message. A
 * JSONException reports a parse error and clears the listener.
 */
package com.nortavo.platform.request;

import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest extends ApiRequest {
    /**
     * Each request object has one entity, and subclasses add their parsed object to it.
     */
    protected HttpEntity response = new HttpEntity();

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        try {
            int errno = jsonObject.getInt("errno");
            response.errorCode = "" + errno;
            if (jsonObject.has("errmsg")) {
            	response.message = jsonObject.getString("errmsg");
			} else {
				response.message = jsonObject.getString("error");
			}
            response.success = (errno == 0);
            response.json = jsonObject;
            // A null data or the literal "[]" leaves data unset. Any other value must be an
            // object, or the parse-error path runs.
            if (!jsonObject.isNull("data")) {
                String value = jsonObject.getString("data");
                if (!"[]".equals(value)) {
                    response.data = jsonObject.getJSONObject("data");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // Subclasses still run their own handling after this returns; the listener is dropped
            // once onFailure has been sent, so they report nothing more.
            if (listener != null) {
                listener.onFailure(WMError.getRequestParseError());
                listener = null;
            }
        }
    }

}
