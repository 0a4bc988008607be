/*
 * Supplies the callback for each of seven plugin kinds, plus a plugin list string and a developer
 * info table. Wrapper uses the last two in place of parsing its own XML.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

import java.util.Hashtable;

public interface ICocosRuntimePluginManager {
    ICocosRuntimeUserPluginCallback getUserPluginCallback();

    ICocosRuntimeIAPPluginCallback getIAPPluginCallback();

    ICocosRuntimeSocialPluginCallback getSocialPluginCallback();

    ICocosRuntimeSharePluginCallback getSharePluginCallback();

    ICocosRuntimeAdsPluginCallback getAdsPluginCallback();

    ICocosRuntimePushPluginCallback getPushPluginCallback();

    ICocosRuntimeAnalyticsPluginCallback getAnalyticsPluginCallback();

    String getPluginList();

    Hashtable<String, String> getDeveloperInfo();
}
