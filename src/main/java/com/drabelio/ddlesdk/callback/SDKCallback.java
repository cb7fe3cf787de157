/*
 * Receives the action name and the page's result text whenever DDleSDK.onTokenResult finds a
 * callback for that action.
 */
package com.drabelio.ddlesdk.callback;

public interface SDKCallback {
	void callBack(String actionString, String resultString);
}
