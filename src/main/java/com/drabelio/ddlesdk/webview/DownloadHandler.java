/*
 * Turns each download the WebView starts into an ACTION_VIEW intent for its URL, started from the
 * web view's context. The user agent, type and length are ignored. If no app can handle the URL,
 * startActivity throws ActivityNotFoundException.
 */
package com.drabelio.ddlesdk.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

// 下载交给浏览器
final class DownloadHandler implements DownloadListener {
	private final CustomWebView webView;

	DownloadHandler(CustomWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
