package com.cyledor.cocosplay.bridge;

import java.util.Map;

/**
 * Calls are a method-name string plus a string-keyed map. CocosPlayBridgeHelper passes null args
 * for calls without input, so implementations must accept a null map.
 */
public interface ICocosPlayBridge {

    public int getVersionCode();

    /**
     * For setting a proxy.
     *
     * @param proxy A ICocosPlayBridgeProxy object.
     */
    public void setProxy(ICocosPlayBridgeProxy proxy);

    /**
     * Gets current proxy.
     *
     * @return A ICocosPlayBridgeProxy object.
     */
    public ICocosPlayBridgeProxy getProxy();

    /**
     * Sets options.
     */
    public void setOption(String key, Object value);

    /**
     * Gets options.
     */
    public Object getOption(String key);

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
