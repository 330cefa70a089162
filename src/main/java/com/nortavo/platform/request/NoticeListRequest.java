/*
 * Parses a notice list. After the base parse, a successful reply has data.list turned into
 * NoticeItem objects, stored as the response object. The listener receives the response whether or
 * not errno was 0. If data or list is missing, the JSONException is caught and the listener still
 * gets a success response with no list stored.
 */
package com.nortavo.platform.request;

import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.model.NoticeItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeListRequest extends BaseRequest {
    @Override
    protected final void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        if (response.success) {
            WMLog.logError("fucking");
            try {
                JSONObject data = jsonObject.getJSONObject("data");

                WMLog.logError(data.toString());
                // Notices sit under data.list, while the article and activity requests read
                // data.rows.
                JSONArray array = data.getJSONArray("list");

                WMLog.logError(array.toString());
                response.object = parseNotices(array);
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
     * Always returns a non-null list. A row with a missing field or a non-numeric id or has_read
     * is skipped; the other rows are kept.
     */
    private static ArrayList<NoticeItem> parseNotices(JSONArray array) {
        ArrayList<NoticeItem> notices = new ArrayList<NoticeItem>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    NoticeItem noticeItem = new NoticeItem();
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    // A non-numeric id makes Integer.valueOf throw, so the row is skipped.
                    noticeItem.setId(Integer.valueOf(jsonObject.getString("id")));
                    noticeItem.setTitle(jsonObject.getString("title"));
                    noticeItem.setContent(jsonObject.getString("content"));
                    // has_read is read as a string and parsed to an int, so a value like "1" works
                    // and "yes" skips the row.
                    noticeItem.setHasRead(Integer.valueOf(jsonObject.getString("has_read")));
                    // add_time is kept as the server's string and is not parsed as a date.
                    noticeItem.setAddTime(jsonObject.getString("add_time"));

                    WMLog.logError(noticeItem.toString());

                    notices.add(noticeItem);
                } catch (Exception e) {
                    WMLog.logError("notice row " + i + " skipped: " + e);
                }
            }
        }
        return notices;
    }
}
