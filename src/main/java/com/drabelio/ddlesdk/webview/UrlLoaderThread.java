/*
 * The thread only posts the load to handler and then ends. loadUrl therefore runs on the handler's
 * looper thread, which must be the thread that owns the WebView.
 */
package com.drabelio.ddlesdk.webview;

import android.os.Handler;

// 在handler的线程中加载URL
final class UrlLoaderThread extends Thread {
	private final WebViewJSInterface jsInterface;
	private final Handler handler;
	private final String url;

	UrlLoaderThread(WebViewJSInterface jsInterface, Handler handler, String url) {
		this.jsInterface = jsInterface;
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				jsInterface.getWebView().loadUrl(url);
			}
		});
	}
}
