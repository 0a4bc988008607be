/*
 * Contract for a push plugin: activity callbacks, the push interface and an SDK init hook.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

import com.elravik.framework.IActivityCallback;
import com.elravik.framework.InterfacePush;

public interface ICocosRuntimePushPlugin extends IActivityCallback, InterfacePush {
    /**
     * 0 marks a received message; 8000 stands apart from it.
     */
    public final static int ACTION_RET_RECEIVEMESSAGE = 0;
    public final static int ACTION_RET_USER = 8000;

    public void initSDK();
}
