/*
 * Host side of a purchase plugin: receives action results and the plugin instance.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

public interface ICocosRuntimeIAPPluginCallback extends ICocosRuntimePluginWrapper {
    public void onActionResult(int ret, String msg);
    public void setIAPPlugin(ICocosRuntimeIAPPlugin plugin);
}
