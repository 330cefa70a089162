/*
 * Parses an article list. After the base parse, a successful reply has data.rows turned into
 * ArticleItem objects, stored as the response object. The listener is called on both branches. If
 * data or rows is missing, the JSONException is caught and the listener still gets a success
 * response with no list stored.
 */
package com.nortavo.platform.request;

import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.model.ArticleItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ArticleListRequest extends BaseRequest {
    @Override
    protected final void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        if (response.success) {
            WMLog.logError("fucking");
            try {
                JSONObject data = jsonObject.getJSONObject("data");

                WMLog.logError(data.toString());
                JSONArray array = data.getJSONArray("rows");

                WMLog.logError(array.toString());
                response.object = parseArticles(array);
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
     * Always returns a non-null list. A row missing id, title, content or descr is skipped and
     * the other rows are kept.
     */
    private static ArrayList<ArticleItem> parseArticles(JSONArray array) {
        ArrayList<ArticleItem> articles = new ArrayList<ArticleItem>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    ArticleItem articleItem = new ArticleItem();
                    // A row that is not an object fails this cast with ClassCastException.
                    // Catching Exception rather than JSONException is what lets that row be
                    // skipped as well.
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    // The id is read as a string and parsed, so a non-numeric id skips this row.
                    articleItem.setId(Integer.valueOf(jsonObject.getString("id")));
                    articleItem.setTitle(jsonObject.getString("title"));
                    articleItem.setContent(jsonObject.getString("content"));
                    articleItem.setDescr(jsonObject.getString("descr"));

                    WMLog.logError(articleItem.toString());

                    articles.add(articleItem);
                } catch (Exception e) {
                    WMLog.logError("article row " + i + " skipped: " + e);
                }
            }
        }
        return articles;
    }
}
