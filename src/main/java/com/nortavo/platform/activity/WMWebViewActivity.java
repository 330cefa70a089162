/*
 * Displays a web page passed as the "url" extra in a WebView. It rejects anything other than an
 * http, https or asset URL by finishing at once. The title bar shows the optional "title" extra,
 * falling back to the page's own title. Both the on-screen back button and the hardware back key
 * step back through web history before the screen closes.
 */
package com.nortavo.platform.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.WMLog;

public class WMWebViewActivity extends Activity {

    TextView titleView;

    protected WebView webView;

    private Button backButton;

    private String url;

    String pageTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "wm_activity_webview"));
        Intent i = getIntent();
        url = i.getStringExtra("url");

        // Null, empty, or any scheme other than http, https or an android_asset file URL finishes
        // the activity. A javascript: URL, for example, is rejected.
        if (url == null || url.length() <= 0
                || !(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) || URLUtil.isAssetUrl(url))) {
            WMLog.logError("url为空或者无效");
            finish();
            // Returning here keeps the view setup below from running on a finishing activity.
            return;
        }

        try {
            // getStringExtra gives null when no title extra was passed, which leaves the page
            // title in control.
            pageTitle = i.getStringExtra("title");
        } catch (Exception e) {
        }

        titleView = (TextView) findViewById(ResourceUtil.getId(this, "title"));

        backButton = (Button) findViewById(ResourceUtil.getId(this, "htp_back"));
        backButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                goBackOrFinish();
            }
        });

        webView = (WebView) findViewById(ResourceUtil.getId(this, "htp_webview"));
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewClient wvc = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every link followed inside the page loads in this same WebView instead of being
                // handed to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {

            }
        };
        webView.setWebViewClient(wvc);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final void onProgressChanged(WebView web, int progress) {
                super.onProgressChanged(web, progress);
            }

            @Override
            public final void onReceivedTitle(WebView view, String webTitle) {
                // An explicit title extra always wins over the document's title.
                webTitle = pageTitle != null ? pageTitle : webTitle;
                WMLog.logError("title:" + webTitle);
                titleView.setText(webTitle);
            }
        });
        webView.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back first walks the web history, one page per press (on key down); returning
                // false lets the activity handle back once there is no history.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    // 网页可后退时后退，否则关闭页面
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

}
