/*
 * Contract for a social plugin, joining activity callbacks and the social interface with result
 * codes, an SDK init hook and a callback setter.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

import com.elravik.framework.IActivityCallback;
import com.elravik.framework.InterfaceSocial;

public interface ICocosRuntimeSocialPlugin extends IActivityCallback, InterfaceSocial {
    /**
     * Standard results start at 1, not 0. They pair success and failure for score submission,
     * achievement unlock, sign-in and sign-out.
     */
    public final static int SOCIAL_SUBMITSCORE_SUCCEED = 1;
    public final static int SOCIAL_SUBMITSCORE_FAIL = 2;
    public final static int SOCIAL_UNLOCKACH_SUCCEED = 3;
    public final static int SOCIAL_UNLOCKACH_FAIL = 4;
    public final static int SOCIAL_SIGNIN_SUCCEED = 5;
    public final static int SOCIAL_SIGNIN_FAIL = 6;
    public final static int SOCIAL_SIGNOUT_SUCCEED = 7;
    public final static int SOCIAL_SIGNOUT_FAIL = 8;
    public final static int SOCIAL_USER = 8000;

    /**
     * Codes above SOCIAL_USER, from 8001 to 8006, cover outcomes for friends info and the topic
     * circle.
     */
    public final static int SOCIAL_GET_FRIENDS_INFO_SUCCESS = 8001;
    public final static int SOCIAL_GET_FRIENDS_INFO_FAIL = 8002;
    public final static int SOCIAL_OPEN_TOPIC_CIRCLE_SUCCESS = 8003;
    public final static int SOCIAL_OPEN_TOPIC_CIRCLE_FAIL = 8004;
    public final static int SOCIAL_GET_FRIENDS_INFO_CANCEL = 8005;
    public final static int SOCIAL_GET_FRIENDS_INFO_NEED_LOGIN_AGAIN = 8006;

    public void initSDK();
    public void setSocialPluginCallback(ICocosRuntimeSocialPluginCallback callback);
}
