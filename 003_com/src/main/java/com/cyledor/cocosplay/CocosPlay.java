/*
 * Acts as the static entry point that sets up the SDK, launches hosted games and passes game-side
 * events back to the host app. A launch starts in runDemoGame or runFullGame, which record the
 * package and mode. runGame(Activity, ...) then shows a full-screen loading window, handles the
 * mobile-data and no-network cases, and asks CocosProtocolController for the GameInfo. The private
 * runGame hands that GameInfo to CocosPlayPrerunGame, whose callback calls openGame to start
 * GameActivity with an intent of paths and settings. All state lives in static fields shared by
 * these steps, and init must run first because most entry points return early while sContext is
 * null.
 */
package com.cyledor.cocosplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.cyledor.cocosplay.callback.AnalyseDownloadListener;
import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.callback.OnDownloadCancelListener;
import com.cyledor.cocosplay.callback.OnDownloadInMobileNetworkListener;
import com.cyledor.cocosplay.callback.OnGameExitListener;
import com.cyledor.cocosplay.callback.OnLoadingGameFailedListener;
import com.cyledor.cocosplay.callback.OnPreGameBackListener;
import com.cyledor.cocosplay.callback.OnPressBackInGameListener;
import com.cyledor.cocosplay.exception.AppUncaughtExceptionHandler;
import com.cyledor.cocosplay.floatwindow.DialogView;
import com.cyledor.cocosplay.floatwindow.LoadingView;
import com.cyledor.cocosplay.floatwindow.OnSuspensionWindowShowOrCloseListener;
import com.cyledor.cocosplay.floatwindow.SuspensionWindow;
import com.cyledor.cocosplay.protocol.CocosProtocolController;
import com.cyledor.cocosplay.protocol.GameListInfo;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.protocol.OnFileDownloadListener;
import com.cyledor.cocosplay.protocol.ProtocolCallback;
import com.cyledor.cocosplay.protocol.ResultInfo;
import com.cyledor.cocosplay.utils.BIUtils;
import com.cyledor.cocosplay.utils.CKLog;
import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.FileUtils;
import com.cyledor.cocosplay.utils.GameHallUtils;
import com.cyledor.cocosplay.utils.GameInfo;
import com.cyledor.cocosplay.utils.MemorySpaceUtils;
import com.cyledor.cocosplay.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CocosPlay游戏平台SDK
 */
public class CocosPlay {
    /**
     * Log tag passed to every CKLog call in this class.
     */
    public static String TAG = "CocosPlay";
    /**
     * Value returned by getVersion.
     */
    private static String sVersion = "1.1.9";
    /**
     * Defaults to true; addShortcut checks it, and openGame forwards it as
     * extra.generate.shortcut.
     */
    private static boolean sAutoAddShortcut = true;
    /**
     * When true, runGame asks the user before it requests game info over mobile data.
     */
    private static boolean sShowDialogInNetworkChange = true;
    /**
     * Set to true once the user accepts mobile-data download. runDemoGame and runFullGame reset
     * it, so each new launch asks again. openGame forwards it as extra.download.in.mobilenetwork.
     */
    private static boolean isDownloadingInMobileNetwork = false;
    /**
     * Only initFormGameActivity assigns this.
     */
    private static int sGameVersionCode;
    /**
     * Holds a GameModeEnum mode value. runDemoGame and runFullGame set it before the game-info
     * request sends it. The private runGame then replaces it with the mode carried by the returned
     * GameInfo.
     */
    private static int sGameMode;
    private static final int GAME_MODE_DEMO = GameModeEnum.TRY_FOR_2X.getMode();
    private static final int GAME_MODE_FULL = GameModeEnum.FULL_FOR_2X.getMode();
    /**
     * Anchors the floating windows and starts activities without NEW_TASK; wherever it is null,
     * the code falls back to sContext.
     */
    static Activity sActivity = null;
    /**
     * Application context; null means not initialized, and destroy resets it to null.
     */
    private static Context sContext = null;
    /**
     * Package name used by the BI events in the notify methods.
     */
    private static String sRunningGamePackageName = null;
    /**
     * Package currently loading, used by runDemoGame and runFullGame to ignore a second launch of
     * it. It is cleared when the loading window closes, when prerun starts, and in
     * initFormGameActivity.
     */
    static String sDownloadingGamePackageName = null;
    /**
     * Last list fetched by requestGameInfoList(listener); clearAllGameCache does nothing until it
     * is non-null.
     */
    private static List<GameInfo> sGameInfoList = null;
    /**
     * Set by the private runGame, read by openGame and by the MSG_PROCESS_OPEN_GAME case, and set
     * to null at the end of openGame.
     */
    static GameInfo sRunningGameInfo = null;
    private static int sRunningGameOrientation;
    /**
     * Plugin APK path that openGame sends as extra.dex.path; it is cleared after each openGame.
     */
    private static String sCurrentPluginApkPath = null;
    private static String sCAppId = null;
    /**
     * Demo listener for the current launch, or null for a full game; it supplies the demo-ended
     * dialog texts and receives the demo result.
     */
    static DemoGameEndedListener sDownloadGameListener;
    private static SuspensionWindow sLoadingWindow;
    static SuspensionWindow sDialogWindow;
    private static SuspensionWindow sDialogWindowOnGameBack;
    static Drawable sBgDrawable;
    static final String APPID = "YOUR_BI_APP_ID"; // BI统计使用的AppID
    /**
     * Created in init and released in destroy.
     */
    private static CocosPlayClientHostBridge mCocoBridgeinstance;
    private static AnalyseDownloadListener sAnalyseDownloadListener;
    private static OnGameExitListener sOnGameExitListener;
    private static OnPressBackInGameListener sOnPressBackInGameListener;
    private static OnDownloadCancelListener sOnDownloadCancelListener;
    private static OnLoadingGameFailedListener sOnLoadingGameFailedListener;
    private static OnPreGameBackListener sOnPreGameBackListener;
    private static OnDownloadInMobileNetworkListener sOnDownloadInMobileNetworkListener;
    /**
     * The handler answers this message by resuming the prerun download with the running game's
     * engine version.
     */
    public static final int MSG_PROCESS_OPEN_GAME = 0;
    private static final int MSG_HIDE_LOADING_VIEW = 1;
    private static final int MSG_SHOW_NETWORK_ERROR_DIALOG = 2;
    private static String sDemoEndedDialogContent;
    private static String sDemoEndedDialogBtnText;

    private static View sDialogViewOnGameBack;
    /**
     * Runs the delayed steps posted by runGame, requestGameInfoByPackage and openGame.
     */
    private static Handler sHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROCESS_OPEN_GAME:
                    // Reads sRunningGameInfo, so this message has to be handled before openGame
                    // sets that field to null.
                    CocosPlayPrerunGame.instance().processDownload(sRunningGameInfo.mEngineVersion);
                    break;
                case MSG_HIDE_LOADING_VIEW:
                    // openGame posts this 2 s after starting the game, so both windows stay on
                    // screen until the game activity is in front.
                    if (sDialogWindow != null) {
                        sDialogWindow.hide();
                    }

                    getLoadingDlg().hide();
                    break;
                case MSG_SHOW_NETWORK_ERROR_DIALOG:
                    // If the loading window was closed during the 3 s delay (cancelled, or the
                    // game already started), no error dialog appears.
                    if (!getLoadingDlg().isVisible())
                        return;
                    showCommonDlg(DialogView.TYPE_NETWORK_ERROR, new DialogView.OnButtonClickListener() {
                        @Override
                        public void onBtnRightClick(View v) {
                        }

                        @Override
                        public void onBtnLeftClick(View v) {
                            // The left button retries the whole launch with the saved activity,
                            // package, background and listener; the right button does nothing.
                            runGame(sActivity, sDownloadingGamePackageName, sBgDrawable, sDownloadGameListener);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Reset to false at each runGame. When true, openGame still clears its state but does not
     * start the game activity.
     */
    private static boolean isLoadingCanceled;

    /**
     * Lets other classes in the package post the MSG_ codes to the same handler.
     */
    static Handler getMsgHandler() {
        return sHandler;
    }

    /**
     * Everything here is static, so no instances are created.
     */
    private CocosPlay() {
    }

    /**
     * 获取当前CocosPlay SDK版本
     *
     * @return 版本号
     */
    public static String getVersion() {
        return sVersion;
    }

    /**
     * @param context 上下文
     * @return true=成功，false=失败
     */
    @Deprecated
    public static boolean init(Context context) {
        // Delegates with a fixed project id.
        return init(context, "000000");
    }

    /**
     * CocosPlay游戏平台SDK初始化初始化方法，使用此方法初始化可指定游戏存放路径。
     *
     * @param context  上下文
     * @param cAppId   项目编号
     * @param rootPath 游戏存放路径
     * @return true=成功，false=失败
     */
    public static boolean init(Context context, String cAppId, String rootPath) {
        // The root path is set before delegating, and it is set even when the SDK is already
        // initialized and init returns early.
        FileConstants.setRootPath(rootPath);
        return init(context, cAppId);
    }

    /**
     * CocosPlay游戏平台SDK初始化初始化方法
     *
     * @param context 上下文
     * @param cAppID  项目编号
     * @return true=成功，false=失败
     */
    public static boolean init(Context context, String cAppID) {
        // A repeat call changes nothing and still reports success, so a different project id is
        // ignored until destroy has set sContext back to null.
        if (sContext != null) {
            CKLog.e(TAG, "CocosPlay is already init");
            return true;
        }
        if (context == null) {
            CKLog.e(TAG, "context is (null)");
            return false;
        }
        CocosProtocolController.init(cAppID);
        CKLog.enableLogging(CocosConstants.getDebugMode());
        FileConstants.init(context);
        // An Activity is kept for windows and launches; with any other context, sActivity keeps
        // its previous value until runGame sets it.
        if (context instanceof Activity) {
            sActivity = (Activity) context;
        }
        sContext = context.getApplicationContext();
        // The id comes first: the crash folder lies under it.
        sCAppId = cAppID;
        AppUncaughtExceptionHandler.getInstance(sContext).init();
        mCocoBridgeinstance = CocosPlayClientHostBridge.initGetInstance(sContext);
        // The data directory must exist before the marker file is created inside it.
        FileUtils.ensureDirExists(FileConstants.getDataDir());
        FileUtils.createNoMediaFile();
        return true;
    }

    /**
     * 设置项目编号
     *
     * @param aCAppId 项目编号
     */
    static void setAppID(String aCAppId) {
        sCAppId = aCAppId;
    }

    /**
     * 获取项目编号
     *
     * @return 项目编号
     */
    public static String getCAppID() {
        return sCAppId;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * 获取CocosPlay游戏数据根目录
     *
     * @return CocosPlay游戏数据根目录
     */
    public static String getRootPath() {
        return FileConstants.getRootPath();
    }

    /**
     * 设置加载游戏弹窗已被取消标志
     *
     * @param isLoadingCanceled
     */
    public static void setLoadingCancelled(boolean isLoadingCanceled) {
        CocosPlay.isLoadingCanceled = isLoadingCanceled;
    }

    public static void setAutoAddShortcutEnabled(boolean enabled) {
        sAutoAddShortcut = enabled;
    }

    public static void setNetworkStatusPromptEnabled(boolean enabled) {
        sShowDialogInNetworkChange = enabled;
    }

    public static boolean getNetworkStatusPromptEnabled() {
        return sShowDialogInNetworkChange;
    }

    public static void setDownloadingInMobileNetworkEnabled(boolean enabled) {
        isDownloadingInMobileNetwork = enabled;
    }

    public static boolean isDownloadingInMobileNetwork() {
        return isDownloadingInMobileNetwork;
    }

    /**
     * 销毁CocosPlay
     *
     * @return 是否销毁成功
     */
    public static boolean destroy() {
        // Setting sContext to null first makes every isValidContext-guarded entry point return
        // early afterwards. Any exception during teardown is swallowed, so the result is always
        // true. Listeners and sActivity are left as they are.
        try {
            sContext = null;
            sCAppId = null;
            closeAllWindows();
            if (mCocoBridgeinstance != null) {
                mCocoBridgeinstance.destory();
                mCocoBridgeinstance = null;
            }
            CocosPlayMedia.instance().stop();
            // cancel(true) allows the running silent-download request to be interrupted.
            if (CocosPlaySilentDownloader.getCurrentRequestHandle() != null)
                CocosPlaySilentDownloader.getCurrentRequestHandle().cancel(true);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * 关闭所有窗口
     */
    public static void closeAllWindows() {
        // Both windows are dropped, so the next getLoadingDlg builds a new one; the back-press
        // dialog window is not touched.
        if (sDialogWindow != null) {
            sDialogWindow.hide();
            sDialogWindow = null;
        }
        if (sLoadingWindow != null) {
            sLoadingWindow.hide();
            sLoadingWindow = null;
        }
    }

    /**
     * 下载过程状态回调监听
     *
     * @param listener
     */
    public static void setAnalyseDownloadListener(AnalyseDownloadListener listener) {
        sAnalyseDownloadListener = listener;
    }

    public static AnalyseDownloadListener getAnalyseDownloadListener() {
        return sAnalyseDownloadListener;
    }

    /**
     * 当游戏结束或点击返回键回调
     *
     * @param aOnGameExitListener
     */
    public static void setOnGameExitListener(OnGameExitListener aOnGameExitListener) {
        sOnGameExitListener = aOnGameExitListener;
    }

    public static OnGameExitListener getOnGameExitListener() {
        return sOnGameExitListener;
    }

    /**
     * 游戏内点击返回键回调，只有当opengame的时候intent.putExtra
     * ("extra.handle.game.exit",isHandle);为true时才生效
     *
     * @param aOnPressBackInGameListener
     */
    public static void setOnPressBackInGameListener(OnPressBackInGameListener aOnPressBackInGameListener) {
        sOnPressBackInGameListener = aOnPressBackInGameListener;
    }

    public static OnPressBackInGameListener getOnPressBackInGameListener() {
        return sOnPressBackInGameListener;
    }

    /**
     * 下载过程取消下载回调
     *
     * @param onDownloadCancelListener
     */
    public static void setOnDownloadCancelListener(OnDownloadCancelListener onDownloadCancelListener) {
        sOnDownloadCancelListener = onDownloadCancelListener;
    }

    public static OnDownloadCancelListener getOnDownloadCancelListener() {
        return sOnDownloadCancelListener;
    }

    /**
     * 加载游戏失败
     *
     * @param onLoadingGameFailedListener
     */
    public static void setOnLoadingGameFailedListener(OnLoadingGameFailedListener onLoadingGameFailedListener) {
        sOnLoadingGameFailedListener = onLoadingGameFailedListener;
    }

    public static OnLoadingGameFailedListener getOnLoadingGameFailedListener() {
        return sOnLoadingGameFailedListener;
    }

    /**
     * SDK即将返回或用户强行返回时回调
     *
     * @param listener
     */
    public static void setOnPreGameBackListener(OnPreGameBackListener listener) {
        sOnPreGameBackListener = listener;
    }

    public static OnPreGameBackListener getOnPreGameBackListener() {
        return sOnPreGameBackListener;
    }

    /**
     * 使用流量提醒回调
     *
     * @param listener
     */
    public static void setOnDownloadInMobileNetworkListener(OnDownloadInMobileNetworkListener listener) {
        sOnDownloadInMobileNetworkListener = listener;
    }

    public static OnDownloadInMobileNetworkListener getOnDownloadInMobileNetworkListener() {
        return sOnDownloadInMobileNetworkListener;
    }

    /**
     * 下载游戏-单个文件下载进度监听
     *
     * @param intent
     */
    public static void notifyFileDownload(Intent intent) {
        // A missing action reads as -1 and falls through to default. Without an analyse listener
        // only the cancel action goes on, because it also notifies sOnDownloadCancelListener.
        final int action = intent.getIntExtra("action", -1);
        if (getAnalyseDownloadListener() == null && action != CocosPlayClientHostBridge.MESSAGE_DOWNLOAD_CANCEL) {
            return;
        }

        switch (action) {
            case CocosPlayClientHostBridge.MESSAGE_DOWNLOAD_START:
                String packageName = intent.getStringExtra("extra.package");
                getAnalyseDownloadListener().onDownloadStart(packageName);
                break;
            case CocosPlayClientHostBridge.MESSAGE_PROGRESS:
                long downloadSize = intent.getLongExtra("extra.downloadsize", 0L);
                // Missing sizes are reported as 0.
                long totalSize = intent.getLongExtra("extra.totalsize", 0L);
                getAnalyseDownloadListener().onProgress(downloadSize, totalSize);
                break;
            case CocosPlayClientHostBridge.MESSAGE_DOWNLOAD_SUCCESS:
                String fullPath = intent.getStringExtra("extra.fullpath");
                getAnalyseDownloadListener().onDownloadSuccess(fullPath);
                break;
            case CocosPlayClientHostBridge.MESSAGE_DOWNLOAD_FAILED:
                String failMsg = intent.getStringExtra("extra.failmsg");
                getAnalyseDownloadListener().onDownloadFailed(failMsg);
                break;
            case CocosPlayClientHostBridge.MESSAGE_RETRY:
                getAnalyseDownloadListener().onRetry();
                break;
            case CocosPlayClientHostBridge.MESSAGE_DOWNLOAD_CANCEL:
                // This case alone is reached without an analyse listener, so the listener is
                // checked again here.
                if (getAnalyseDownloadListener() != null) {
                    getAnalyseDownloadListener().onDownloadCancel();
                }
                // The extra defaults to true; a sender sets it to false to keep the cancel from
                // reaching the host's cancel listener.
                if (intent.getBooleanExtra("extra.game.to.notify.if.download.canceled", true) && sOnDownloadCancelListener != null) {
                    sOnDownloadCancelListener.onCancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取正在运行的游戏版本号
     *
     * @return 版本号
     */
    public static int getGameVersionCode() {
        return sGameVersionCode;
    }

    /**
     * 获取正在运行游戏的游戏模式
     *
     * @return 游戏模式。可以是Demo加载、完整游戏加载
     */
    public static int getGameMode() {
        return sGameMode;
    }

    /**
     * 获取正在运行的游戏信息
     *
     * @return 游戏信息实体类
     */
    public static GameInfo getRunningGameInfo() {
        return sRunningGameInfo;
    }

    /**
     * 打开聚合游戏入口
     *
     * @param context 上下文
     */
    public static void enterGameChannel(Context context) {
        GameHallUtils.enterGameChannel(context);
    }

    /**
     * 清理所有游戏的缓存信息
     */
    public static void clearAllGameCache() {
        // Returns without deleting anything unless a game list has been fetched in this session.
        if (sGameInfoList == null) {
            CKLog.e(TAG, "Game list is empty!");
            return;
        }

        // 删除Game/文件夹
        FileUtils.deleteFile(FileConstants.getGamesDir());
        // 删除Download/文件夹
        FileUtils.deleteFile(FileConstants.getDownloadDir());
        // 删除所有系统数据，如启动数据，模式数据等
        FileUtils.deleteFile(FileConstants.getSystemDataPath());
        
        // The patch library file is deleted along with the game, download and system-data folders.
        FileUtils.deleteFile(FileConstants.getPatchLibFile());
        
        Utils.showToast(sContext, "Cache cleared!");
    }

    /**
     * 根据游戏包名清理对应游戏缓存信息
     *
     * @param gamePackageName 游戏包名
     */
    public static void clearGameCache(String[] gamePackageName) {
        // Each element goes through the single-name overload, so null or empty names are logged
        // and skipped; a null array throws NullPointerException.
        for (String packageName : gamePackageName) {
            clearGameCache(packageName);
        }
    }

    /**
     * 根据游戏包名清理对应游戏缓存信息
     *
     * @param gamePackageName 游戏包名
     */
    public static void clearGameCache(String gamePackageName) {
        if (TextUtils.isEmpty(gamePackageName)) {
            CKLog.e(TAG, "Game package name list is empty!");
            return;
        }
        // The toast shows only when deleteFile reports success.
        if (FileUtils.deleteFile(FileConstants.getGameRootPath(gamePackageName))) {
            Utils.showToast(sContext, "Game: (" + gamePackageName + ") deleted.");
        }
    }

    /**
     * 判断手机里是否有扩展存储卡
     *
     * @return true=有，false=没有
     */
    private static boolean hasExternalStorage() {
        // The user is told to insert an SD card, and the caller abandons the launch.
        if (!MemorySpaceUtils.hasExternalStorage()) {
            Utils.showToast(sContext, "请插入SD卡才可进入游戏");
            return false;
        }
        return true;
    }

    /**
     * 运行Demo游戏<br>
     *
     * @param activity              主入口Activity
     * @param packageName           运行游戏包名
     * @param bgDrawable            自定义loading背景
     * @param demoGameEndedListener Demo结束回调监听
     */
    public static void runDemoGame(Activity activity, String packageName, Drawable bgDrawable, final DemoGameEndedListener demoGameEndedListener) {
        // BI is set up before the storage check, so it is initialized even when the launch stops
        // there.
        BIUtils.init(activity, APPID, sCAppId);

        if (!hasExternalStorage()) return;

        // The comparison ignores case, so a tap on "com.Game.A" while "com.game.a" is loading
        // returns silently.
        if (sDownloadingGamePackageName != null && sDownloadingGamePackageName.equalsIgnoreCase(packageName)) {
            return;
        }

        BIUtils.onStartToRunGame(packageName, GameModeEnum.TRY_FOR_2X);
        sDownloadingGamePackageName = packageName;
        sGameMode = GAME_MODE_DEMO;
        // Cleared so the new launch asks about mobile data again.
        isDownloadingInMobileNetwork = false;
        runGame(activity, packageName, bgDrawable, demoGameEndedListener);
    }


    /**
     * 运行完整游戏
     *
     * @param activity    主入口Activity
     * @param packageName 运行游戏包名
     * @param bgDrawable  自定义loading背景
     */
    public static void runFullGame(Activity activity, String packageName, Drawable bgDrawable) {
        BIUtils.init(activity, APPID, sCAppId);

        if (!hasExternalStorage()) return;

        if (sDownloadingGamePackageName != null && sDownloadingGamePackageName.equalsIgnoreCase(packageName)) {
            return;
        }

        BIUtils.onStartToRunGame(packageName, GameModeEnum.FULL_FOR_2X);
        sDownloadingGamePackageName = packageName;
        sGameMode = GAME_MODE_FULL;
        isDownloadingInMobileNetwork = false;
        runGame(activity, packageName, bgDrawable, null);
    }

    /**
     * 通过游戏包名开启游戏
     *
     * @param bgDrawable  自定义加载界面背景图片
     * @param packageName 游戏包名
     * @param listener    Demo结束回调监听
     */
    static void runGame(Activity activity, final String packageName, Drawable bgDrawable, final DemoGameEndedListener listener) {
        // Without init nothing happens, including the loading window.
        if (!isValidContext()) return;

        // This first orientation comes from the supplied drawable. It can be replaced by a cached
        // background in updateGameBg and later by GameInfo.mOrientation.
        sRunningGameOrientation = Utils.getOrientationFromDrawable(bgDrawable);// 设置横竖屏方向

        sActivity = activity;
        sBgDrawable = bgDrawable;
        sDownloadGameListener = listener;
        isLoadingCanceled = false;


        // The window is hidden and rebuilt so it uses the new drawable and orientation. Any cached
        // background for this package then replaces the drawable at full size (sample size 1).
        getLoadingDlg().hide();
        updateLoadingDlg(sBgDrawable, sRunningGameOrientation);
        updateGameBg(FileConstants.getGameBgPath(packageName), 1);
        getLoadingDlg().show();

        sDownloadingGamePackageName = packageName;
        // 使用流量下载的相关逻辑
        if (Utils.getAPNType(sContext) == Utils.TYPE_MOBILE && sShowDialogInNetworkChange && !isDownloadingInMobileNetwork) {
            // 是否使用流量下载的回调处理逻辑
            showCommonDlg(DialogView.TYPE_MOBILE_NETWORK, new DialogView.OnButtonClickListener() {
                // Accepting sets the flag and only then sends the request. Declining leaves the
                // loading window up with no request; closing it clears
                // sDownloadingGamePackageName.
                @Override
                public void onBtnRightClick(View v) {
                    isDownloadingInMobileNetwork = true;
                    requestGameInfoByPackage(packageName, listener);
                }

                @Override
                public void onBtnLeftClick(View v) {
                }
            });
            // Returning here holds the request back until the user chooses.
            return;
        }
        // 无网络逻辑
        if (Utils.getAPNType(sContext) == Utils.NO_NETWORK) {
            // With no network no request is sent; the error dialog appears after 3 s if the
            // loading window is still visible.
            sHandler.sendEmptyMessageDelayed(MSG_SHOW_NETWORK_ERROR_DIALOG,
                    3000L);// 延迟处理
            return;
        }
        requestGameInfoByPackage(packageName, listener);

    }

    private static void requestGameInfoByPackage(String packageName, final DemoGameEndedListener listener) {
        // The mode set by runDemoGame or runFullGame decides which variant the server returns.
        int gameMode = sGameMode;
        CocosProtocolController.requestGameInfoByChannelPackage(packageName, gameMode,
                new ProtocolCallback<GameInfo>() {

                    @Override
                    public void onSuccessed(GameInfo result) {
                        // A result that arrives after the loading window was closed or cancelled
                        // is dropped, so the game does not start.
                        if (sLoadingWindow == null || !sLoadingWindow.isVisible())
                            return;
                        runGame(result, listener);
                    }

                    @Override
                    public void onFailed(ResultInfo error) {
                        // A failed request gets the same delayed network-error dialog as having no
                        // network.
                        sHandler.sendEmptyMessageDelayed(MSG_SHOW_NETWORK_ERROR_DIALOG,
                                3000L);
                    }
                });
    }

    /**
     * 根据游戏信息开启游戏
     *
     * @param gameInfo 游戏信息实体类
     */
    public static void runGame(GameInfo gameInfo) {
        // A null dexPath makes the private runGame take the plugin path from the package name.
        runGame(gameInfo, null, null);
    }

    /**
     * 根据游戏信息开启游戏，可以开启Demo，带Demo回调监听
     *
     * @param gameInfo
     * @param demoGameEndedListener
     */
    public static void runGame(GameInfo gameInfo, DemoGameEndedListener demoGameEndedListener) {
        runGame(gameInfo, null, demoGameEndedListener);
    }

    // 真正运行游戏的地方
    private static void runGame(GameInfo aGameInfo, String dexPath, DemoGameEndedListener listener) {
        // All public GameInfo launches pass through here, so this check covers them.
        if (!isValidContext()) {
            CKLog.e(TAG, "Invalid context! Was CocosPlay.init invoked?");
            return;
        }

        // This is assigned before the null check, so a null argument also clears the previous game
        // info.
        sRunningGameInfo = aGameInfo;
        if (sRunningGameInfo == null) {
            Utils.showToast(sContext, "Could not find the game!");
            return;
        }
        sRunningGamePackageName = aGameInfo.mPackageName;
        sRunningGameOrientation = aGameInfo.mOrientation;
        // The mode in the GameInfo replaces the demo or full choice made earlier.
        sGameMode = aGameInfo.mGameMode.getMode();
        sDownloadGameListener = listener;

        // Clearing this lets the same package be launched again once prerun has begun.
        sDownloadingGamePackageName = null;
        if (dexPath != null) {
            sCurrentPluginApkPath = dexPath;
        } else {
            sCurrentPluginApkPath = FileConstants.getPluginApkPath(sRunningGameInfo.mPackageName);
        }

        // The GameInfo overloads arrive without the loading window, which the game download needs
        // visible.
        getLoadingDlg().show();
        // 预运行游戏，完成后开启游戏
        CocosPlayPrerunGame.instance().start(sContext, sRunningGamePackageName, sCurrentPluginApkPath, sRunningGameInfo, sGameMode, new OnCallbackListener<Boolean>() {
            @Override
            public void onCallBack(Boolean object) {
                // 开启游戏
                openGame();
            }
        });
    }

    /**
     * If the file does not exist, nothing changes. An OutOfMemoryError retries with sampleSize one
     * higher (1, then 2, then 3, and so on) until decoding succeeds or another exception is
     * printed. Callers must build sLoadingWindow first, because the result is set straight onto
     * its root view.
     */
    static void updateGameBg(String bgFilePath, int sampleSize) {
        if (!new File(bgFilePath).exists()) return;

        try {
            BitmapDrawable bgDrawable = Utils.getDrawable(sContext, bgFilePath, sampleSize, 4);
            // 统一改为和原图一直的密度
            bgDrawable.setTargetDensity(bgDrawable.getBitmap().getDensity());

            // Orientation is taken again from the cached image, so a landscape cached background
            // overrides the orientation from the drawable the host passed in.
            sRunningGameOrientation = Utils.getOrientationFromDrawable(bgDrawable);

            sBgDrawable = bgDrawable;
            sLoadingWindow.getRootView().setBackgroundDrawable(sBgDrawable);
        } catch (OutOfMemoryError e) {
            updateGameBg(bgFilePath, sampleSize + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 开启游戏
    private static void openGame() {
        // Reached from the prerun callback; it stops if destroy ran in the meantime.
        if (!isValidContext()) return;
        // 把背景图存在本地
        FileUtils.saveBitmap(sRunningGameInfo.mPackageName, Utils.drawableToBitmap(sContext, sBgDrawable));
        BIUtils.onOpenV2GameEvent(sRunningGameInfo.mPackageName,
                sRunningGameInfo.mGameMode);

        Intent intent;
        // With an Activity, CLEAR_TOP reuses an existing GameActivity. From the application
        // context Android requires NEW_TASK, and MULTIPLE_TASK is added to it.
        if (sActivity != null) {
            intent = new Intent(sActivity, GameActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(sContext, GameActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        // addShortcut reads extra.game.name, extra.package and extra.icon.link back from an intent
        // of this shape, so these key names have to stay in step.
        intent.putExtra("extra.start.form.cocosplay", true);
        intent.putExtra("extra.dex.path", sCurrentPluginApkPath);
        intent.putExtra("extra.game.mode", sGameMode);
        intent.putExtra("extra.cappid", sCAppId);
        intent.putExtra("extra.package", sRunningGameInfo.mPackageName);
        intent.putExtra("extra.orientation", sRunningGameOrientation);
        intent.putExtra("extra.game.name", sRunningGameInfo.mGameName);
        intent.putExtra("extra.game.version.code", sRunningGameInfo.mGameVersionCode);
        intent.putExtra("extra.dex.optpath", FileConstants.getGameDexPath());
        intent.putExtra("extra.lib.path", FileConstants.getGameLibsPath(sRunningGameInfo.mPackageName));
        intent.putExtra("extra.download.in.mobilenetwork", isDownloadingInMobileNetwork);
        intent.putExtra("extra.icon.link", sRunningGameInfo.mIconLink);
        intent.putExtra("extra.generate.shortcut", sAutoAddShortcut);
        intent.putExtra("extra.game.rootpath", FileConstants.getRootPath());

        // 创建文件夹
        FileUtils.ensureDirExists(FileConstants.getGameDexPath());
        // The game is told to hand back-presses to the host only when a back-press listener is
        // registered.
        if (sOnPressBackInGameListener != null) {
            intent.putExtra("extra.handle.game.exit", true);
        }
        // The demo dialog texts are kept in static fields and also put into the intent, and only
        // for launches that have a demo listener.
        if (sDownloadGameListener != null) {
            setDemoEndedDialogContent(sDownloadGameListener.getDialogContent());
            setDemoEndedDialogBtnText(sDownloadGameListener.getDialogBtnText());
            intent.putExtra("extra.demo.ended.dialog.content", getDemoEndedDialogContent());
            intent.putExtra("extra.demo.ended.dialog.btn.text", getDemoEndedDialogBtnText());
        }
        // A mobile-data or error dialog left from loading is dropped before the game appears.
        if (sDialogWindow != null) {
            sDialogWindow.hide();
            sDialogWindow = null;
        }


        // Cancellation is checked after the intent is built, so the cleanup below runs either way.
        if (!isLoadingCanceled) {// 加载游戏过程没取消
            if (sActivity != null) {
                sActivity.startActivity(intent);
                sActivity.overridePendingTransition(0, 0);
            } else {
                sContext.startActivity(intent);
            }
        }

        // After this, a late MSG_PROCESS_OPEN_GAME would find no game info.
        sRunningGameInfo = null;
        sCurrentPluginApkPath = null;

        sHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING_VIEW, 2000);
    }

    /**
     * Returns if the shortcut is already recorded for the package or auto-adding is off. Otherwise
     * it deletes any old icon, downloads the icon again, and adds the shortcut only on success. On
     * failure nothing is recorded, so a later call tries again.
     */
    static void addShortcut(final Intent intent) {
        final String appName = intent.getStringExtra("extra.game.name");
        final String pkgName = intent.getStringExtra("extra.package");
        final String iconLink = intent.getStringExtra("extra.icon.link");

        CKLog.d("addShortcut", "addShortcut");
        if (Utils.isShortcutAdded(sContext, pkgName) || !sAutoAddShortcut)
            return;

        CKLog.d("addShortcut", "addShortcut to add");

        final String iconPath = FileConstants.getGameIconPath(pkgName);
        try {
            boolean removed = FileUtils.deleteFile(new File(iconPath));
            CKLog.d("addShortcut", "addShortcut remove icon=" + removed);
        } catch (IOException e) {
            e.printStackTrace();
        }

        CocosProtocolController.downloadFile(iconLink, iconPath, new OnFileDownloadListener() {

            @Override
            public void onRetry() {

            }

            @Override
            public void onProgress(long downloadSize, long totalSize) {

            }

            @Override
            public void onDownloadSuccess(String fullPath) {
                CKLog.d("addShortcut", "addShortcut onDownloadSuccess start");
                DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inTargetDensity = dm.densityDpi;
                opts.inScreenDensity = dm.densityDpi;
                opts.inDensity = 420; // anything you want as long as both
                // targetDensity and screenDensity are the same
                Bitmap bitmap = BitmapFactory.decodeFile(fullPath, opts);

                // The shortcut intent is marked as not started from the SDK, unlike the launch
                // intent.
                intent.putExtra("extra.start.form.cocosplay", false);
                Utils.addShortcut(sContext, intent, appName, bitmap);

                // Recording the package stops later launches from adding a second shortcut.
                Utils.setShortcutAdded(sContext, pkgName);
                CKLog.d("addShortcut", "addShortcut111 onDownloadSuccess finish");
            }

            @Override
            public void onDownloadStart(String packageName) {

            }

            @Override
            public void onDownloadFailed(String errorMessage) {
            }

            @Override
            public void onDownloadCancel() {

            }
        });
    }

    static void setDemoEndedDialogContent(String demoEndedDialogContent) {
        sDemoEndedDialogContent = demoEndedDialogContent;
    }

    public static String getDemoEndedDialogContent() {
        return sDemoEndedDialogContent;
    }

    static void setDemoEndedDialogBtnText(String demoEndedDialogBtnText) {
        sDemoEndedDialogBtnText = demoEndedDialogBtnText;
    }

    public static String getDemoEndedDialogBtnText() {
        return sDemoEndedDialogBtnText;
    }

    /**
     * Any result other than ACCEPT counts as a rejection.
     */
    static void notifyDownloadInMobileNetwork(int result) {
        if (sOnDownloadInMobileNetworkListener != null) {
            if (result == CocosConstants.ACCEPT) {
                sOnDownloadInMobileNetworkListener.onAccept();
            } else {
                sOnDownloadInMobileNetworkListener.onReject();
            }
        }
    }

    /**
     * Does nothing before init. The count event is sent for every result; only the download-APK
     * and exit codes also send the outcome event and call the demo listener.
     */
    static void notifyDemoEnded(int result) {
        if (!isValidContext()) {
            CKLog.e(TAG, "Invalid  context! Was CocosPlay.init invoked?");
            return;
        }

        BIUtils.onDemoEndedCountEvent(sRunningGamePackageName, GameModeEnum.from(sGameMode));

        if (result == CocosPlayClientHostBridge.MESSAGE_DEMO_END_DOWNLOAD_APK) {
            BIUtils.onDemoEndedEvent(sRunningGamePackageName, GameModeEnum.from(sGameMode), true);
            BIUtils.onEnterGameEndedEvent();
            processDownloadGameRequest(false);
        } else if (result == CocosPlayClientHostBridge.MESSAGE_DEMO_END_EXIT) {
            BIUtils.onDemoEndedEvent(sRunningGamePackageName, GameModeEnum.from(sGameMode), false);
            BIUtils.onEnterGameEndedEvent();
            processDownloadGameRequest(true);
        }
    }

    /**
     * Sends the back-to-exit BI event, then notifies the host's exit listener if one is set.
     */
    static void notifyGameBackToExit() {
        BIUtils.onGameBackEvent(sRunningGamePackageName, GameModeEnum.from(sGameMode), true);
        if (sOnGameExitListener != null) {
            sOnGameExitListener.onGameExit();
        }
    }

    static void notifyPressBackInGame() {
        if (sOnPressBackInGameListener != null) {
            sOnPressBackInGameListener.onPressBack();
        }
    }

    /**
     * A back-press while the game is loading counts as a download cancel for the host.
     */
    static void notifyLoadingBackInGame() {
        if (sOnDownloadCancelListener != null) {
            sOnDownloadCancelListener.onCancel();
        }
    }

    /**
     * 关闭游戏
     */
    public static void closeGame() {
        // Passes the close request to the game side through the host-client bridge.
        CocosPlayHostClientBridge.notifyClientColseGame(CocosPlay.getContext());
    }

    /**
     * inGame picks which of the two no-network BI events is sent.
     */
    static void notifyNoNetworkToExit(boolean inGame) {
        if (inGame) {
            BIUtils.onNoNetworkInGameEvent(sRunningGamePackageName, GameModeEnum.from(sGameMode), false);
        } else {
            BIUtils.onNoNetworkEvent(sRunningGamePackageName, GameModeEnum.from(sGameMode), false);
        }
    }

    /**
     * Uses the package and mode passed in rather than the static fields. Results other than begin
     * and end are ignored.
     */
    static void notifyGameEnded(String pkg, int gameMode, int result) {
        if (result == CocosPlayClientHostBridge.MESSAGE_ENTER_GAME_BEGIN) {
            BIUtils.onEnterGameEvent(pkg, GameModeEnum.from(gameMode));
        } else if (result == CocosPlayClientHostBridge.MESSAGE_ENTER_GAME_END) {
            BIUtils.onEnterGameEndedEvent();
            if (sOnGameExitListener != null) {
                sOnGameExitListener.onGameExit();
            }
        }
    }

    /**
     * Demo结束回调处理
     *
     * @param isGameExit
     */
    private static void processDownloadGameRequest(boolean isGameExit) {
        // Full-game launches pass a null listener, so a demo-end message then only shows a toast.
        if (sDownloadGameListener != null) {
            if (isGameExit) {
                sDownloadGameListener.onGameExit();
            } else {
                // 开始Demo下一步操作
                sDownloadGameListener.onNextStep();
            }
        } else {
            Utils.showToast(sContext, "未找到下载资源！");
        }
    }

    /**
     * 判断上下文是否为空
     *
     * @return false=为空，ture=不为空
     */
    private static boolean isValidContext() {
        // The shared guard for entry points that need init; it logs and returns false when
        // sContext is null.
        if (sContext == null) {
            CKLog.e(TAG, "Invalid context, was 'CocosPlay.getInstance().init(context)' invoked?");
            return false;
        }
        return true;
    }

    /**
     * 通过CocosPlay后台获取游戏列表
     *
     * @param pageIndex 当前页数
     * @param pageSize  每页显示数
     * @param listener  获取游戏列表完毕监听
     */
    public static void requestGameInfoList(final int pageIndex, final int pageSize, final RequestGameInfoListListener listener) {
        // Pages start at 0 and both bounds are clamped. With 25 games and pageSize 10, pageIndex 2
        // gives items 20 to 24 and pageIndex 3 gives an empty list. The page is copied into a new
        // ArrayList, not handed over as a view.
        requestGameInfoList(new RequestGameInfoListListener() {

            @Override
            public void onSuccessOfRequestGameInfoList(List<GameInfo> aGameInfoList) {
                int fromIndex = Math.min(pageIndex * pageSize, aGameInfoList.size());
                int toIndex = Math.min(fromIndex + pageSize, aGameInfoList.size());
                listener.onSuccessOfRequestGameInfoList(new ArrayList<GameInfo>(aGameInfoList.subList(fromIndex,
                        toIndex)));
            }

            @Override
            public void onFailureOfRequestGameInfoList() {
                listener.onFailureOfRequestGameInfoList();
            }
        });
    }

    /**
     * 通过CocosPlay后台获取游戏列表
     *
     * @param listener 获取游戏列表完毕监听
     */
    public static void requestGameInfoList(final RequestGameInfoListListener listener) {
        // Before init the listener is never called.
        if (!isValidContext())
            return;
        CocosProtocolController.requestGameList(new ProtocolCallback<GameListInfo>() {

            @Override
            public void onSuccessed(GameListInfo result) {
                // Cached for clearAllGameCache before the listener receives it.
                sGameInfoList = result.getListGames();
                listener.onSuccessOfRequestGameInfoList(sGameInfoList);
            }

            @Override
            public void onFailed(ResultInfo error) {
                listener.onFailureOfRequestGameInfoList();
            }
        });
    }

    /**
     * 获取CocosPlay加载图界面
     *
     * @return 加载图界面
     */
    public static SuspensionWindow getLoadingDlg() {
        // Built on first use with the current drawable and orientation.
        if (sLoadingWindow == null) {
            sLoadingWindow = updateLoadingDlg(sBgDrawable, sRunningGameOrientation);
        }
        return sLoadingWindow;
    }

    /**
     * Any existing window is hidden and replaced, never reused. The view uses the application
     * context while the window is attached through sActivity.
     */
    private static SuspensionWindow updateLoadingDlg(Drawable bgDrawable, int gameOrientation) {
        if (sLoadingWindow != null) {
            sLoadingWindow.hide();
            sLoadingWindow = null;
        }
        LoadingView loadingView = new LoadingView(sContext);
        sLoadingWindow = new SuspensionWindow(sActivity, loadingView, 0, 0, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true, true, true, false, true, false, gameOrientation);
        loadingView.setCurrentFloatWindow(sLoadingWindow);
        sLoadingWindow.getRootView().setBackgroundDrawable(bgDrawable);
        sLoadingWindow.setShowOrCloseListener(new OnSuspensionWindowShowOrCloseListener() {

            @Override
            public void onSuspensionWindowShow() {
            }

            @Override
            public void onSuspensionWindowClose() {
                // Closing the loading window, by the user or in code, allows the same package to
                // be launched again.
                sDownloadingGamePackageName = null;
            }
        });
        return sLoadingWindow;
    }

    /**
     * Rebuilds the static state from values GameActivity supplies. A leftover loading window is
     * removed and its package guard cleared by hand, and any dialog is dropped.
     */
    static void initFormGameActivity(Activity activity, Drawable bgDrawable, int gameMode, String gamePkg, int versionCode, int gameOrientation) {
        sActivity = activity;
        sContext = sActivity.getApplicationContext();
        sBgDrawable = bgDrawable;
        sRunningGameOrientation = gameOrientation;
        sGameMode = gameMode;
        sRunningGamePackageName = gamePkg;
        sGameVersionCode = versionCode;
        if (sLoadingWindow != null) {
            sLoadingWindow.hide();
            sLoadingWindow = null;
            sDownloadingGamePackageName = null;
        }
        if (sDialogWindow != null) {
            sDialogWindow.hide();
            sDialogWindow = null;
        }
    }

    /**
     * 重启游戏
     */
    static void restartGame(int pid, Intent intent) {
        // Starts the intent, kills the given process, then starts the intent again, choosing each
        // time between sActivity and sContext.
        if (sActivity != null) {
            sActivity.startActivity(intent);
            sActivity.overridePendingTransition(0, 0);
        } else {
            sContext.startActivity(intent);
        }

        android.os.Process.killProcess(pid);
        if (sActivity != null) {
            sActivity.startActivity(intent);
            sActivity.overridePendingTransition(0, 0);
        } else {
            sContext.startActivity(intent);
        }
    }

    /**
     * 设置游戏方向
     *
     * @param orientation 游戏方向
     */
    static void setGameOrientation(int orientation) {
        CocosPlay.sRunningGameOrientation = orientation;
    }

    public static void setDialogViewOnGameBack(View view) {
        sDialogViewOnGameBack = view;
    }

    public static View getDialogViewOnGameBack() {
        return sDialogViewOnGameBack;
    }

    /**
     * The host's pre-back listener runs first. A previous back dialog is hidden and a new window
     * is built, and setDialogViewOnGameBack must already have supplied its view.
     */
    public static SuspensionWindow showDialogOnGameBack() {
        if (sOnPreGameBackListener != null) {
            sOnPreGameBackListener.onPreGameBack();
        }
        if (sDialogWindowOnGameBack != null) {
            sDialogWindowOnGameBack.hide();
        }
        sDialogWindowOnGameBack = new SuspensionWindow(sActivity, sDialogViewOnGameBack, 0, 0, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true, true, true, false, true, false,
                sRunningGameOrientation);
        sDialogWindowOnGameBack.show();
        return sDialogWindowOnGameBack;
    }

    public static void closeDialogOnGameBack() {
        // The window is hidden but its reference is kept until the next showDialogOnGameBack
        // replaces it.
        if (sDialogWindowOnGameBack != null) {
            sDialogWindowOnGameBack.hide();
        }
    }

    /**
     * 显示普通错误警告提示窗口
     *
     * @param dlgType 提示窗口类型（网络错误窗口，无网络消息框）
     */
    public synchronized static SuspensionWindow showCommonDlg(int dlgType) {
        return showCommonDlg(dlgType, null);
    }

    public synchronized static SuspensionWindow showCommonDlg(int dlgType, DialogView.OnButtonClickListener onBtnClickListener) {
        // If the visible dialog allows auto-hide, it is replaced. Otherwise it is returned as it
        // is, and the new type and listener are ignored. The cast holds because this method is the
        // only place that assigns sDialogWindow.
        if (sDialogWindow != null && sDialogWindow.isVisible()) {
            if (((DialogView) sDialogWindow.getRootView()).isAutoHideBeforeShowEnabled()) {
                sDialogWindow.hide();
                sDialogWindow = null;
            } else {
                return sDialogWindow;
            }
        }
        DialogView dialogView = new DialogView(sActivity);
        sDialogWindow = new SuspensionWindow(sActivity, dialogView, 0, 0, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true, true, true, false, true, false, sRunningGameOrientation);
        dialogView.update(dlgType);
        dialogView.setOnButtonClickListener(onBtnClickListener);
        dialogView.setCurrentFloatWindow(sDialogWindow);
        // Linking the loading window creates one if none exists.
        dialogView.setLoadingFloatWindow(getLoadingDlg());
        sDialogWindow.show();
        return sDialogWindow;
    }

    /**
     * 根据类名运行Activity（宿主客户端供CocosPlay使用的一个方法）
     *
     * @param pkgName 主入口Activity的包名
     * @param cls     类名（包名+类名）
     */
    public static void startHostActivityByClassName(String pkgName, String cls) {
        Intent intent = new Intent();
        intent.setClassName(pkgName, cls);
        // Launching from the application context needs NEW_TASK; launching from an Activity does
        // not.
        if (sActivity != null) {
            sActivity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(intent);
        }
    }

    public static String getRunningGamePackageName() {
        return sRunningGamePackageName;
    }

    public static void setRunningGamePackageName(String runningGamePackageName) {
        CocosPlay.sRunningGamePackageName = runningGamePackageName;
    }

    // ==========================关于声音===================================
    /**
     * 设置加载游戏过程中是否播放声音
     *
     * @param loadingMusicPlayEnabled
     */
    public static void setLoadingMusicPlayEnabled(boolean loadingMusicPlayEnabled, String loadingMusicUrl) {
        // Passed straight to the prerun component, which owns the loading music.
        CocosPlayPrerunGame.instance().setLoadingMusicPlayEnabled(loadingMusicPlayEnabled, loadingMusicUrl);
    }

    /**
     * 设置加载游戏过程中是否显示背景图
     *
     * @param loadingBackGroundShowEnabled
     */
    public static void setLoadingBgShowEnabled(boolean loadingBackGroundShowEnabled) {
        CocosPlayPrerunGame.instance().setLoadingBgShowEnabled(loadingBackGroundShowEnabled);
    }

    /**
     * 在调用Activity的onPause时暂停播放声音
     */
    public static void pause() {
        // Pairs with resume; the host calls it from its Activity's onPause.
        CocosPlayMedia.instance().pause();
    }

    /**
     * 在调用Activity的onResume时恢复播放声音
     */
    public static void resume() {
        CocosPlayMedia.instance().resume();
    }

    // ====================== 内部接口===================================
    /**
     * 获取游戏列表
     */
    public interface RequestGameInfoListListener {
        /**
         * 获取游戏列表成功回调
         *
         * @param gameInfoList
         */
        public void onSuccessOfRequestGameInfoList(List<GameInfo> gameInfoList);

        /**
         * 获取游戏列表失败回调
         */
        public void onFailureOfRequestGameInfoList();
    }

    /**
     * Demo完成的回调监听
     */
    public interface DemoGameEndedListener {
        /**
         * Demo结束下一操作需要再去跳转并开启新的Cocoplay游戏的完整接口的时候调用
         */
        public void onNextStep();

        /**
         * Demo结束下一操作为退出当前游戏的时候调用
         */
        public void onGameExit();

        /**
         * 获取Demo结束弹出框自定义内容
         *
         * @return 弹出框自定义内容
         */
        public String getDialogContent();

        /**
         * 获取Demo结束弹出框内确认按钮自定义内容文字
         *
         * @return 确认按钮自定义内容文字
         */
        public String getDialogBtnText();
    }

}
