/*
 * Returning true after calling CustomWebView.loadUrl tells the WebView that the navigation is
 * handled, so every link goes through that method.
 */
package com.drabelio.ddlesdk.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// 链接在窗口内打开
final class WebClient extends WebViewClient {
	private final CustomWebView webView;

	WebClient(CustomWebView webView) {
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		webView.loadUrl(url);
		return true;
	}
}
