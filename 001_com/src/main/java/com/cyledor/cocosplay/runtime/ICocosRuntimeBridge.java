package com.cyledor.cocosplay.runtime;

import java.util.Map;

/**
 * Entry point for calls into the runtime host. The bridge helper sends every call through
 * invokeMethodSync with an action name, passing a null map when there are no arguments.
 */
public interface ICocosRuntimeBridge {
    public int getVersionCode();

    public void setProxy(ICocosRuntimeProxy proxy);
    public ICocosRuntimeProxy getProxy();

    public void setOption(String key, Object value);
    public Object getOption(String key);

    /**
     * Sync provider / consumer API
     *
     * @param action Sync action string
     * @param args The extra params passed to plugin handler
     *
     * @return Return value returned by plugin handler
     */
    public Object invokeMethodSync(String action, Map<String, Object> args);

    /**
     * Async provider / consumer API
     *
     * @param action Async action string
     * @param args The extra params passed to plugin handler
     * @param callback Callback asked by caller plugin (see onCallback method)
     */
    public void invokeMethodAsync(String action, Map<String, Object> args, ICocosRuntimeCallback callback);
}
