/*
 * Contract for an in-app purchase plugin, joining activity callbacks and the IAP interface with
 * payment result codes, a callback setter and an SDK init hook.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

import com.elravik.framework.IActivityCallback;
import com.elravik.framework.InterfaceIAP;

public interface ICocosRuntimeIAPPlugin extends IActivityCallback, InterfaceIAP {
    /**
     * Payment results run from 0 to 8. Codes from 8000 up, including 8001, lie outside that range.
     */
    public final static int PAYRESULT_SUCCESS = 0;
    public final static int PAYRESULT_FAIL = 1;
    public final static int PAYRESULT_CANCEL = 2;
    public final static int PAYRESULT_NETWORK_ERROR = 3;
    public final static int PAYRESULT_PRODUCTIONINFOR_INCOMPLETE = 4;
    public final static int PAYRESULT_INIT_SUCCESS = 5;
    public final static int PAYRESULT_INIT_FAIL = 6;
    public final static int PAYRESULT_NOW_PAYING = 7;
    public final static int PAYRESULT_RECHARGE_SUCCESS = 8;
    public final static int PAYRESULT_USER = 8000;
    public final static int PAYRESULT_NEED_LOGIN_AGAIN = 8001;

    public void setIAPPluginCallback(ICocosRuntimeIAPPluginCallback callback);
    public void initSDK();
}
