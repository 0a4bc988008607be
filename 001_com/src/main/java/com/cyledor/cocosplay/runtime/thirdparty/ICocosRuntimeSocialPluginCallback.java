/*
 * Declares no members of its own beyond those inherited from ICocosRuntimePluginWrapper.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

public interface ICocosRuntimeSocialPluginCallback extends ICocosRuntimePluginWrapper {
}
