/*
 * Runs one HTTP request on its own thread with a DefaultHttpClient built per run, choosing GET or
 * POST from the request's method code. The outcome is packed into a Bundle with the request id,
 * status code, success flag and body, and sent as a Message to the ResponseHandler, which is how
 * results reach the caller. The callback is only stored and exposed through getCallback.
 */
package com.valnetec.network;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Http异步通信线程
 *
 */
public final class HttpThread extends Thread {
	/**
	 * http请求对象
	 */
	private HttpRequest request;

	/**
	 * 线程是否正在运行
	 */
	private boolean running = false;

	/**
	 * http实际执行对象
	 */
	private HttpClient httpClient;

	/**
	 * 执行回调的Handler
	 */
	private HttpManager.ResponseHandler handler;

	/**
	 * 回调对象
	 */
	private HttpCallback callback;

	public HttpThread(HttpRequest request, HttpManager.ResponseHandler handler, HttpCallback callback) {
		this.request = request;
		this.handler = handler;
		this.callback = callback;
	}

	@Override
	public final void run() {
		// The 20000 ms limit applies both to connecting and to waiting for socket data.
		final int timeout = 20 * 1000;
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setTcpNoDelay(params, true);
		this.httpClient = new DefaultHttpClient(params);

		// The id is read before the try so that the Bundle carries it even when the request fails.
		final int requestId = this.request.getRequestId();

		// 用于存放返回数据
		String data = "";
		int statusCode;
		boolean isSuccess;
		try {
			HttpResponse response = null;
			// Codes match getMethod: 1 is GET and 2 is POST. Any other value leaves response
			// null, and the resulting exception is reported as status 400.
			switch (this.request.getMethod()) {
				case 1: {
					HttpGet get = new HttpGet(this.request.getUrl());
					response = httpClient.execute(get);
					break;
				}
				case 2: {
					HttpPost post = new HttpPost(this.request.getUrl());
					post.setEntity(this.request.getEntity());
					response = httpClient.execute(post);
					break;
				}
				default:
					break;
			}

			statusCode = response.getStatusLine().getStatusCode();

			// Only 200 and 212 count as success; with any other code, such as 204, data stays an
			// empty string.
			isSuccess = (200 == statusCode || 212 == statusCode) ? true
					: false;

			HttpLog.debug("http ret status code " + statusCode);

			if (isSuccess) {
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The body is decoded as UTF-8 and read only for successful responses.
					data = EntityUtils.toString(response.getEntity(), "UTF-8");
					HttpLog.debug("http ret " + data);
				}
			}
		} catch (ClientProtocolException e) {
			// Every failure is reported as 400, so a handler cannot tell these apart from a real
			// 400 sent by the server.
			statusCode = 400;
			isSuccess = false;
			HttpLog.error("http exception " + e.getMessage());
		} catch (IOException e) {
			statusCode = 400;
			isSuccess = false;
			HttpLog.error("http exception " + e.getMessage());
		} catch (Exception e) {
			statusCode = 400;
			isSuccess = false;
			HttpLog.error("http exception " + e.getMessage());
		}

		final Bundle bundle = new Bundle();
		bundle.putInt("REQUEST_ID", requestId);
		bundle.putInt("STATUS_CODE", statusCode);
		bundle.putBoolean("SUCCESS", isSuccess);
		bundle.putString("DATA", data);

		// With no handler, the result is discarded.
		if (this.handler != null) {
			final Message msg = new Message();
			msg.setData(bundle);
			this.handler.sendMessage(msg);
		}

		// The client is shut down after the message is queued, which releases its connections,
		// since each run creates a new client.
		this.httpClient.getConnectionManager().shutdown();
	}

	/**
	 * 获取请求数据
	 * 
	 * @return
	 */
	public final HttpRequest getRequest() {
		return request;
	}

	/**
	 * 是否已取消，始终返回false
	 * 
	 * @return
	 */
	public final boolean isCancelled() {
		return false;
	}

	/**
	 * 获取http回调对象
	 *
	 * @return
	 */
	public final HttpCallback getCallback() {
		return callback;
	}
}
