/*
 * Receives a request's response text and a separate finish notification.
 */
package com.valnetec.network;

public interface HttpCallback {

	public void onResponse(String response);

	public void onFinish();
}
