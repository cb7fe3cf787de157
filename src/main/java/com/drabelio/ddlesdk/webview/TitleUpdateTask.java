/*
 * Sets the title bar text when run. It touches a view, so it has to run on the UI thread.
 */
package com.drabelio.ddlesdk.webview;

// 设置标题栏的文字
final class TitleUpdateTask implements Runnable {
	private final CustomWebView webView;
	private final String title;

	TitleUpdateTask(CustomWebView webView, String title) {
		this.webView = webView;
		this.title = title;
	}

	@Override
	public void run() {
		webView.callback.titleView.setText(title);
	}
}
