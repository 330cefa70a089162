/*
 * Applies a fixed set of WebView settings, installs the caller's client, ties a progress bar to
 * load progress and then starts loading the URL. Loading comes last so the client and the bar both
 * see the first load.
 */
package com.nortavo.platform.common;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * WebView初始化：设置、客户端、加载进度
 */
public final class WebViewHelper {

	public static void initWebView(WebView webView, final ProgressBar progressBar, String url, WebViewClient client) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar may be null; otherwise it shows while loading and hides once progress
				// reaches 100.
				if (progressBar != null) {
					progressBar.setProgress(newProgress);
					progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
				}
			}
		});
		webView.loadUrl(url);
	}
}
