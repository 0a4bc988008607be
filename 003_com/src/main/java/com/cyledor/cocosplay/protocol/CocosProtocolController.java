/*
 * Exposes static methods that call a remote game-catalogue HTTP API and pass results to caller
 * callbacks, either as parsed objects or as files written to disk. Most requests start from
 * addExtraParams, which attaches app, channel, device and network fields, and then go through one
 * lazily created shared HttpClient2; only reportError builds its own client. JSON replies first
 * pass through parseResultInfo, where a "res" of 0 means success and any other value goes to
 * onFailed, while transport failures are reported with result code -1. init must run before any
 * request if the channel-specific endpoints are wanted, because it rewrites static URL fields and
 * the channel value that later calls read.
 */
package com.cyledor.cocosplay.protocol;

import android.content.Context;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.FileResponseHandler;
import com.cyledor.cocosplay.DownloadRequestHandle;
import com.cyledor.cocosplay.RequestParams;
import com.cyledor.cocosplay.HttpClient2;
import com.cyledor.cocosplay.utils.CKLog;
import com.cyledor.cocosplay.utils.GameInfo;
import com.cyledor.cocosplay.utils.JsonUtil;
import com.cyledor.cocosplay.utils.TelephoneUtil;
import com.cyledor.cocosplay.utils.Utils;
import com.cyledor.cocosplay.JsonResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * URL请求处理类
 *
 */
public final class CocosProtocolController {
    /**
     * The server base is read from the "cocosplay.server" system property once, when the class is
     * initialised. Every URL constant below is concatenated from it at that moment, so changing
     * the property afterwards has no effect on them.
     */
    private static final String SERVER_ADDR = System.getProperty("cocosplay.server", "https://a.gameserver.example");
	/**
	 * All API endpoints except the two background-media ones are this prefix plus an endpoint
	 * name, e.g. "gamelist" for the full game list.
	 */
	private static final String SERVER_URL = SERVER_ADDR + "/capi/api/";

    //游戏列表
    private static final String REQUEST_GAME_LIST_URL = SERVER_URL + "gamelist";
    //试玩游戏列表
    private static final String REQUEST_GAME_DEMO_LIST_URL = SERVER_URL + "triallist";
    //精品游戏列表
    private static final String REQUEST_GAME_FULL_LIST_URL = SERVER_URL + "neatlist";
    //包ID查询游戏详情
    private static String REQUEST_GAME_INFO_BY_PACKAGE_URL = SERVER_URL + "gamepackage";
    //下载包ID的游戏包
    private static String DOWNLOAD_GAME_BY_PACKAGE_AND_MODE = SERVER_URL + "gamepackagedir";
    //查询游戏场景包地址
    private static final String REQUEST_SCENE_PACKAGE_BY_RESOURCE_URL = SERVER_URL + "resource";
    //下载游戏场景包
    private static final String DOWNLOAD_SCENE_PACKAGE_BY_RESOURCE_URL = SERVER_URL + "resourcedir";
    //查询游戏资源的远端md5
    private static final String REQUEST_GAME_RESOURCE_MD5_URL = SERVER_URL + "resmdf";
    //下载游戏资源的远端md5
    private static final String DOWNLOAD_GAME_RESOURCE_MD5_FILE_URL = SERVER_URL + "resmdfdir";
    //查询游戏更新版本
    private static final String REQUEST_GAME_UPDATE_VERSION_URL = SERVER_URL + "gmver";
    //查询游戏资源配置                               
    private static final String REQUEST_GAME_RESOURCE_CONFIG_URL = SERVER_URL + "manifest";                                               
    //下载游戏资源配置                                                                                                                                         
    private static final String DOWNLOAD_GAME_RESOURCE_CONFIG_FILE_URL = SERVER_URL + "manifestdir";                                                                                    
    //渠道包包id下载游戏详情
    private static String REQUEST_GAME_INFO_BY_CHANNEL_PKG = SERVER_URL + "packagename";
  //下载虚拟机
    private static String DOWNLOAD_GAME_VM_URL = SERVER_URL + "engineplug"; 
  //下载插分库
    private static String DOWNLOAD_PATCH_LIBRARY_URL = SERVER_URL + "chafenplug";
 //下载背景图
    private static String DOWNLOAD_GAME_BG = SERVER_ADDR + "/capi/bg/picdir";
 //下载背景音乐
    private static String DOWNLOAD_GAME_BG_MUSIC = SERVER_ADDR + "/capi/bg/musicdir";
  //查询日志上报开关状态
    private static final String REQUEST_ERRORINFO_REPORT_SWITCHINFO_URL = SERVER_URL + "switchinfo";                                                                                      
  //上报日志
    private static final String REPORT_ERROR_URL = SERVER_URL + "reporterror";
                                                    
    /**
     * Channel id sent as "chn" by addExtraParams and checked by several request methods to choose
     * an "act" parameter over "mode". It stays null unless init was given "100001".
     */
    private static String channel = null;

    /**
     * Only the channel "100001" changes anything here. It records the channel and points five
     * endpoints at one shared alternate endpoint: game-package info, game download,
     * channel-package info, VM and patch library. The request methods then tell these apart by an
     * "act" parameter. Any other ID, or null, leaves the channel null and the default URLs in
     * place. Because the fields are static, the change applies to every later request in the
     * process, and a later call with another ID does not restore the defaults.
     */
    public static void init(String channelId) {
    	if(channelId != null && channelId.equals("100001")){
    		CKLog.i("Ryeeeee", "protocol init");
    		channel = "100001";
    		DOWNLOAD_GAME_VM_URL = "https://download.channel.example/softs.ashx"; 
    		DOWNLOAD_PATCH_LIBRARY_URL = "https://download.channel.example/softs.ashx";
    		DOWNLOAD_GAME_BY_PACKAGE_AND_MODE = "https://download.channel.example/softs.ashx";
    		REQUEST_GAME_INFO_BY_PACKAGE_URL = "https://download.channel.example/softs.ashx";
    		REQUEST_GAME_INFO_BY_CHANNEL_PKG = "https://download.channel.example/softs.ashx";
    	}
    }
    
	private static HttpClient2 sAsyncHttpClient = null;

	/**
	 * Creates the shared client on first use and returns the same instance afterwards. Every
	 * request method except reportError goes through it, so the redirect and retry settings made
	 * here apply to all of them.
	 */
	private static HttpClient2 getAsyncHttpClient() {
		if (sAsyncHttpClient == null) {
			sAsyncHttpClient = new HttpClient2();
            sAsyncHttpClient.setEnableRedirect(true);
            sAsyncHttpClient.setRetryPolicy(10, 2000);
            // addRetryException is called on the class, not on the instance, so the
            // SocketTimeoutException registration is not tied to this particular client.
            HttpClient2.addRetryException(SocketTimeoutException.class);
		}
		return sAsyncHttpClient;
	}

	// ---------------------------接口开始----------------------

    /**
     * 查询所有游戏信息列表
     * @param callback 用于回调
     */
    public static void requestGameList(final ProtocolCallback<GameListInfo> callback) {
        // Unpaged variant: unlike processGameListRequest it sends no query parameters at all, not
        // even the app and device fields from addExtraParams. It also leaves the page info of the
        // result unset.
        HttpClient2 client = getAsyncHttpClient();
    	client.get(REQUEST_GAME_LIST_URL, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply whose "result" object carries a nonzero "res" goes to onFailed with the
                // server's code and message; only res 0 goes on to parsing.
                ResultInfo resultInfo = parseResultInfo(response);
                if (!resultInfo.isSuccessed()) {
					callback.onFailed(resultInfo);
					return;
				}

                // The list comes from the top-level "data" array. A reply without that array gives
                // an empty list and still counts as success.
                GameListInfo gameInfoList = new GameListInfo();
                List<GameInfo> gamelist = parseGameInfos(response);
                gameInfoList.setListGames(gamelist);
                
                callback.onSuccessed(gameInfoList);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
                // Transport or HTTP failures are reported with code -1 and no message. The status
                // code, throwable and error body are not passed on.
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setResultCode(-1);
				callback.onFailed(resultInfo);
			}
		});
    }

    /**
     *            请求一定数目的游戏信息列表
     * @param callback 用于回调
     */
    public static void requestGameList(int pageIndex, int pageSize, final ProtocolCallback<GameListInfo> callback) {
        // Delegates to processGameListRequest, which adds paging and page info. The three paged
        // list methods differ only in the endpoint URL they pass.
        processGameListRequest(REQUEST_GAME_LIST_URL, pageIndex, pageSize, callback);
    }
    
    /**
     *            请求一定数目的试玩游戏信息列表
     * @param callback 用于回调
     */
    public static void requestDemoGameList(final int pageIndex, final int pageSize, final ProtocolCallback<GameListInfo> callback) {
        processGameListRequest(REQUEST_GAME_DEMO_LIST_URL, pageIndex, pageSize, callback);
    }

    /**
     *            请求一定数目的精品游戏信息列表
     * @param callback 用于回调
     */
    public static void requestFullGameList(final int pageIndex, final int pageSize, final ProtocolCallback<GameListInfo> callback) {
        processGameListRequest(REQUEST_GAME_FULL_LIST_URL, pageIndex, pageSize, callback);
    }

    /**
     * 根据包ID和游戏类型，查询游戏详情
     * @param pkgname 需要下载游戏的包id
     * @param mode {@link GameModeEnum}
     */
    @SuppressWarnings("rawtypes")
	public static void requestGameInfoByPackage(String pkgname, final int mode, final ProtocolCallback<GameInfo> callback) {
        // Starts from the shared app and device fields, then adds the package id.
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkgname);
        // For channel "100001" the endpoint is the alternate one set by init, which is selected
        // with an "act" code instead of the mode value. The mode argument is therefore ignored in
        // that case.
        if(channel != null && channel.equals("100001")){
        	params.put("act", "2210");
        }else{
        	params.put("mode", String.valueOf(mode));
        }

        HttpClient2 client = getAsyncHttpClient();
        client.get(REQUEST_GAME_INFO_BY_PACKAGE_URL, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ResultInfo resultInfo = parseResultInfo(response);
                if (!resultInfo.isSuccessed()) {
                    callback.onFailed(resultInfo);
                    return;
                }

                // Game details come from the "data" object and are mapped field by field in
                // parseGameInfo.
                JSONObject dataObject = JsonUtil.checkGetJsonObject(response, "data");
                GameInfo gameInfo = parseGameInfo(dataObject);
                
                callback.onSuccessed(gameInfo);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setResultCode(-1);
                callback.onFailed(resultInfo);
            }
        });
    }

    /**
     * 错误日志上传开关，1表示上传，其他不上传
     */
    public static void requestErrorInfoReportSwitchInfo(final ProtocolCallback<String> callback) {
        HttpClient2 client = getAsyncHttpClient();
        client.get(REQUEST_ERRORINFO_REPORT_SWITCHINFO_URL, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ResultInfo resultInfo = parseResultInfo(response);
                if (!resultInfo.isSuccessed()) {
                    callback.onFailed(resultInfo);
                    return;
                }

                // The switch value is the "debug" string inside "data". Exactly "1" maps to
                // "report_switch_open"; any other value, e.g. "0" or "2", maps to
                // "report_switch_close". Callers receive these strings, not a boolean.
                JSONObject dataObject = JsonUtil.checkGetJsonObject(response, "data");
				String info = JsonUtil.checkGetString(dataObject, "debug");
				if(info.equals("1")){
					callback.onSuccessed("report_switch_open");
				}else{
					callback.onSuccessed("report_switch_close");
				}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setResultCode(-1);
                callback.onFailed(resultInfo);
            }
        });
    }
    
    /**
     * 错误日志上传
     * @param file  需要上报的日志文件名
     */
    public static void reportError(String file, final ProtocolCallback<String> callback) {

    	// Uses a new client instead of the shared one. The headers added below therefore go only
    	// on this instance, and this request does not get the redirect and retry settings from
    	// getAsyncHttpClient.
    	HttpClient2 client = new HttpClient2();
        RequestParams params  = addExtraParams(new RequestParams());
        File f = new File(file);
        BufferedReader reader = null;
        // If the path is missing or is not a regular file, no "content" parameter is set, but the
        // POST is still sent with the extra fields alone.
        if(f.isFile() && f.exists()){
			try {
	            reader = new BufferedReader(new FileReader(f));
	            String content = "";
	    		String line = null;
	    		// Rebuilds the text with "\n" after every line, so the result always ends with a
	    		// newline. readLine strips either line terminator, so a file holding "a\r\nb"
	    		// becomes "a\nb\n".
	    		while( (line = reader.readLine() ) != null){
	    			content += line + "\n";
	    		}
	    		// The content parameter is set only after a full read. After an IOException the
	    		// stack trace is printed and the request goes ahead without content.
	    		reader.close();
	    		params.put("content", content);
			} catch (IOException e) {
				e.printStackTrace();
			}

        }
        // The filename in this header is the full path string that was passed in, not just the
        // file's own name.
        client.addHeader("Content-Disposition", "form-data;name=\"file\";filename=\""+ file +"\"");
        client.addHeader("Content_Type", "text/plain");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.post(REPORT_ERROR_URL, params, new JsonResponseHandler() {

        	@Override
        	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        		ResultInfo resultInfo = parseResultInfo(response);
        		if (!resultInfo.isSuccessed()) {
        			callback.onFailed(resultInfo);
        			return;
        		}
        		// Success delivers a fixed message string rather than anything taken from the
        		// reply.
        		callback.onSuccessed("上传成功");
        	}
        	
        	@Override
        	public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
        		ResultInfo resultInfo = new ResultInfo();
        		resultInfo.setResultCode(-1);
        		callback.onFailed(resultInfo);
        	}
        });
    }

    /**
     * 通过包Id和游戏类型下载游戏包
     * @param pkgname   下载的游戏包id
     * @param mode     {@link GameModeEnum}
     * @param fileName     下载下来的文件名
     * @param callback  用于回调
     * @return DownloadRequestHandle protocol handle
     */
    @SuppressWarnings("rawtypes")
	public static DownloadRequestHandle downloadGameApkByPackageNameAndMode(final String pkgname, final int mode, String fileName, final OnFileDownloadListener callback) {
        // Same parameter scheme as requestGameInfoByPackage: "act" for channel "100001", otherwise
        // "mode".
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkgname);
        if(channel != null && channel.equals("100001")){
        	params.put("act", "2211");
        }else{
        	params.put("mode", String.valueOf(mode));
        }

        HttpClient2 client = getAsyncHttpClient();
        // FileResponseHandler writes the body to fileName. The handle returned by client.get is
        // passed back so the caller can keep track of the download.
        return client.get(DOWNLOAD_GAME_BY_PACKAGE_AND_MODE, params, new FileResponseHandler(new File(fileName)) {

            @Override
            public void onRetry( int retryNo) {
                // Here the listener hears of a retry before the handler's own retry processing
                // runs. The md5, config and generic downloads call super first.
                callback.onRetry();
                super.onRetry(retryNo);
            }

            @Override
            public void onStart() {
                // The handler's own start work runs before the listener is told, and the listener
                // receives the package id.
                super.onStart();
                callback.onDownloadStart(pkgname);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                // The listener gets the absolute path of the written file.
                callback.onDownloadSuccess(response.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                // Failure reaches the listener as an empty string; the status code and exception
                // are dropped.
                callback.onDownloadFailed("");
            }

            @Override
            public void onProgress(int progress, int max) {
			    callback.onProgress(progress, max );
		    }

        });
    }

    /**
     * 通过游戏场景名字和版本以及包Id，请求下载游戏场景包地址
     * @param resourceName 下载场景包的游戏场景名字
     * @param pkgname 下载场景包的游戏包id
     * @param gameVersion  当前游戏的版本号
     * @param gameMode {@link GameModeEnum}
     * @param callback  用于回调
     */
    public static void requestScenePackageUrlByResource(String resourceName, String pkgname, int gameVersion,
                                                        int gameMode, final ProtocolCallback<String> callback) {
        // Scene lookups are keyed by resource name, package, version and mode, with version and
        // mode sent as decimal strings, e.g. 3 becomes "3". Unlike the package lookups there is no
        // channel check, so "mode" is always sent and the default endpoint is used.
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("rsn", resourceName);
        params.put("pkg", pkgname);
        params.put("ver", String.valueOf(gameVersion));
        params.put("mode", String.valueOf(gameMode));

        HttpClient2 client = getAsyncHttpClient();
        client.get(REQUEST_SCENE_PACKAGE_BY_RESOURCE_URL, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ResultInfo resultInfo = parseResultInfo(response);
                if (!resultInfo.isSuccessed()) {
                    callback.onFailed(resultInfo);
                    return;
                }
                //生成数据实体
                JSONObject dataObject = JsonUtil.checkGetJsonObject(response, "data");
                // Only the "download_url" string is returned. downloadScenePackageByResource
                // fetches the package itself from a separate endpoint using the same four
                // parameters.
                String downloadUrl = JsonUtil.checkGetString(dataObject, "download_url");
                callback.onSuccessed(downloadUrl);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setResultCode(-1);
                callback.onFailed(resultInfo);
            }
        });
    }

    /**
     * 通过游戏场景名字和版本以及包Id和游戏框类型，请求下载游戏场景包
     * @param resourceName 下载场景包的游戏场景名字
     * @param pkgname 下载场景包的游戏包id
     * @param gameVersion  当前游戏的版本号
     * @param gameMode {@link GameModeEnum} 游戏框类型
     * @param fileName       下载下来的文件存储路径
     * @param callback         用于回调
     */
    @SuppressWarnings("rawtypes")
	public static DownloadRequestHandle downloadScenePackageByResource(String resourceName, final String pkgname, int gameVersion,
                                                           int gameMode, String fileName, final OnFileDownloadListener callback) {
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("rsn", resourceName);
        params.put("pkg", pkgname);
        params.put("ver", String.valueOf(gameVersion));
        params.put("mode", String.valueOf(gameMode));

        HttpClient2 client = getAsyncHttpClient();
        // Parameters match requestScenePackageUrlByResource exactly; only the endpoint differs.
        return client.get(DOWNLOAD_SCENE_PACKAGE_BY_RESOURCE_URL, params, new FileResponseHandler(new File(fileName)) {

            @Override
            public void onRetry( int retryNo) {
                callback.onRetry();
                super.onRetry(retryNo);
            }

            @Override
            public void onStart() {
                super.onStart();
                // The package id, not the resource name, is what the listener receives as the
                // download's identity.
                callback.onDownloadStart(pkgname);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.onDownloadSuccess(response.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                callback.onDownloadFailed("");
            }

            @Override
            public void onProgress(int progress, int max) {
                callback.onProgress(progress, max );
            }

        });
    }
    
    /**
     * Same request shape as requestGameInfoByPackage, with its own endpoint. Under channel
     * "100001" init points both endpoints at the same URL and both send the same "act" code. The
     * two methods then issue identical requests.
     */
    public static void requestGameInfoByChannelPackage(String pkgname, final int mode, final ProtocolCallback<GameInfo> callback) {
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkgname);
        if(channel != null && channel.equals("100001")){
        	params.put("act", "2210");
        }else{
        	params.put("mode", String.valueOf(mode));
        }

        HttpClient2 client = getAsyncHttpClient();
        client.get(REQUEST_GAME_INFO_BY_CHANNEL_PKG, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ResultInfo resultInfo = parseResultInfo(response);
                if (!resultInfo.isSuccessed()) {
                    callback.onFailed(resultInfo);
                    return;
                }

                JSONObject dataObject = JsonUtil.checkGetJsonObject(response, "data");
                GameInfo gameInfo = parseGameInfo(dataObject);
                
                callback.onSuccessed(gameInfo);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setResultCode(-1);
                callback.onFailed(resultInfo);
            }
        });
    }
    
    /**
     * 通过游戏Id和游戏类型，请求本地版本对应的远端游戏版本信息
     * @param pkg 需要更新游戏的包id
     * @param gameMode {@link GameModeEnum}
     * @param callback 用于回调
     */
    public static void requestGameVersionInfo(String pkg, int gameMode, final ProtocolCallback<VersionInfo> callback) {
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkg);
        params.put("mode", String.valueOf(gameMode));

        HttpClient2 client = getAsyncHttpClient();
        client.get(REQUEST_GAME_UPDATE_VERSION_URL, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ResultInfo resultInfo = parseResultInfo(response);
                if (!resultInfo.isSuccessed()) {
                    callback.onFailed(resultInfo);
                    return;
                }

                //生成数据实体
                JSONObject dataObject = JsonUtil.checkGetJsonObject(response, "data");
                // The reply's "ver" string becomes the version name and its "code" integer the
                // version code. No current version is sent, only package and mode.
                String gameVersion = JsonUtil.checkGetString(dataObject, "ver");
                int gameVersionCode = JsonUtil.checkGetInt(dataObject, "code");
                VersionInfo info = new VersionInfo();
                info.setVersionCode(gameVersionCode);
                info.setVersionName(gameVersion);
                callback.onSuccessed(info);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setResultCode(-1);
                callback.onFailed(resultInfo);
            }
        });
    }

    /**
     * 请求本包游戏本版本在远端的资源MD5地址
     * @param pkgname  游戏包
     * @param gameVersion  游戏版本
     * @param gameMode {@link GameModeEnum}
     * @param callback  用于回调
     */
    public static void requestGameResourceMd5FileUrl(String pkgname, int gameVersion, int gameMode,
                                                        final ProtocolCallback<String> callback) {
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkgname);
        params.put("ver", String.valueOf(gameVersion));
        params.put("mode", String.valueOf(gameMode));

        HttpClient2 client = getAsyncHttpClient();
        client.get(REQUEST_GAME_RESOURCE_MD5_URL, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ResultInfo resultInfo = parseResultInfo(response);
                if (!resultInfo.isSuccessed()) {
                    callback.onFailed(resultInfo);
                    return;
                }
                //生成数据实体
                JSONObject dataObject = JsonUtil.checkGetJsonObject(response, "data");
                String md5Info = JsonUtil.checkGetString(dataObject, "md5_url");
                callback.onSuccessed(md5Info);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setResultCode(-1);
                callback.onFailed(resultInfo);
            }
        });
    }

    /**
     * 请求下载本包游戏本版本在远端的资源MD5文件
     * @param pkgname 下载md5的游戏包id
     * @param gameVersion  下载md5的游戏版本
     * @param gameMode   {@link GameModeEnum}
     * @param fileName        下载下来的文件存储路径
     * @param callback  用于回调
     */
    public static void downloadGameResourceMd5File(final String pkgname, int gameVersion, int gameMode, String fileName, final OnFileDownloadListener callback) {
        // Returns nothing, so unlike the package downloads the caller gets no handle to this
        // request.
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkgname);
        params.put("ver", String.valueOf(gameVersion));
        params.put("mode", String.valueOf(gameMode));

        HttpClient2 client = getAsyncHttpClient();
        client.get(DOWNLOAD_GAME_RESOURCE_MD5_FILE_URL, params, new FileResponseHandler(new File(fileName)) {

            @Override
            public void onStart() {
                super.onStart();
                callback.onDownloadStart(pkgname);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.onDownloadSuccess(response.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, File errorResponse) {
                callback.onDownloadFailed("");
            }

            @Override
            public void onProgress(int progress, int max) {
                callback.onProgress(progress, max );
            }

            @Override
            public void onRetry( int retryNo) {
                // Here the handler's retry handling runs before the listener is notified.
                super.onRetry(retryNo);
                callback.onRetry();
            }
        });
    }


    /**
     * 请求本包游戏本版本在远端的资源配置文件地址
     * @param pkgname 游戏包
     * @param gameVersion 游戏版本
     * @param gameMode   {@link GameModeEnum}
     * @param callback    用于回调
     */
    public static void requestGameResourceConfigFileUrl(String pkgname, int gameVersion, int gameMode, final ProtocolCallback<String> callback) {
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkgname);
        params.put("ver", String.valueOf(gameVersion));
        params.put("mode", String.valueOf(gameMode));

        HttpClient2 client = getAsyncHttpClient();
        client.get(REQUEST_GAME_RESOURCE_CONFIG_URL, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ResultInfo resultInfo = parseResultInfo(response);
                if (!resultInfo.isSuccessed()) {
                    callback.onFailed(resultInfo);
                    return;
                }
                //生成数据实体
                JSONObject dataObject = JsonUtil.checkGetJsonObject(response, "data");
                // Only the "manifest_url" string is returned. downloadGameResourceConfigFile
                // fetches the file itself with the same parameters from its own endpoint.
                String resourceConfig = JsonUtil.checkGetString(dataObject, "manifest_url");
                callback.onSuccessed(resourceConfig);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setResultCode(-1);
                callback.onFailed(resultInfo);
            }
        });
    }

    /**
     * 请求下载本包游戏本版本资源配置文件
     * @param pkgname 下载包游戏信息的包id
     * @param gameVersion  游戏的版本
     * @param gameMode   {@link GameModeEnum}
     * @param fileName         下载的资源配置文件存储路径
     * @param callback   用于回调
     */
    public static void downloadGameResourceConfigFile(final String pkgname, int gameVersion, int gameMode, String fileName, final OnFileDownloadListener callback) {
        // Also returns nothing, so the caller gets no handle to cancel or follow this download.
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkgname);
        params.put("ver", String.valueOf(gameVersion));
        params.put("mode", String.valueOf(gameMode));

        HttpClient2 client = getAsyncHttpClient();
        client.get(DOWNLOAD_GAME_RESOURCE_CONFIG_FILE_URL, params, new FileResponseHandler(new File(fileName)) {

            @Override
            public void onStart() {
                super.onStart();
                callback.onDownloadStart(pkgname);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.onDownloadSuccess(response.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, File errorResponse) {
                callback.onDownloadFailed("");
            }

            @Override
            public void onProgress(int progress, int max) {
                callback.onProgress(progress, max );
            }

            @Override
            public void onRetry( int retryNo) {
                super.onRetry(retryNo);
                callback.onRetry();
            }
        });
    }
    
    /**
     * 通过url下载对应的文件
     * @param fileUrl   文件地址
     * @param fileName  下载的文件存储路径
     * @param callback  用于回调
     */
    public static DownloadRequestHandle downloadFile(String fileUrl, String fileName, final OnFileDownloadListener callback) {
        // Even a caller-supplied URL gets the app, channel and device fields, which are sent along
        // to whatever host fileUrl names.
        RequestParams params  = addExtraParams(new RequestParams());

        HttpClient2 client = getAsyncHttpClient();
        return client.get(fileUrl, params, new FileResponseHandler(new File(fileName)) {

            @Override
            public void onStart() {
                super.onStart();
                // No package id is known here, so the listener is given an empty string.
                callback.onDownloadStart("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.onDownloadSuccess(response.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, File errorResponse) {
                callback.onDownloadFailed("");
            }

            @Override
            public void onProgress(int progress, int max) {
                callback.onProgress(progress, max );
            }

            @Override
            public void onRetry( int retryNo) {
                super.onRetry(retryNo);
                callback.onRetry();
            }
        });
    }

    /**
     * 请求下载虚拟机文件
     * @param version  虚拟机版本号
     * @param fileName         下载的文件存储路径
     * @param callback   用于回调
     */
    public static DownloadRequestHandle downloadGameVmFile(String version, String fileName, final OnFileDownloadListener callback) {
        // The VM download sends the version. For channel "100001" it also adds an "act" code; the
        // default endpoint gets no mode.
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("ver", version);
        if(channel != null && channel.equals("100001")){
        	params.put("act", "2212");
        }

        HttpClient2 client = getAsyncHttpClient();
        return client.get(DOWNLOAD_GAME_VM_URL, params, new FileResponseHandler(new File(fileName)) {

            @Override
            public void onStart() {
                super.onStart();
                callback.onDownloadStart("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.onDownloadSuccess(response.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, File errorResponse) {
                callback.onDownloadFailed("");
            }

            @Override
            public void onProgress(int progress, int max) {
                callback.onProgress(progress, max );
            }

            @Override
            public void onRetry( int retryNo) {
                super.onRetry(retryNo);
                callback.onRetry();
            }
        });
    }
    
    /**
     * 请求下载插分库
     * @param fileName         下载的文件存储路径
     * @param callback   用于回调
     */
    public static DownloadRequestHandle downloadPatchLibraryFile(String fileName, final OnFileDownloadListener callback) {
        // No version or package is sent. Under channel "100001" the "act" code is the only
        // addition to the extra fields.
        RequestParams params  = addExtraParams(new RequestParams());
        if(channel != null && channel.equals("100001")){
        	params.put("act", "2213");
        }

        HttpClient2 client = getAsyncHttpClient();
        return client.get(DOWNLOAD_PATCH_LIBRARY_URL, params, new FileResponseHandler(new File(fileName)) {

            @Override
            public void onStart() {
                super.onStart();
                callback.onDownloadStart("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.onDownloadSuccess(response.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, File errorResponse) {
                callback.onDownloadFailed("");
            }

            @Override
            public void onProgress(int progress, int max) {
                callback.onProgress(progress, max );
            }

            @Override
            public void onRetry( int retryNo) {
                super.onRetry(retryNo);
                callback.onRetry();
            }
        });
    }
    
    /**
     * 下载背景音乐
     * @param ver       游戏版本
     * @param pkg       游戏包id
     * @param mode      {@link GameModeEnum}
     * @param fileName  下载的文件存储路径
     * @param callback  用于回调
     * @return 下载请求句柄
     */
    public static DownloadRequestHandle downloadGameMusicFile(int ver,String pkg,int mode, String fileName, final OnFileDownloadListener callback) {
        // Parameters match downloadGameBgFile. ver+"" gives the same decimal string as
        // String.valueOf, e.g. 12 becomes "12".
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkg);
        params.put("ver", ver+"");
        params.put("mode", mode+"");

        HttpClient2 client = getAsyncHttpClient();
        // This URL is built on the server base rather than SERVER_URL, and init never reassigns
        // it. Background music therefore always comes from the default server, even for channel
        // "100001".
        return client.get(DOWNLOAD_GAME_BG_MUSIC, params, new FileResponseHandler(new File(fileName)) {

            @Override
            public void onStart() {
                super.onStart();
                callback.onDownloadStart("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.onDownloadSuccess(response.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, File errorResponse) {
                callback.onDownloadFailed("");
            }

            @Override
            public void onProgress(int progress, int max) {
                callback.onProgress(progress, max );
            }

            @Override
            public void onRetry( int retryNo) {
                super.onRetry(retryNo);
                callback.onRetry();
            }
        });
    }

    /**
     * 下载背景图
     * @param ver       游戏版本
     * @param pkg       游戏包id
     * @param mode      {@link GameModeEnum}
     * @param fileName  下载的文件存储路径
     * @param callback  用于回调
     * @return 下载请求句柄
     */
    public static DownloadRequestHandle downloadGameBgFile(int ver,String pkg,int mode, String fileName, final OnFileDownloadListener callback) {
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("pkg", pkg);
        params.put("ver", ver+"");
        params.put("mode", mode+"");

        HttpClient2 client = getAsyncHttpClient();
        // Like the music endpoint, this one is untouched by init and always uses the default
        // server base.
        return client.get(DOWNLOAD_GAME_BG, params, new FileResponseHandler(new File(fileName)) {

            @Override
            public void onStart() {
                super.onStart();
                callback.onDownloadStart("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.onDownloadSuccess(response.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,	Throwable throwable, File errorResponse) {
                callback.onDownloadFailed("");
            }

            @Override
            public void onProgress(int progress, int max) {
                callback.onProgress(progress, max );
            }

            @Override
            public void onRetry( int retryNo) {
                super.onRetry(retryNo);
                callback.onRetry();
            }
        });
    }
    
    //-----------------------------接口结束-----------------------------
	
    //json字符的解析
    private static List<GameInfo> parseGameInfos(JSONObject jsonObject){
        // A reply without a "data" array (checkGetJsonArray returns null) yields an empty list
        // rather than null.
        List<GameInfo> games = new ArrayList<GameInfo>();
    	JSONArray dataArray = JsonUtil.checkGetJsonArray(jsonObject, "data");
        if(dataArray == null){
        	return games;
        }
        
        for (int i = 0 ; i < dataArray.length(); i++) {
            // Elements are parsed in array order, so list positions follow the server's order.
            GameInfo gameInfo = parseGameInfo(JsonUtil.checkGetJsonObject(dataArray, i));
            games.add(gameInfo);
        }
        
        return games;
    }

    private static GameInfo parseGameInfo(JSONObject object) {
        // Every field is read through JsonUtil's checkGet helpers, keyed by the server's field
        // names. The "game_mode" integer is converted to an enum with GameModeEnum.from.
        GameInfo gameInfo = new GameInfo();
        gameInfo.mPackageName = JsonUtil.checkGetString(object, "package_name");
        gameInfo.mGameName = JsonUtil.checkGetString(object, "game_name");
        gameInfo.mDownloadUrl = JsonUtil.checkGetString(object, "download_url");
        gameInfo.mGameMode = GameModeEnum.from(JsonUtil.checkGetInt(object, "game_mode"));
        gameInfo.mGameVersion = JsonUtil.checkGetString(object, "game_version");
        gameInfo.mGameVersionCode = JsonUtil.checkGetInt(object, "versioncode");
        gameInfo.mIconLink = JsonUtil.checkGetString(object, "icon_link");
        gameInfo.mDescription = JsonUtil.checkGetString(object, "description");
        gameInfo.mEngineVersion = JsonUtil.checkGetString(object, "engine_version");
        gameInfo.mOrientation = JsonUtil.checkGetInt(object, "orientation");
        gameInfo.mDuration = JsonUtil.checkGetInt(object, "duration");
        return gameInfo;
    }
    
    private static PageInfo parsePageInfo(JSONObject jsonObject){
    	PageInfo pageInfo = new PageInfo();
    	 
    	// getJSONObject and getInt throw when a key is missing or cannot be converted, and the
    	// catch returns the PageInfo as filled so far. For example, if only "pagesize" is absent,
    	// index and total are set but size keeps its default.
    	try{
	    	JSONObject pages = jsonObject.getJSONObject("pageinfo");
	    	if(pages == null){
	    		return null;
	    	}
	    	pageInfo.setPageIndex(pages.getInt("pageindex"));
	    	pageInfo.setTotalRecords(pages.getInt("totalrecord"));
	    	pageInfo.setPageSize(pages.getInt("pagesize"));
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
    	return pageInfo;
    }
    
    private static ResultInfo parseResultInfo(JSONObject jsonObject){

    	ResultInfo resultInfo = new ResultInfo() ;
    	
    	// An exception leaves ResultInfo with whatever was already set. If only "msg" is missing,
    	// success and code are already set, so res 0 still counts as success. If "result" or "res"
    	// is missing, nothing is set and the outcome rests on ResultInfo's defaults.
    	try {
	    	JSONObject results = jsonObject.getJSONObject("result");
	    	int res = results.getInt("res");
	    	// Only res 0 means success. For example, res 1 gives isSuccessed false and result code
	    	// 1, which the callers forward to onFailed.
	    	resultInfo.setSuccessed( res == 0 );
	    	resultInfo.setResultCode(res);
	    	resultInfo.setMsg(results.getString("msg"));
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	return resultInfo;
    }

    private static void processGameListRequest(String url, final int pageIndex, final int pageSize, final ProtocolCallback<GameListInfo> callback) {
        // pageIndex and pageSize are sent unchanged as "start" and "len"; no range check is made
        // here.
        RequestParams params  = addExtraParams(new RequestParams());
        params.put("start", pageIndex);
        params.put("len", pageSize);

        HttpClient2 client = getAsyncHttpClient();
        client.get(url, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                ResultInfo resultInfo = parseResultInfo(jsonObject);
                if (!resultInfo.isSuccessed()) {
                    callback.onFailed(resultInfo);
                    return;
                }

                GameListInfo gameInfoList = new GameListInfo();
                List<GameInfo> gamelist = parseGameInfos(jsonObject);
                gameInfoList.setListGames(gamelist);
                // Page info is read from the same reply. It is set on the result even when parsing
                // it stopped partway.
                gameInfoList.setPageInfo(parsePageInfo(jsonObject));
                callback.onSuccessed(gameInfoList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setResultCode(-1);
                callback.onFailed(resultInfo);
            }
        });

    }

    private static RequestParams addExtraParams(RequestParams params) {
    	// One try block wraps every put, so the first exception skips all later fields. For
    	// example, if getIMEI throws, app through mac are set, but imei and everything after it
    	// are missing, and the request is still sent. The same params object is returned so
    	// callers can chain the call.
    	try{
            Context context = CocosPlay.getContext();
            params.put("app", CocosPlay.getCAppID());							//APP ID
            params.put("appv", CocosPlay.getVersion());                      //APP版本
            // "chn" carries the static channel, which is null unless init received "100001".
            params.put("chn", channel);                               //渠道号
            params.put("dvid", TelephoneUtil.getDeviceID(context));                   //设备ID
            params.put("mac", TelephoneUtil.getLocalMacAddress(context));                  //设备Mac地址
            params.put("imei", TelephoneUtil.getIMEI(context));                  //设备IMEI
            params.put("imsi", TelephoneUtil.getIMSI(context));                  //设备IMSI
            params.put("dt", "Android");                        //客户端类型
            params.put("os", TelephoneUtil.getMachineName());                        //机器名称
            params.put("osv",  TelephoneUtil.getFirmWareVersionCode());      //固件版本号
            params.put("net", Utils.getAPNType(context));                //网络类型

    	}catch(Exception e){
    		e.printStackTrace();
    	}

        return params;
    }
}
