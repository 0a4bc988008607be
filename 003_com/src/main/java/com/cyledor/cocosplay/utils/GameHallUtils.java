/*
 * Handles entry into the game hall. enterGameChannel stores the context and data directory and
 * fetches the remote hall config. When the locally recorded version matches the config it starts
 * GameHallActivity at once; otherwise it first downloads the hall APK. Download callbacks post
 * messages to sEventHandler. On success the handler records the new version and starts the
 * activity; on failure or cancel it clears the downloader and shows a toast. All state is static
 * and shared by this one flow, and the remote version, URL and size must be filled from the config
 * before downloadGameHall runs.
 */
package com.cyledor.cocosplay.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cyledor.cocosplay.CocosConstants;
import com.cyledor.cocosplay.GameHallActivity;
import com.cyledor.cocosplay.HttpClient2;
import com.cyledor.cocosplay.JsonResponseHandler;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理接入游戏大厅
 */
public class GameHallUtils
{

    public static final String TAG = "GameHallUtils";

    /**
     * The next three fields are filled by initGameHallInfo from the config response. The version
     * is also written to the local version file after a successful download.
     */
    private static String sRemoteGameHallVersion = null;
    private static String sUrlGameHallZip = null;
    private static int sGamehallSize = 0;
    private static Downloader sGameHallDownloader = null;
    
    /**
     * Set on every enterGameChannel call and used later for the toasts, the download and the
     * activity launch.
     */
    private static Context sContext;
    private static String sDataDir;

    private static HttpClient2 sHttpClient = new HttpClient2();
    
    /**
     * EVENT_UPDATE_PLAYER travels in msg.what, and SUCCESS, FAILURE and CANCEL travel in msg.arg1.
     */
    private static final int EVENT_UPDATE_PLAYER = 0;
    private static final int SUCCESS = 10;
    private static final int FAILURE = 11;
    private static final int CANCEL = 12;
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, so
     * download results are handled on that thread rather than the downloader's.
     */
    private static Handler sEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case EVENT_UPDATE_PLAYER: {
                    int msgType = msg.arg1;
                    switch(msgType) {
                        case SUCCESS:
                        {
                            // Writes the file that checkGameHallVersion reads with
                            // optString("version"). A remote version "1.2" is stored as
                            // {"version":"1.2"}, so the next check matches and skips the download.
                            String currentVersion = "{\"version\":\""+sRemoteGameHallVersion+"\"}";
                            FileUtils.writeStringToFile(sDataDir+"game-hall/current_gamehall_version.json", currentVersion);
                            
                            sGameHallDownloader = null;
                            startGameChannel(sContext);
                            break;
                        }
                        case FAILURE:
                        {
                            sGameHallDownloader = null;
                            Utils.showToast(sContext, "GameHall下载失败，请重试!");
                            break;
                        }
                        case CANCEL:
                        {
                            sGameHallDownloader = null;
                            Utils.showToast(sContext, "GameHall下载取消!");
                            break;
                        }
                        default: {
                            CKLog.e(TAG, "下载GameHall内部出错!");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    // 进入游戏大厅
    public static void enterGameChannel(Context context) {
        sContext = context;
        sDataDir = FileConstants.getDataDir();
        // The download writes its temp file inside game-hall, so the directory has to exist first.
        FileUtils.createDirectories(sDataDir+"game-hall");
        
        // 获取gamehall config文件
        requestGameHallInfo();
    }

    // 启动GamehallActivity
    private static void startGameChannel(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, GameHallActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    // 检查GameHall是否需要更新
    private static boolean needUpdateGameHall() {
        // With DEBUG_BY_LOCAL_VM set, the existing local APK is always used and the version is
        // never checked.
        if (CocosConstants.DEBUG_BY_LOCAL_VM) {
            return false;
        }
        else {
            return checkGameHallVersion(sDataDir+"game-hall/CocosPlayGameHall.apk", 
                                        sDataDir+"game-hall/current_gamehall_version.json",
                                        sRemoteGameHallVersion);
        }
    }

    /**
     * Returns false only when both the APK and the version file exist and the stored version
     * equals remote_version. A stored "3" against a remote "3" skips the update. A remote "4", a
     * missing file or unreadable JSON all give true.
     */
    protected static boolean checkGameHallVersion(String apkPath, String current_version_path, String remote_version)
    {
        File fApkPath = new File(apkPath);
        File fVersionPath = new File(current_version_path);
        if (fApkPath.exists() == true && fVersionPath.exists() == true) {
            // 需要检查版本
            JSONObject jo = FileUtils.readJsonFile(fVersionPath);
            if (jo != null) {
                String currentVersion = jo.optString("version");
                if (currentVersion != null && currentVersion.equals(remote_version)) {
                    return false;
                }
            }

            // 版本不匹配
            return true;
        }

        return true;
    }

    // 请求大厅配置文件
    private static void requestGameHallInfo() {
        // Without a context nothing can be shown or launched, so the request is skipped.
        if (sContext == null) {
            return;
        }

        final JsonResponseHandler callback = new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData,
                    Throwable throwable) {
                Utils.showToast(sContext, "加载大厅失败...");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
                Utils.showToast(sContext, "Get game hall succeed!");
                // Must run before needUpdateGameHall, which compares against the
                // sRemoteGameHallVersion this sets.
                initGameHallInfo(jsonObj);
                if (needUpdateGameHall() == true) {
                    // 开始下载GAME_HALL
                    Utils.showToast(sContext, "Downloading Game Hall ...");
                    downloadGameHall(true);
                }
                else {
                    startGameChannel(sContext);
                }
            }
        };

        sHttpClient.get(CocosConstants.COCOS_GAME_HALL_CONFIG_URL, callback);
    }

    private static void initGameHallInfo(JSONObject json) {
        try {
            // A missing or mistyped key throws at that point, so the fields after it keep their
            // earlier values. If game_hall_path is absent, for example, the version is updated but
            // the URL and size are not.
            sRemoteGameHallVersion = json.getString("game_hall_version");
             // The download URL is COCOS_PLAYER_URL, a "/", then the config's relative
             // game_hall_path.
             sUrlGameHallZip = CocosConstants.COCOS_PLAYER_URL + "/" +
                               json.getString("game_hall_path");
            sGamehallSize = json.getInt("game_hall_size");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void downloadGameHall(boolean loading) {
        CKLog.d(TAG, "Start download GameHall...");
        // Downloads to a ".temp" name so the installed APK is replaced only after the download
        // reports success.
        final String gamehallSavePath = sDataDir+"game-hall/CocosPlayGameHall.apk"+".temp";
        sGameHallDownloader = new Downloader(sContext, sUrlGameHallZip, new Downloader.IListener() {

            @Override
            public void onSuccess(File file) {
                try {
                    final String apkSavePath = sDataDir+"game-hall/CocosPlayGameHall.apk";
                    // The old APK is removed first, then the temp file takes its name, and only
                    // after that is SUCCESS posted.
                    FileUtils.deleteFile(apkSavePath);
                    FileUtils.renameFile(gamehallSavePath, apkSavePath);
                    
                    Message finishMsg = Message.obtain();
                    finishMsg.what = EVENT_UPDATE_PLAYER;
                    finishMsg.arg1 = SUCCESS;
                    sEventHandler.sendMessage(finishMsg);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(int percent, float speed, int received, int total) {
            }

            @Override
            public void onFailure() {
                Message finishMsg = Message.obtain();
                finishMsg.what = EVENT_UPDATE_PLAYER;
                finishMsg.arg1 = FAILURE;
                sEventHandler.sendMessage(finishMsg);
            }

            @Override
            public void onCancelled() {
                // Only a cancel removes the partial temp file; onFailure leaves it in place.
                FileUtils.deleteFile(gamehallSavePath);
                Message finishMsg = Message.obtain();
                finishMsg.what = EVENT_UPDATE_PLAYER;
                finishMsg.arg1 = CANCEL;
                sEventHandler.sendMessage(finishMsg);
            }
        }, new File(gamehallSavePath), true, sGamehallSize);
        sGameHallDownloader.run();
        if (!loading) {
            // The only caller passes true, so the downloader's loading dialog stays visible.
            sGameHallDownloader.getLoadingDlg().hide();
        }
    }
}
