/*
 * Common base of the plugin callbacks: exposes developer info as string pairs.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

import java.util.Hashtable;

public interface ICocosRuntimePluginWrapper {
    public Hashtable<String,String> getDeveloperInfo();
}
