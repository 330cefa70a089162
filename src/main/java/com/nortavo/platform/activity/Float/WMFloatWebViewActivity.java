/*
 * Shows a web page inside the floating window, with the target URL, title and link behaviour
 * passed as Intent extras. onCreate merges the login info from CommonUtils with the URL's own
 * query parameters, rebuilds the URL from that map and hands it, with the progress bar, to
 * WebViewHelper. Links followed inside the page go either to an external viewer or into the same
 * WebView, and the back action walks the web history before closing.
 */
package com.nortavo.platform.activity.Float;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.common.WebViewHelper;
import com.nortavo.platform.presenter.Float.WebViewPresenter;
import com.nortavo.platform.presenter.BasePresenter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class WMFloatWebViewActivity extends WMFloatBaseActivity
{
    private String url;
    private String title;
    protected WebView webView;
    /**
     * Set from the "blank" extra, which defaults to true, and decides where followed links open.
     */
    Boolean openExternal = true;

    @Override
    protected final BasePresenter createPresenter()
    {
        return new WebViewPresenter();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    public void setTitle(int resId)
    {
        super.setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        layoutName = "wm_activity_float_webview";
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.title = intent.getStringExtra("title");
        setTitle(this.title);

        this.url = intent.getStringExtra("url");
        this.openExternal = intent.getBooleanExtra("blank", true);

        // Query parameters already on the URL are put after the login info, so a key present in
        // both keeps the URL's value. A malformed URL is only logged, leaving just the login info.
        HashMap<String, String> params = CommonUtils.getLoginInfo();
        try
        {
            URL urlObj = new URL(url);
            HashMap<String,String> item = CommonUtils.parseQuery(urlObj.getQuery(), true);
            if (item != null) {
                params.putAll(item);
            }

        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        WMLog.logError("URL start:" + this.url);

        // Everything from the first "?" onward is dropped and replaced by the merged query, so
        // path?x=1 becomes path? followed by x=1 plus the login entries. An empty URL is left as
        // is.
        if (this.url.length() > 0) {
            String[] urlArr = this.url.split("[?]");
            this.url = urlArr[0] + "?" + CommonUtils.buildQuery(params, true);
        }

        WMLog.logError("URL finish:" + this.url);

        webView = ((WebView) findViewById(ResourceUtil.getId(this, "wm_float_webview")));
        ProgressBar progressBar = (ProgressBar) findViewById(ResourceUtil.getId(this, "wm_float_webview_progressbar"));
        WebViewHelper.initWebView(webView, progressBar, url, new WebViewClient()
        {
            // Both branches return true, so the WebView never follows a link through its own
            // default handling. With openExternal set, each link goes to an ACTION_VIEW Intent;
            // otherwise it loads here. The url parameter hides the field of the same name.
            public final boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (WMFloatWebViewActivity.this.openExternal)
                {
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    WMFloatWebViewActivity.this.startActivity(i);
                }
                else
                {
                    view.loadUrl(url);
                }
                return true;
            }
        });
    }

    @Override
    protected final void closeActivity()
    {
        // Back first steps through the WebView history, and the base close runs only when no
        // history is left.
        if (webView.canGoBack())
        {
            webView.goBack();
            return;
        }
        super.closeActivity();
    }
}
