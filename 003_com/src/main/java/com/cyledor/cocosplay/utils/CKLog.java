/*
 * Forwards debug, info, warning and error messages to android.util.Log only while a static switch
 * is on. The switch starts off, so nothing is written until enableLogging(true) is called.
 */
package com.cyledor.cocosplay.utils;

import android.util.Log;

/**
 * The SDK's log: writes to logcat only while logging is enabled (debug mode).
 */
public class CKLog {

	private static boolean sEnabled = false;

	public static void enableLogging(boolean enabled) {
		sEnabled = enabled;
	}

	public static void d(String tag, String msg) {
		if (sEnabled) {
			// String.valueOf prints a null message as "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (sEnabled) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (sEnabled) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (sEnabled) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
