/*
 * Passes every title the WebView reports to CustomWebView.setPageTitle. This can happen more than
 * once per page.
 */
package com.drabelio.ddlesdk.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

// 页面的标题显示在标题栏
final class ChromeClient extends WebChromeClient {
	private final CustomWebView webView;

	ChromeClient(CustomWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		webView.setPageTitle(title);
	}
}
