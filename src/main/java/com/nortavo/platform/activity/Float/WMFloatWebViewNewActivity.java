/*
 * Shows a web page inside the floating window, with an optional help page reached through a
 * question-mark icon in the title. onCreate reads the title, url, ext_url and blank extras. It
 * merges login info, the URL's query and the app key into one parameter map, rebuilds the URL from
 * it and hands it to WebViewHelper. The help icon opens another instance of this same activity.
 * The questionOpening flag is set on click and cleared in onResume, which keeps repeated taps from
 * stacking several copies.
 */
package com.nortavo.platform.activity.Float;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.common.WebViewHelper;
import com.nortavo.platform.presenter.Float.WebViewPresenter;
import com.nortavo.platform.presenter.BasePresenter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class WMFloatWebViewNewActivity extends WMFloatBaseActivity {
    private String url;
    private String extUrl;
    private String title;
    protected WebView webView;
    Boolean openExternal = true;
    /**
     * True from a help-icon click until this activity resumes again, so taps in between open
     * nothing.
     */
    private Boolean questionOpening =  false;

    @Override
    protected final BasePresenter createPresenter() {
        return new WebViewPresenter();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(resId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从说明页返回后可再次打开
        questionOpening = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutName = "wm_activity_float_webview_new";
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.title = intent.getStringExtra("title");
        setTitle(this.title);

        this.url = intent.getStringExtra("url");
        this.extUrl = intent.getStringExtra("ext_url");
        this.openExternal = intent.getBooleanExtra("blank", true);

        ImageView questionImageView = (ImageView)findViewById(ResourceUtil.getId(this, "wm_title_question"));
        if (extUrl != null && !"".equals(extUrl)) {
            // show question mark and show external web page
            questionImageView.setVisibility(View.VISIBLE);
            questionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!questionOpening) {
                        questionOpening = true;
                        // The child gets this page's title and an empty ext_url, so it shows no
                        // help icon of its own. It gets no blank extra, so its links open
                        // externally by default.
                        Intent intent = new Intent(WMFloatWebViewNewActivity.this, WMFloatWebViewNewActivity.class);
                        intent.putExtra("url", extUrl);
                        intent.putExtra("ext_url", "");
                        intent.putExtra("title", title);
                        startActivity(intent);
                    }
                }
            });
        }

        // Merge order sets precedence: login info first, then the URL's query parameters, then
        // appkey from SdkContext, which overrides any earlier value under that key.
        HashMap<String, String> params = CommonUtils.getLoginInfo();

        try {
            URL urlObj = new URL(url);
            HashMap<String, String> item = CommonUtils.parseQuery(urlObj.getQuery(), true);
            if (item != null) {
                params.putAll(item);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        params.put("appkey", SdkContext.getInstance().appId);

        WMLog.logError("URL start:" + this.url);

        // The part before the first "?" is kept and the merged map becomes the whole query. An
        // empty URL is not rebuilt.
        if (this.url.length() > 0) {
            String[] urlArr = this.url.split("[?]");
            this.url = urlArr[0] + "?" + CommonUtils.buildQuery(params, true);
        }

        WMLog.logError("URL finish:" + this.url);
        webView = (WebView) findViewById(ResourceUtil.getId(this, "wm_float_webview"));
        ProgressBar progressBar = (ProgressBar) findViewById(ResourceUtil.getId(this, "wm_float_webview_progressbar"));
        WebViewHelper.initWebView(webView, progressBar, url, new WebViewClient() {
            // Both branches return true, so every navigation is handled here: externally through
            // ACTION_VIEW when openExternal is set, otherwise in the same WebView.
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (WMFloatWebViewNewActivity.this.openExternal) {
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    WMFloatWebViewNewActivity.this.startActivity(i);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });
    }

    @Override
    protected final void closeActivity() {
        // Back walks the web history and closes through the base class only once no history is
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.closeActivity();
    }
}
