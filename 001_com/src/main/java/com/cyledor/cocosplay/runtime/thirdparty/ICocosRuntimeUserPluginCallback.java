/*
 * Adds nothing to ICocosRuntimePluginWrapper; it exists only as a distinct type.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

public interface ICocosRuntimeUserPluginCallback extends ICocosRuntimePluginWrapper {
}
