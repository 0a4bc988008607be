/*
 * Reports the play SDK's user-flow events to CCAnalyse. Each event method logs a line through
 * CKLog, puts gameID, gameMode and any extra values into a new HashMap, and sends a fixed event
 * name through onEvent. The wrappers onEvent, onEventBegin and onEventEnd discard every exception,
 * so a reporting failure never reaches the caller. init sets the debug mode and then the context.
 * "enter game" is a timed event: onEnterGameEvent begins it and onEnterGameEndedEvent ends it
 * under the same name.
 */
package com.cyledor.cocosplay.utils;

import android.content.Context;

import com.cyledor.cocosplay.CocosConstants;
import com.cyledor.cocosplay.protocol.FileDownloadListener;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.valnetec.CCAnalyse;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点
 * 
 * @ClassName: BIUtils
 * 
 */
public class BIUtils {

	/**
	 * Any exception from setDebugMode or initContext is discarded, so a failed init leaves the
	 * caller running with analytics not set up.
	 */
	public static void init(Context context, String appId, String channelId) {
		// 初始化bi
		try {
			CCAnalyse.setDebugMode(CocosConstants.getDebugMode());
			CCAnalyse.initContext(context, appId, channelId);
		} catch (Exception e) {
		}
	}

	public static void onOpenV2GameEvent(String gameID, GameModeEnum gameMode) {

		CKLog.i("Ryeeeee", "open v2 game " + gameID + gameMode);
		Map<String, Object> atr = new HashMap<String, Object>();
		// The enum value itself is put in the map, not its name; the attribute map is typed Object
		// so mixed value types fit.
		atr.put("gameMode", gameMode);
		atr.put("gameID", gameID);
		onEvent("open v2 game", atr, true);
	}

	public static void onOpenGameEvent(String gameID, GameModeEnum gameMode) {

		CKLog.i("Ryeeeee", "open game " + gameID + gameMode);
		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameMode", gameMode);
		atr.put("gameID", gameID);
		onEvent("open game", atr, true);
	}

	/**
	 * isExit only chooses between the two event names and log lines; both branches send the same
	 * attributes.
	 */
	public static void onGameBackEvent(String gameID, GameModeEnum gameMode, boolean isExit) {

		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);
		if (isExit) {
			CKLog.i("Ryeeeee", "game back to exit" + gameID + gameMode);

			onEvent("game back to exit", atr, true);
		} else {
			CKLog.i("Ryeeeee", "game back to stay" + gameID + gameMode);

			onEvent("game back to stay", atr, true);
		}
	}

	/**
	 * isExit true sends "demo ended to download" and false sends "demo ended to exit".
	 */
	public static void onDemoEndedEvent(String gameID, GameModeEnum gameMode, boolean isExit) {
		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);
		if (isExit) {
			CKLog.i("Ryeeeee", "demo ended to download" + gameID + gameMode);

			onEvent("demo ended to download", atr, true);
		} else {
			CKLog.i("Ryeeeee", "demo ended to exit" + gameID + gameMode);

			onEvent("demo ended to exit", atr, true);
		}
	}

	public static void onDemoEndedCountEvent(String gameID, GameModeEnum gameMode) {
		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);
		CKLog.i("Ryeeeee", "demo ended count" + gameID + gameMode);
		onEvent("demo ended count", atr, true);
	}

	public static void onLoadingBackEvent(String gameID, GameModeEnum gameMode, String res, boolean isExit) {

		// Callers that don't know the resource can pass null, and the tag from
		// FileDownloadListener is reported in its place.
		if (res == null) {
			res = FileDownloadListener.getCurrentResourceTag();
		}
		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);
		atr.put("res", res);
		if (isExit) {
			CKLog.i("Ryeeeee", "loading back to exit" + gameID + gameMode + res);
			onEvent("loading back to exit", atr, true);
		} else {
			CKLog.i("Ryeeeee", "loading back to continue" + gameID + gameMode + res);
			onEvent("loading back to continue", atr, true);
		}
	}

	public static void onEnterPlatformEvent(String gameID, GameModeEnum gameMode) {

		CKLog.i("Ryeeeee", "enter platform " + gameID + gameMode);
		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);
		onEvent("enter platform", atr, true);

	}

	public static void onNoNetworkEvent(String gameID, GameModeEnum gameMode, boolean isCheck) {

		// Both branches build identical maps; only the log text and the event name differ.
		if (isCheck) {
			CKLog.i("Ryeeeee", "no network to check" + gameID + gameMode);
			Map<String, Object> atr = new HashMap<String, Object>();
			atr.put("gameID", gameID);
			atr.put("gameMode", gameMode);

			onEvent("no network to check", atr, true);
		} else {
			CKLog.i("Ryeeeee", "no network to exit" + gameID + gameMode);
			Map<String, Object> atr = new HashMap<String, Object>();
			atr.put("gameID", gameID);
			atr.put("gameMode", gameMode);
			onEvent("no network to exit", atr, true);
		}
	}

	public static void onNoNetworkInGameEvent(String gameID, GameModeEnum gameMode, boolean isCheck) {

		if (isCheck) {
			CKLog.i("Ryeeeee", "no network in game to check" + gameID + gameMode);
			Map<String, Object> atr = new HashMap<String, Object>();
			atr.put("gameID", gameID);
			atr.put("gameMode", gameMode);
			onEvent("no network in game to check", atr, true);
		} else {

			CKLog.i("Ryeeeee", "no network in game to exit" + gameID + gameMode);
			Map<String, Object> atr = new HashMap<String, Object>();
			atr.put("gameID", gameID);
			atr.put("gameMode", gameMode);
			onEvent("no network in game to exit", atr, true);
		}
	}

	public static void onMobileNetworkEvent(String gameID, GameModeEnum gameMode, boolean isContinue) {

		if (isContinue) {
			CKLog.i("Ryeeeee", "mobile network to continue " + gameID + gameMode);
			Map<String, Object> atr = new HashMap<String, Object>();
			atr.put("gameID", gameID);
			atr.put("gameMode", gameMode);
			onEvent("mobile network to continue", atr, true);
		} else {
			CKLog.i("Ryeeeee", "mobile network to exit " + gameID + gameMode);
			Map<String, Object> atr = new HashMap<String, Object>();
			atr.put("gameID", gameID);
			atr.put("gameMode", gameMode);
			onEvent("mobile network to exit", atr, true);
		}
	}

	/**
	 * The caller builds the attribute map, and it is forwarded to onEvent as given.
	 */
	public static void onClearAllCachesEvent(Map<String, Object> atr) {

		CKLog.i("Ryeeeee", "clearAllGameCache");

		onEvent("clearAllGameCache", atr, true);
	}

	public static void onClearGameCachesEvent(Map<String, Object> atr) {

		CKLog.i("Ryeeeee", "clearGameCaches");

		onEvent("clearGameCaches", atr, true);

	}

	public static void onDownloadV2GameEvent(String gameID, GameModeEnum gameMode) {

		CKLog.i("Ryeeeee", "download v2 game" + gameID + gameMode);

		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);

		onEvent("download v2 game", atr, true);

	}

	public static void onClearGameCacheEvent(String gameID) {

		CKLog.i("Ryeeeee", "clearGameCache" + gameID);

		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);

		onEvent("clearGameCache", atr, true);

	}

	public static void onEnterGameEvent(String gameID, GameModeEnum gameMode) {

		/*
		 * 游戏时长统计(enter game)，使用onEventBegin开始，由onEnterGameEndedEvent结束
		 */

		CKLog.i("Ryeeeee", "enter game" + gameID + gameMode);
		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);
		// Begins the timed "enter game" event, which stays open until onEventEnd is called with
		// exactly the same name.
		onEventBegin("enter game", atr, true);

	}

	public static void onEnterGameEndedEvent() {

		/*
		 * 结束游戏时长统计(enter game)
		 */

		CKLog.i("Ryeeeee", "exit game");
		// Takes no game details, because the event is closed by name alone; this string must match
		// the one in onEnterGameEvent.
		onEventEnd("enter game");

	}

	/**
	 * 下载游戏资源文件事件(download scene resource)
	 * ；事件属性有gameID（游戏ID）、scene（游戏场景）、isSilent（是否为静默下载）
	 * 
	 * @param gameID
	 * @param scene
	 * @param isSilent
	 */

	public static void onDownloadSceneResEvent(String gameID, String scene, boolean isSilent) {

		CKLog.i("Ryeeeee", "download scene resource" + gameID + scene + isSilent);

		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);
		atr.put("scene", scene);
		// The boolean is autoboxed to Boolean to fit the Object-valued map.
		atr.put("isSilent", isSilent);
		onEvent("download scene resource", atr, true);

	}

	/**
	 * 下载库文件事件(download Library)
	 * ；事件属性有gameID（游戏ID）、libName(库名)、gameMode（游戏类型）
	 * 
	 * @param gameID
	 * @param gameMode
	 * @param libName
	 */

	public static void onDownloadLibraryEvent(String gameID, GameModeEnum gameMode, String libName) {

		CKLog.i("Ryeeeee", "download Library " + gameID + libName + gameMode);

		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("libName", libName);
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);
		onEvent("download Library", atr, true);

	}

	public static void onDownloadBspatchLibraryEvent(String gameID, GameModeEnum gameMode) {

		CKLog.i("Ryeeeee", "download bspath Library " + gameID + gameMode);

		Map<String, Object> atr = new HashMap<String, Object>();
		// The library name is fixed to the same file that DiffPatchTool loads from
		// FileConstants.LIBS_PATH.
		atr.put("libName", "libbspatch.so");
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);
		onEvent("download bspath Library", atr, true);

	}

	public static void onStartToRunGame(String gameID, GameModeEnum gameMode) {

		CKLog.i("Ryeeeee", "start to run game" + gameID + gameMode);

		Map<String, Object> atr = new HashMap<String, Object>();
		atr.put("gameID", gameID);
		atr.put("gameMode", gameMode);
		onEvent("start to run game", atr, true);

	}

	/**
	 * isBack is passed to CCAnalyse unchanged, and every caller here passes true. A thrown
	 * exception is dropped, and the event is neither retried nor logged.
	 */
	public static void onEvent(String event, Map<String, Object> att, boolean isBack) {

		try {
			CCAnalyse.onEvent(event, att, isBack);
		} catch (Exception e) {
		}

	}

	/**
	 * Starts a timed event; the name given here is the key that onEventEnd must later use.
	 */
	public static void onEventBegin(String event, Map<String, Object> att, boolean isBack) {

		try {
			CCAnalyse.onEventBegin(event, att, isBack);
		} catch (Exception e) {
		}

	}

	/**
	 * Closes a timed event opened by onEventBegin under the same name.
	 */
	public static void onEventEnd(String event) {

		try {
			CCAnalyse.onEventEnd(event);
		} catch (Exception e) {
		}

	}

}
