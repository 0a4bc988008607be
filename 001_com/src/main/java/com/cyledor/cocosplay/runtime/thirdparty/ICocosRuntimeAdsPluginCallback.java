/*
 * Host side of an ads plugin: takes point totals, action results and the plugin itself.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

public interface ICocosRuntimeAdsPluginCallback extends ICocosRuntimePluginWrapper {
    public void onPlayerGetPoints(int points);
    public void onActionResult(int ret, String msg);
    public void setAdsPlugin(ICocosRuntimeAdsPlugin plugin);
}
