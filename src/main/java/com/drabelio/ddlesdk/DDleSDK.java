/*
 * Opens the SDK window for an action and passes the page's result back to the caller. execute
 * stores the callback under the action name and starts WebViewCallback with the action and its
 * parameter as extras. onTokenResult later looks the callback up by that same name. init must run
 * first with an Activity, because the one-argument execute casts the stored context to Activity.
 */
package com.drabelio.ddlesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.drabelio.ddlesdk.callback.SDKCallback;
import com.drabelio.ddlesdk.plugins.PluginManager;
import com.drabelio.ddlesdk.webview.WebViewCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK入口：登录、支付、社区页面在SDK的窗口(WebViewCallback)中打开
 */
public class DDleSDK {

	// 登录、支付、社区页面所在的服务地址（本机）
	public static final String SERVER_URL = "http://localhost:8080/ddlesdk/";

	private static final DDleSDK instance = new DDleSDK();
	/**
	 * Keyed by action name. A later execute for the same action replaces the earlier callback, and
	 * entries are never removed, so every result for an action reaches its latest callback.
	 */
	private static final Map<String, SDKCallback> callbacks = new HashMap<String, SDKCallback>();
	private static Context context;
	private final PluginManager pluginManager = new PluginManager();

	public static DDleSDK getInstance() {
		return instance;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public static void init(Context context) {
		DDleSDK.context = context;
	}

	// 保存该动作的回调并开始这个动作
	public static void execute(SDKCallback callback, String action) {
		callbacks.put(action, callback);
		execute((Activity) context, action, null);
	}

	// action为"login"、"order"、"center"，或者一个页面的URL（param是窗口的标题）
	public static void execute(Activity activity, String action, String param) {
		Intent intent = new Intent(activity, WebViewCallback.class);
		intent.putExtra(WebViewCallback.ACTION, action);
		intent.putExtra(WebViewCallback.PARAM, param);
		activity.startActivity(intent);
	}

	// 页面返回的结果交给该动作的回调
	public static void onTokenResult(String binder, String object) {
		// binder is the action name the page reports. A result for an action that has no stored
		// callback is dropped without error.
		SDKCallback callback = callbacks.get(binder);
		if (callback != null) {
			callback.callBack(binder, object);
		}
	}
}
