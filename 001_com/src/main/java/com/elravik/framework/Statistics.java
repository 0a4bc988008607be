/*
 * Writes the class name, code and message, separated by spaces, to the debug log under the tag
 * Statistics.
 */
package com.elravik.framework;

/**
 * Records a plugin action's result in the log.
 */
public class Statistics {
	public static void onActionResult(String className, int code, String msg) {
		PluginHelper.LogD("Statistics", className + " " + code + " " + msg);
	}
}
