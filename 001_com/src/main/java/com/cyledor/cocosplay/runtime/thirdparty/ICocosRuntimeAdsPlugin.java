/*
 * Contract for an ads plugin, joining activity callbacks and the ads interface with integer codes,
 * a callback setter and an SDK init hook.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

import com.elravik.framework.IActivityCallback;
import com.elravik.framework.InterfaceAds;

public interface ICocosRuntimeAdsPlugin extends IActivityCallback, InterfaceAds {
    /**
     * Result codes run consecutively from 0 to 7, with RESULT_CODE_USER set apart at 8000.
     */
    public final static int RESULT_CODE_AdsReceived = 0;
    public final static int RESULT_CODE_AdsShown = 1;
    public final static int RESULT_CODE_AdsDismissed = 2;
    public final static int RESULT_CODE_PointsSpendSucceed = 3;
    public final static int RESULT_CODE_PointsSpendFailed = 4;
    public final static int RESULT_CODE_NetworkError = 5;
    public final static int RESULT_CODE_UnknownError = 6;
    public final static int RESULT_CODE_OfferWallOnPointsChanged = 7;
    public final static int RESULT_CODE_USER = 8000;

    /**
     * Screen position codes 0 to 6, starting from center.
     */
    public final static int POS_CENTER = 0;
    public final static int POS_TOP = 1;
    public final static int POS_TOP_LEFT = 2;
    public final static int POS_TOP_RIGHT = 3;
    public final static int POS_BOTTOM = 4;
    public final static int POS_BOTTOM_LEFT = 5;
    public final static int POS_BOTTOM_RIGHT = 6;

    /**
     * Ad kind codes 0 to 3.
     */
    public final static int AD_TYPE_BANNER = 0;
    public final static int AD_TYPE_FULLSCREEN = 1;
    public final static int AD_TYPE_MOREAPP = 2;
    public final static int AD_TYPE_OFFERWALL = 3;

    /**
     * Takes the callback object the plugin reports its outcomes through.
     */
    public void setAdsPluginCallback(ICocosRuntimeAdsPluginCallback callback);
    public void initSDK();
}
