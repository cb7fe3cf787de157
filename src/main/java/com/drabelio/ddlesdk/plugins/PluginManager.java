/*
 * Calls a plugin method by reflection. action names a class with a public no-argument constructor,
 * and method names a public method that takes one JSONObject. Each call makes a new instance. Any
 * exception is logged and leaves the result null. The listener then runs on whichever thread made
 * the call.
 */
package com.drabelio.ddlesdk.plugins;

import android.util.Log;

import org.json.JSONObject;

/**
 * 调用插件：action是插件类名，method是它的公开方法，参数为JSONObject
 */
public class PluginManager {

	private static final String TAG = "PluginManager";

	// async为正数时在新线程中调用，否则在调用者的线程中；最后总是通知listener
	public void invokePlugin(final String action, final String method, final JSONObject param, int async,
			final LoadListener listener) {
		// Zero and negative values both mean synchronous.
		final boolean isAsync = async > 0;
		Runnable call = new Runnable() {
			@Override
			public void run() {
				Object result = null;
				try {
					Class<?> clazz = Class.forName(action);
					result = clazz.getMethod(method, JSONObject.class).invoke(clazz.getDeclaredConstructor().newInstance(), param);
				} catch (Exception e) {
					Log.e(TAG, action + "." + method, e);
				}
				listener.onFinishCall(action, method, isAsync, result);
			}
		};
		if (isAsync) {
			new Thread(call).start();
		} else {
			call.run();
		}
	}
}
