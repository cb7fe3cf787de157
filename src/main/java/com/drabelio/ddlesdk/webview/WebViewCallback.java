/*
 * Hosts the SDK page. onCreate reads the action and parameter extras, puts a title bar above a
 * CustomWebView, and loads either the action itself when it is a URL or the SDK page it names.
 * Bridge code running on other threads sends Messages to handler. handler was created on the
 * activity's thread, so dialogs and finish run there.
 */
package com.drabelio.ddlesdk.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabelio.ddlesdk.DDleSDK;
import com.drabelio.ddlesdk.net.NetworkUtil;

/**
 * SDK的窗口：标题栏和页面
 */
public class WebViewCallback extends Activity {

	public static final String ACTION = "action";
	public static final String PARAM = "param";

	TextView titleView;
	CustomWebView webView;
	/**
	 * Created on the first show request and reused afterwards, so show and hide always act on the
	 * same dialog.
	 */
	private ProgressDialog loadingDialog;

	// 页面(WebViewJSInterface)发来的：1关闭窗口，2提示，3显示加载信息，4隐藏加载信息
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Unknown codes are ignored but still reported as handled.
			switch (msg.what) {
			case 1:
				finish();
				break;
			case 2:
				new AlertDialog.Builder(WebViewCallback.this).setMessage((String) msg.obj)
						.setPositiveButton("确定", null).show();
				break;
			case 3:
				if (loadingDialog == null) {
					loadingDialog = new ProgressDialog(WebViewCallback.this);
				}
				loadingDialog.setMessage((String) msg.obj);
				loadingDialog.show();
				break;
			case 4:
				// A hide that arrives before any show finds no dialog and does nothing.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getStringExtra(ACTION);
		String param = getIntent().getStringExtra(PARAM);

		titleView = new TextView(this);
		// The second argument is true when no connected network is active.
		webView = new CustomWebView(this, !NetworkUtil.isNetworkAvailable(this), this, handler);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(titleView);
		// Height 0 with weight 1 gives the web view all the space the title bar leaves.
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		// isNetworkUrl is true for http and https URLs. Such an action is loaded as is, with param
		// as the title, while an action like "login" loads SERVER_URL + "login".
		if (URLUtil.isNetworkUrl(action)) {
			titleView.setText(param);
			webView.loadUrl(action);
		} else {
			// 页面用getParam(action)读取参数
			webView.putParam(action, param);
			webView.loadUrl(DDleSDK.SERVER_URL + action);
		}
	}
}
