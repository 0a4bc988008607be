/*
 * Logs under one fixed tag: warnings only after setDebugMode(true), errors always. A null message
 * is printed as "null".
 */
package com.valnetec.analyse;

import android.util.Log;

/**
 * 统计日志：警告只在调试模式下打印
 */
public class AnalyseLog {
	private static final String TAG = "CCAnalyse";

	private static boolean debugMode = false;

	public static void setDebugMode(boolean debugMode) {
		AnalyseLog.debugMode = debugMode;
	}

	public static void warn(String msg) {
		if (debugMode) {
			Log.w(TAG, String.valueOf(msg));
		}
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
