/*
 * Runs each request on its own HttpThread and delivers the outcome on the main thread. The thread
 * is recorded under the request's ID. When a result message arrives, the handler removes that
 * entry and calls the request's callback.
 */
package com.valnetec.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Hashtable;
import java.util.Map;

/**
 * 每个请求一个HttpThread；结果在主线程交给该请求的回调
 */
public class HttpManager {
	/**
	 * 正在执行的请求：request id -> 线程
	 */
	private final Map<Integer, HttpThread> threads = new Hashtable<Integer, HttpThread>();

	private final ResponseHandler handler = new ResponseHandler();

	public void request(HttpRequest request, HttpCallback callback) {
		HttpThread thread = new HttpThread(request, handler, callback);
		// Recorded before start so the handler can find the entry even if the thread finishes at
		// once.
		threads.put(request.getRequestId(), thread);
		thread.start();
	}

	final class ResponseHandler extends Handler {

		ResponseHandler() {
			// Bound to the main looper, so callbacks run on the UI thread whichever thread called
			// request.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			HttpCallback callback = threads.remove(data.getInt("REQUEST_ID")).getCallback();
			// onResponse only for a success status; onFinish in every case
			if (data.getBoolean("SUCCESS")) {
				callback.onResponse(data.getString("DATA"));
			}
			callback.onFinish();
		}
	}
}
