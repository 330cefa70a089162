/*
 * Runs HTTP requests for subclasses: get and post build a query string, form body or JSON body.
 * send stores the callback, runs fetch on a shared background pool and hands the reply back on the
 * main thread. A reply that parses as JSON goes to the subclass's parseResponse; a non-JSON body,
 * or any exception while fetching, goes to listener.onFailure instead. listener is a single field
 * per instance and each send replaces it, so one instance serves one request at a time.
 */
package com.nortavo.platform.request;

import android.os.Handler;
import android.os.Looper;

import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.WMError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求：在后台线程发送GET/POST表单，在主线程解析返回的JSON
 */
public abstract class ApiRequest {
    /**
     * A single cached pool serves all instances; it creates threads on demand and reuses idle
     * ones, so concurrent requests do not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Milliseconds, applied separately to connecting and to each read, so a stalled connect or a
     * stalled read fails after 15 seconds.
     */
    private static final int TIMEOUT = 15 * 1000;

    protected HttpCallback listener;

    protected abstract void parseResponse(JSONObject jsonObject);

    public final void get(String url, Map<String, String> params, HttpCallback callback) {
        String query = encode(params);
        if (query.length() > 0) {
            // Joins with "&" when the URL already has a query, so "pay?a=1" with b=2 becomes
            // "pay?a=1&b=2"; with no params the URL is sent unchanged.
            url += (url.contains("?") ? "&" : "?") + query;
        }
        send(url, null, null, callback);
    }

    public final void post(String url, Map<String, String> params, HttpCallback callback) {
        post(url, params, false, callback);
    }

    /**
     * @param asJson true时以JSON发送参数，否则以表单发送
     */
    public final void post(String url, Map<String, String> params, boolean asJson, HttpCallback callback) {
        if (asJson) {
            send(url, new JSONObject(params).toString(), "application/json; charset=UTF-8", callback);
        } else {
            send(url, encode(params), "application/x-www-form-urlencoded; charset=UTF-8", callback);
        }
    }

    private void send(final String url, final String body, final String contentType, HttpCallback callback) {
        listener = callback;
        // The handler is bound to the main looper, so both the parse and the failure callbacks run
        // on the UI thread whatever thread called send.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String text = fetch(url, body, contentType);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This also runs for HTTP error statuses, because fetch returns
                                // the error body as text; the subclass must tell errors apart from
                                // the JSON itself.
                                parseResponse(new JSONObject(text));
                            } catch (JSONException e) {
                                WMLog.logError("parse " + url + " failed: " + text);
                                if (listener != null) {
                                    listener.onFailure(WMError.getRequestParseError());
                                }
                            }
                        }
                    });
                } catch (final Exception e) {
                    WMLog.logError("request " + url + " failed: " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                // getMessage can be null, in which case the error carries the text
                                // "null".
                                listener.onFailure(WMError.getNetworkError(String.valueOf(e.getMessage())));
                            }
                        }
                    });
                }
            }
        });
    }

    private static String fetch(String url, String body, String contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A null body means GET, the connection's default method; any body, even an empty one,
            // makes the request a POST with the given content type.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream; when the server sent no
            // error body that stream is null, and the status is thrown as an IOException.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new java.io.IOException("HTTP " + status);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keys and values are URL-encoded as UTF-8 and joined in the map's iteration order; a null
     * value becomes "key=", and null or empty params give "".
     */
    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            } catch (java.io.UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }
}
