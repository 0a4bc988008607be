/*
 * Writes debug and error messages to logcat under one fixed tag, with no switch to turn them off.
 */
package com.valnetec.network;

import android.util.Log;

/**
 * Http日志
 */
public class HttpLog {
	private static final String TAG = "CCAnalyseHttp";

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
