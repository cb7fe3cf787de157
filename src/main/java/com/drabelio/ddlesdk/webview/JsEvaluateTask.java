/*
 * Gives the title bar one background color while it is pressed and another otherwise. It touches
 * views, so it must run on the UI thread.
 */
package com.drabelio.ddlesdk.webview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

// 标题栏的颜色（"#AARRGGBB"），按下时为pressed
final class JsEvaluateTask implements Runnable {
	private final CustomWebView webView;
	private final String pressed;
	private final String argb;

	JsEvaluateTask(CustomWebView webView, String pressed, String argb) {
		this.webView = webView;
		this.pressed = pressed;
		this.argb = argb;
	}

	@Override
	public void run() {
		StateListDrawable colors = new StateListDrawable();
		// The pressed state must be added first. StateListDrawable picks the first matching entry,
		// and the empty set added next matches every state. Color.parseColor throws
		// IllegalArgumentException on text it cannot parse.
		colors.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor(pressed)));
		colors.addState(new int[0], new ColorDrawable(Color.parseColor(argb)));
		webView.callback.titleView.setBackground(colors);
	}
}
