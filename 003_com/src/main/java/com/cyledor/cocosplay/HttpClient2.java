/*
 * Gives AsyncHttpClient settings the SDK's names and wraps the handle of each GET in a
 * DownloadRequestHandle. Every method hands its work straight to the library, so timing, threading
 * and retry behavior are the library's.
 */
package com.cyledor.cocosplay;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * The SDK's HTTP client: android-async-http's AsyncHttpClient under the names the SDK uses.
 */
public class HttpClient2 extends AsyncHttpClient {

    public void setEnableRedirect(boolean enable) {
        setEnableRedirects(enable);
    }

    /**
     * @param retries how often a failed request is tried again
     * @param pauseMs pause before each retry
     */
    public void setRetryPolicy(int retries, int pauseMs) {
        // The pause is passed as the library's timeout argument, which the library uses as the
        // sleep in milliseconds between retries.
        setMaxRetriesAndTimeout(retries, pauseMs);
    }

    /**
     * Requests that fail with this exception are retried.
     */
    public static void addRetryException(Class<?> cls) {
        // This is static, so it changes the library's retry rules for every client in the process,
        // not just this one.
        allowRetryExceptionClass(cls);
    }

    /**
     * This is an overload, not an override: it takes the SDK's RequestParams type, so callers
     * passing that type get a DownloadRequestHandle back.
     */
    public DownloadRequestHandle get(String url, RequestParams params, ResponseHandlerInterface handler) {
        return new DownloadRequestHandle(super.get(url, params, handler));
    }
}
