/*
 * Shows HTML passed in the "context" extra in a WebView with JavaScript on, and watches every page
 * start. The first URL carrying a resultCode query parameter ends the activity with RESULT_OK and
 * that code in the result intent.
 */
package com.nortavo.platform.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortavo.platform.common.WMLog;

/**
 * 盛付通微信支付页面：展示下单返回的 render_html，页面跳转到带 resultCode 参数的地址时返回该结果
 */
public class WMSFTWeixinActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				WMLog.logDebug("sftweixin url=" + url);
				// Opaque URIs make getQueryParameter throw, so only hierarchical ones are checked.
				// For example, a URL ending in ?resultCode=0 returns "0".
				Uri uri = url == null ? null : Uri.parse(url);
				String resultCode = uri != null && uri.isHierarchical() ? uri.getQueryParameter("resultCode") : null;
				if (resultCode != null) {
					Intent data = new Intent();
					data.putExtra("resultCode", resultCode);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		setContentView(webView);
		String html = getIntent().getStringExtra("context");
		// Loaded only after the client is set, so the very first navigation is already watched.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
