package com.cyledor.cocosplay.bridge;

import java.util.Map;

/**
 * It has the same two invoke methods as ICocosPlayBridge, so an instance given to setProxy can
 * handle the same name-plus-map calls.
 */
public interface ICocosPlayBridgeProxy {
    /**
     * synchronously invoke a Java method
     *
     * @param method Java method name
     * @param args   key-value type of parameters
     * @return return value of the Java side method
     */
    public Object invokeMethodSync(String method, Map<String, Object> args);

    /**
     * asynchronously invoke a Java method
     *
     * @param method   Java method name
     * @param args     key-value type of parameters
     * @param callback called by Java side with result.
     */
    public void invokeMethodAsync(String method, Map<String, Object> args, ICocosPlayCallback callback);
}
