/*
 * Host side of a push plugin: receives the plugin and its action results.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

public interface ICocosRuntimePushPluginCallback extends ICocosRuntimePluginWrapper {
    public void setPushPlugin(ICocosRuntimePushPlugin plugin);
    public void onActionResult(int ret, String msg);
}
