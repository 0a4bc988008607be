/*
 * Contract for an analytics plugin, joining activity callbacks and the analytics interface with
 * account and task codes, a callback setter and an SDK init hook.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

import com.elravik.framework.IActivityCallback;
import com.elravik.framework.InterfaceAnalytics;

public interface ICocosRuntimeAnalyticsPlugin extends IActivityCallback, InterfaceAnalytics {
    /**
     * Gender codes 0 to 2, where 2 means unknown.
     */
    public final static int ACCOUNT_GENDER_MALE = 0;
    public final static int ACCOUNT_GENDER_FEMALE = 1;
    public final static int ACCOUNT_GENDER_UNKNOWN = 2;

    /**
     * Account operation codes 0 to 2.
     */
    public final static int ACCOUNT_OPERATE_LOGIN = 0;
    public final static int ACCOUNT_OPERATE_LOGOUT = 1;
    public final static int ACCOUNT_OPERATE_REGISTER = 2;

    /**
     * Account type codes 0 to 5.
     */
    public final static int ACCOUNT_TYPE_ANONYMOUS = 0;
    public final static int ACCOUNT_TYPE_REGISTED = 1;
    public final static int ACCOUNT_TYPE_SINA_WEIBO = 2;
    public final static int ACCOUNT_TYPE_QQ = 3;
    public final static int ACCOUNT_TYPE_QQ_WEIBO = 4;
    public final static int ACCOUNT_TYPE_ND91 = 5;

    /**
     * Task type codes 0 to 5, where 5 covers any other kind.
     */
    public final static int TASK_TYPE_GUIDE_LINE = 0;
    public final static int TASK_TYPE_MAIN_LINE = 1;
    public final static int TASK_TYPE_BRANCH_LINE = 2;
    public final static int TASK_TYPE_DAILY = 3;
    public final static int TASK_TYPE_ACTIVITY = 4;
    public final static int TASK_TYPE_OTHER = 5;

    public void setAnalyticsPluginCallback(ICocosRuntimeAnalyticsPluginCallback callback);
    public void initSDK();

}
