package com.nortavo.platform.request;

import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.model.ActivityItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads data.rows as an array of activities and hands the list to the listener in response.object.
 */
public final class ActivityListRequest extends BaseRequest {
    @Override
    protected final void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        // The listener is called whether or not parsing succeeds. If data or rows is missing,
        // response.object is left unset.
        if (response.success) {
            WMLog.logError("fucking");
            try {
                JSONObject data = jsonObject.getJSONObject("data");

                WMLog.logError(data.toString());
                JSONArray array = data.getJSONArray("rows");

                WMLog.logError(array.toString());
                response.object = parseActivities(array);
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

    /**
     * Always returns a non-null list. A bad row is skipped and the other rows are kept; for
     * example, if the third of four rows lacks "width", the list holds three items.
     */
    private static ArrayList<ActivityItem> parseActivities(JSONArray array) {
        ArrayList<ActivityItem> activities = new ArrayList<ActivityItem>();
        if (array != null && array.length() > 0) {
            // The server's "activity" value is appended to this package, so "Foo" becomes
            // "com.nortavo.platform.activity.Foo".
            String prefix = "com.nortavo.platform.activity.";
            
            for (int i = 0; i < array.length(); i++) {
                try {
                    ActivityItem activityItem = new ActivityItem();
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    // The id is read as a string and parsed, so a non-numeric id throws and skips
                    // this row.
                    activityItem.setId(Integer.valueOf(jsonObject.getString("id")));
                    activityItem.setName(jsonObject.getString("title"));
                    activityItem.setIcon(jsonObject.getString("icon"));
                    activityItem.setPath(jsonObject.getString("webUrl"));
                    activityItem.setActivityName(prefix + jsonObject.getString("activity"));
                    activityItem.setWidth(jsonObject.getInt("width"));
                    activityItem.setHeight(jsonObject.getInt("height"));
                    activityItem.setHasNew(jsonObject.getInt("hasNew"));
                    activities.add(activityItem);
                } catch (Exception e) {
                    WMLog.logError("activity row " + i + " skipped: " + e);
                }
            }
        }
        return activities;
    }

}
