package com.elravik.Util;

/**
 * Stand-in for the plugin framework's utility library (com.elravik.Util), which ships inside the
 * engine and cannot be had: the listener of g's plugin HTTP call.
 */
public interface SdkHttpListener {
	void onResponse(String response);

	void onError();
}
