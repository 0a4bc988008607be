/*
 * Contract for a share plugin, joining activity callbacks and the share interface with result
 * codes, a callback setter and an SDK init hook.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

import com.elravik.framework.IActivityCallback;
import com.elravik.framework.InterfaceShare;

public interface ICocosRuntimeSharePlugin extends IActivityCallback, InterfaceShare {
    /**
     * Results run from 0 to 3, plus SHARERESULT_USER at 8000.
     */
    public final static int SHARERESULT_SUCCESS = 0;
    public final static int SHARERESULT_FAIL = 1;
    public final static int SHARERESULT_CANCEL = 2;
    public final static int SHARERESULT_NETWORK_ERROR = 3;
    public final static int SHARERESULT_USER = 8000;

    public void setSharePluginCallback(ICocosRuntimeSharePluginCallback callback);
    public void initSDK();
}
