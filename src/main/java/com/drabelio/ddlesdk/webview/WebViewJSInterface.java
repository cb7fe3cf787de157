/*
 * Bridges page JavaScript to native code, with each @JavascriptInterface method callable from
 * script. UI requests go to the host Handler as numbered messages: 1 close, 2 alert, 3 show
 * progress, 4 hide progress. View changes are posted to the CustomWebView instead. Cookie-style
 * methods keep values in a CacheStore and run them through DesCipherUtil with a fixed key. Plugin
 * calls go through the SDK's plugin manager with this object as the LoadListener, so onFinishCall
 * hides the progress dialog that method or newMethod showed.
 */
package com.drabelio.ddlesdk.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.drabelio.ddlesdk.DDleSDK;
import com.drabelio.ddlesdk.cache.CacheStore;
import com.drabelio.ddlesdk.crypto.DesCipherUtil;
import com.drabelio.ddlesdk.net.StringUtil;
import com.drabelio.ddlesdk.plugins.LoadListener;

import org.json.JSONObject;

@TargetApi(14)
public class WebViewJSInterface implements LoadListener {
	private static final String TAG = "WebViewJSInterface";

    private CacheStore htmlDataMgr;
    private Handler mHandler;
    CustomWebView mWebView;
    /**
     * This static copy is overwritten by every new instance, so getWebView0 returns the most
     * recently built view.
     */
    private static CustomWebView mWebView0;

    public WebViewJSInterface(Context context, CustomWebView webView, Handler handler) {
        mWebView = webView;
        htmlDataMgr = new CacheStore(context);
        mWebView0 = mWebView;
        mHandler = handler;
    }

    @JavascriptInterface
    public void alert(String message) {
        // The alert text travels in msg.obj; how it is shown is up to the host Handler.
        Message msg = mHandler.obtainMessage(2);
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void closeWindow() {
        mHandler.sendEmptyMessage(1);
    }

    @JavascriptInterface
    public void showTitle(final String visible) {
        // A null or empty value is ignored. Otherwise the view change is posted because bridge
        // calls do not arrive on the UI thread.
        if (!StringUtil.isEmpty(visible)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.setViewVisible(visible);
                }
            });
        }
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        // The page-supplied URL is handed straight to an ACTION_VIEW intent. Uri.parse(null)
        // throws, and startActivity throws if no app can handle the URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mWebView.getContext().startActivity(browserIntent);
    }

    @JavascriptInterface
    public String getParam(String key) {
        return mWebView.getParam(key);
    }

    @JavascriptInterface
    public void setTitle(String title) {
        mWebView.setPageTitle(title);
    }

    @JavascriptInterface
    public void setTitleColor(String argb, String pressed) {
        mWebView.setTitleColor(argb, pressed);
    }

    @JavascriptInterface
    public int setddleCookie(String controlName, String controlValue) {
        // In this two-argument form, only the value is encrypted; the name is stored as given, and
        // the extra-keys array is empty.
        return htmlDataMgr.put(controlName, DesCipherUtil.encrypt(controlValue, DesCipherUtil.DES_KEY), new String[0]);
    }

    @JavascriptInterface
    public int setddleCookie(String accessToken, String controlName, String controlValue) {
        // In this three-argument form, the token, name and value are all encrypted. A null
        // argument stays null through encryptDES.
        accessToken = encryptDES(accessToken);
        controlName = encryptDES(controlName);
        return htmlDataMgr.put(accessToken, controlName, new String[]{encryptDES(controlValue)});
    }

    @JavascriptInterface
    public int editddleCookie(String controlName, String controlValue) {
        return htmlDataMgr.update(controlName, DesCipherUtil.encrypt(controlValue, DesCipherUtil.DES_KEY), new String[0]);
    }

    @JavascriptInterface
    public int editddleCookie(String accessToken, String controlName, String controlValue) {
        accessToken = encryptDES(accessToken);
        controlName = encryptDES(controlName);
        return htmlDataMgr.update(accessToken, controlName, new String[]{encryptDES(controlValue)});
    }

    @JavascriptInterface
    public int delddleCookie(String controlName) {
        return htmlDataMgr.delete(controlName);
    }

    @JavascriptInterface
    public int delddleCookie(String accessToken, String controlName) {
        accessToken = encryptDES(accessToken);
        return htmlDataMgr.remove(accessToken, new String[]{encryptDES(controlName)});
    }

    @JavascriptInterface
    public String getddleCookie(String controlName) {
        String result = htmlDataMgr.getValue(controlName);
        // A missing entry comes back to script as the string "false", not null.
        if (result == null) return "false";
        return DesCipherUtil.decrypt(result, DesCipherUtil.DES_KEY);
    }

    @JavascriptInterface
    public String getddleCookie(String accessToken, String controlName) {
        accessToken = encryptDES(accessToken);
        // The keys are encrypted the same way setddleCookie encrypted them, so the lookup matches
        // the stored entry.
        String result = htmlDataMgr.get(accessToken, new String[]{encryptDES(controlName)});
        if (result == null) {
            return "false";
        }
        result = decryptDES(result);
        return result;
    }

    /**
     * Lets null arguments from script reach CacheStore as null instead of passing them to the
     * cipher.
     */
    private String encryptDES(String text) {
        if (text == null) return null;
        return DesCipherUtil.encrypt(text, DesCipherUtil.DES_KEY);
    }

    private String decryptDES(String text) {
        if (text == null) return null;
        return DesCipherUtil.decrypt(text, DesCipherUtil.DES_KEY);
    }

    @JavascriptInterface
    public void reload() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.reload();
            }
        });
    }

    @JavascriptInterface
    public void showLoadingMsg(String msg) {
        showProgressDialog(msg);
    }

    @JavascriptInterface
    public void hideLoadingMsg() {
        hideProgressDialog();
    }

    @JavascriptInterface
    public void method(String jsonAction, String jsonMethod, String jsonAsync, String jsonParam) {
        Log.i(TAG, "clazz" + jsonMethod);
        try {
        	JSONObject jsonObj = null;
	        // An empty jsonParam gives the plugin null parameters. A null jsonParam throws
	        // NullPointerException and bad JSON throws JSONException; both are caught below before
	        // the progress dialog is shown.
	        if(!jsonParam.equals("")){
	        	jsonObj = new JSONObject(jsonParam);
	        }
        	showProgressDialog("加载中，请稍候．．．");
            // The async argument is always -1 here, whatever jsonAsync holds.
            DDleSDK.getInstance().getPluginManager().invokePlugin(jsonAction,jsonMethod,jsonObj,-1,this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @JavascriptInterface
    public void newMethod(String jsonAction, String jsonMethod, String jsonAsync, String jsonParam) {
        try {
        	JSONObject jsonObj = null;
	        if(!jsonParam.equals("")){
	        	jsonObj = new JSONObject(jsonParam);
	        }
	        // jsonAsync must be an integer string, for example "1" gives 1. "abc" throws
	        // NumberFormatException, which is caught before the dialog is shown.
	        int async = Integer.parseInt(jsonAsync);
        	showProgressDialog("加载中，请稍候．．．");
            DDleSDK.getInstance().getPluginManager().invokePlugin(jsonAction,jsonMethod,jsonObj,async,this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @JavascriptInterface
    public void execute(String jsonAction, String jsonMethod, String jsonParam) {
    	// "execute" goes in as jsonAsync, which method ignores, so the plugin runs with async -1.
    	method(jsonAction, jsonMethod, "execute", jsonParam);
    }

    @JavascriptInterface
    public void loadUrl(String url) {
        if (!StringUtil.isEmpty(url)) {
            // The handler is bound to the main looper so the loader thread can hand work back to
            // the UI thread. A null or empty URL is ignored.
            Handler handler = new Handler(Looper.getMainLooper());
            new UrlLoaderThread(this, handler, url).start();
        }
    }

    private void showProgressDialog(String msg) {
        Message message = mHandler.obtainMessage(3);
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    private void hideProgressDialog() {
        // Dropping any still-queued show request first means a quick show/hide pair cannot leave
        // the dialog open after the hide is handled.
        mHandler.removeMessages(3);
        mHandler.sendMessage(mHandler.obtainMessage(4));
    }

    @JavascriptInterface
    public static WebView getWebView0() {
        return mWebView0;
    }

    @JavascriptInterface
    public WebView getWebView() {
        return mWebView;
    }
    
    @JavascriptInterface
    public void write(int code, String keyA, String jsonValue) {
    }

    @JavascriptInterface
    public String read(int code, String keyA) {
        return null;
    }
    
    @Override
    public void onFinishCall(String clazz,String method,boolean async, Object result) {
    	// Runs for every finished plugin call, whatever its class, method or result, and always
    	// hides the progress dialog.
    	hideProgressDialog();
    }
    
    /**
     * 清除WebView缓存
     */
    @JavascriptInterface
    public void clearCache() {
    	mWebView.post(new Runnable() {
    	    @Override
    	    public void run() {
    	        mWebView.clearCache(true);
    	    }
    	});
    }
    
    /**
     * 打开新页面
     */
    @JavascriptInterface
    public void openWindow(String url, String topTitle, int fullScreen, int topBar) {
        // The view's context must be an Activity, otherwise the cast throws ClassCastException.
        DDleSDK.execute((Activity)mWebView.getContext(),url,topTitle);
    }
    
    @JavascriptInterface
	public void sdkJSCallBack(String binder, String object) {
    	// Passes binder and object from script unchanged to DDleSDK.onTokenResult.
    	DDleSDK.onTokenResult(binder, object);
	}
}
