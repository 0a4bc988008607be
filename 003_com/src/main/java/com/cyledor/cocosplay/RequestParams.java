package com.cyledor.cocosplay;

/**
 * Query or form parameters of a request. A null value is dropped.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
