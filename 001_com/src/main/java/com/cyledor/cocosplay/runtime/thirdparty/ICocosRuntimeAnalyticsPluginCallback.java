/*
 * Host-side callback that is handed the analytics plugin instance.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

public interface ICocosRuntimeAnalyticsPluginCallback extends ICocosRuntimePluginWrapper {
    public void setAnalyticsPlugin(ICocosRuntimeAnalyticsPlugin plugin);
}
