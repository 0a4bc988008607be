/*
 * Host side of a share plugin: receives action results and the plugin instance.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

public interface ICocosRuntimeSharePluginCallback extends ICocosRuntimePluginWrapper {
    public void onActionResult(int ret, String msg);
    public void setSharePlugin(ICocosRuntimeSharePlugin plugin);
}
