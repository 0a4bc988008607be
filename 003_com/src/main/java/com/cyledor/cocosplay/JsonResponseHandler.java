/*
 * Routes failures whose body is not JSON into the JSON failure callback, so that one override in a
 * subclass sees every failure.
 */
package com.cyledor.cocosplay;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handler of a request whose answer is a JSON object.
 */
public class JsonResponseHandler extends JsonHttpResponseHandler {

    /**
     * A failed answer whose body is not JSON (an error page) is reported as a failure without
     * JSON, so handlers that override only that form still hear of every failure.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // The cast selects the JSONObject overload among the library's failure callbacks; the raw
        // response text is not passed on.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
