/*
 * Receives the result map of an asynchronous bridge or proxy invocation.
 */
package com.cyledor.cocosplay.runtime;

import java.util.Map;

public interface ICocosRuntimeCallback {
    /**
     * Callback from invokeMethodAsync.
     */
    public void onCallback(Map<String, Object> map);
}
