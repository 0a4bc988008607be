/*
 * Thin wrappers over android.util.Log that log a null message as an empty string.
 */
package com.elravik.framework;

import android.util.Log;

public class PluginHelper {
	public static void LogD(String tag, String msg) {
		Log.d(tag, msg == null ? "" : msg);
	}

	public static void LogE(String tag, String msg, Exception e) {
		Log.e(tag, msg == null ? "" : msg, e);
	}
}
