/*
 * Treats null and the zero-length string alike as empty; whitespace-only text is not empty.
 */
package com.drabelio.ddlesdk.net;

public class StringUtil {
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
