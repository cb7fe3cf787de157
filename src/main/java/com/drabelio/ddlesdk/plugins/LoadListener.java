/*
 * Receives the plugin class, the method, whether the call ran on its own thread, and the result,
 * which is null on failure.
 */
package com.drabelio.ddlesdk.plugins;

public interface LoadListener {
	void onFinishCall(String clazz, String method, boolean async, Object result);
}
