package com.cyledor.cocosplay.runtime;

import java.util.Map;

/**
 * Takes the same sync and async call shape as the bridge, in the consumer to provider direction.
 */
public interface ICocosRuntimeProxy {
    /**
     * Sync consumer / provider API
     */
    public Object invokeMethodSync(String action, Map<String, Object> args);

    /**
     * Async consumer / provider API
     */
    public void invokeMethodAsync(String action, Map<String, Object> args, ICocosRuntimeCallback callback);
}
