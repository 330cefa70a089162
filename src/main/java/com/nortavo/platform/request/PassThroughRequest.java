/*
 * Passes the base-parsed response straight to the listener, success or not, without reading data
 * further.
 */
package com.nortavo.platform.request;

import org.json.JSONObject;

public final class PassThroughRequest extends BaseRequest {
    @Override
    protected final void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
