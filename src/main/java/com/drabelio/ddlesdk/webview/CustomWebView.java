/*
 * Builds a WebView for hybrid pages: the cache mode follows network state, JavaScript, DOM storage
 * and app cache are on, the background is transparent, and a bridge object is exposed to page
 * script as "ddlesdk". The bridge (WebViewJSInterface) calls back into the public setters here.
 * Those setters post title and color work to the view's queue as runnables, and the bridge reads
 * the key/value params stored through putParam. The chrome client, web client and download
 * listener are built from field initializers, so they are created before the constructor body
 * assigns context, callback and handler.
 */
package com.drabelio.ddlesdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabelio.ddlesdk.net.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({"SetJavaScriptEnabled","NewApi"})
public final class CustomWebView extends WebView {
	Context context;
	boolean offline;
	WebViewCallback callback;
	private Handler handler;
	private final WebViewJSInterface jsInterface;
	private Map<String, String> params;
	private static StringBuilder buffer = new StringBuilder();
	// Each handler receives this view at creation. Field initializers run right after
	// super(context), before the constructor body that follows.
	private WebChromeClient chromeClient = new ChromeClient(this);
	private WebViewClient webViewClient = new WebClient(this);
	private DownloadListener downloadListener = new DownloadHandler(this);

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            Context
	 * @param offline
	 *            boolean
	 */
	public CustomWebView(final Context context, final boolean offline, final WebViewCallback callback, final Handler handler) {
		super(context);
		this.context = context;
		this.offline = offline;
		this.callback = callback;
		this.handler = handler;
		jsInterface = new WebViewJSInterface(context,this,handler);
		this.params = new HashMap<String, String>();

		WebSettings settings = getSettings();
		
		// This is decided once, at construction. With no network, cached pages are used even if
		// stale, with the network as a fallback. setOffline later changes only the flag, not this
		// mode.
		if (!NetworkUtil.isNetworkAvailable(this.context)) {
	  	  	settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	    }else{
	    	settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    }
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(true);
		settings.setLightTouchEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		// The app cache goes in the app-private "cache" directory (mode 0) and is capped at 8 *
		// 1024 * 1024 = 8,388,608 bytes.
		settings.setAppCachePath(this.context.getDir("cache", 0).getPath());
		settings.setAppCacheMaxSize(8 * 1024 * 1024);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setDomStorageEnabled(true);
		
		this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		this.setWebChromeClient(chromeClient);
		this.setWebViewClient(webViewClient);
		this.setDownloadListener(downloadListener);
			
		// Every @JavascriptInterface method of jsInterface becomes callable from page script as
		// ddlesdk.<method>(...).
		this.addJavascriptInterface(jsInterface,"ddlesdk");
		// This overrides the outside-overlay style set a few lines above, so inside-overlay is the
		// one that stays.
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	public final void setViewVisible(String visible){
		// Any value other than "true", in any letter case, hides the title; for example "false" or
		// "1" gives GONE. A null argument throws, and callback.titleView must already exist.
		if(visible.equalsIgnoreCase("true")){
			callback.titleView.setVisibility(View.VISIBLE);
		}else{
			callback.titleView.setVisibility(View.GONE);
		}
	}
	public final void setTitleColor(String argb,String pressed){
		// The work is posted so it runs on the view's UI thread even when the bridge calls this
		// from another thread. Note that pressed is passed before argb.
		post(new JsEvaluateTask(this,pressed,argb));
	}
	
	public final void setPageTitle(String title) {
		post(new TitleUpdateTask(this,title));
	}

	// Keys are plain HashMap entries: a repeated key overwrites the old value, and getParam
	// returns null for a missing key.
	protected final void putParam(String key, String value) {
		params.put(key, value);
	}
	protected final String getParam(String key){
		return params.get(key);
	}
	public final void setOffline(boolean offline) {
		this.offline = offline;
	}
}
