/*
 * Carries integer-coded messages from the game client to the host as broadcasts on a single
 * action, with a permission required on both sending and receiving. The static notify methods put
 * a message code under "key", plus any extras, and broadcast it. An instance, built through
 * initGetInstance, registers ClientMessageReceiver, which reads the code and forwards it to the
 * matching CocosPlay static handler. Each instance registers in its constructor and must later be
 * released with destory. Codes are grouped by hundreds, and download sub-states travel separately
 * under KEY_ACTION.
 */
package com.cyledor.cocosplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class CocosPlayClientHostBridge {

	private static final String INTENT_CLIENT_MESSAGE = "com.cyledor.cocosplay.CLIENT_MESSAGE";
	/**
	 * The host-to-client bridge uses the same "key" literal. The two directions do not mix because
	 * their intent actions differ.
	 */
	private static final String KEY_CLIENT_MESSAGE = "key";
	// 消息只在持有此签名级权限的应用间收发
	static final String PERMISSION_MESSAGE = "com.cyledor.cocosplay.permission.MESSAGE";
	static final String KEY_ACTION = "action";
	static final String KEY_PROCESS_ID = "process_id";
	static final String KEY_INTENT_EXTRA = "intent_extra";
	public static final String KEY_PACKAGENAME = "package";
	public static final String KEY_SCENE_RES = "scene_res";
	public static final String KEY_GAME_MODE = "game_mode";

	// demo结束消息
	public static final int MESSAGE_DEMO_END_DOWNLOAD_APK = 100;
	/**
	 * Codes are derived by offset, for example 100 + 1 = 101. Groups must not overlap, because the
	 * receiver dispatches on the value alone.
	 */
	public static final int MESSAGE_DEMO_END_EXIT = MESSAGE_DEMO_END_DOWNLOAD_APK + 1;

	// 下载操作消息
	public static final int MESSAGE_FILE_DOWNLOAD = 200;
	/**
	 * The receiver only matches 200 under the main key. These sub-codes are sent under KEY_ACTION,
	 * through notifyOnFileDownload.
	 */
	public static final int MESSAGE_DOWNLOAD_START = MESSAGE_FILE_DOWNLOAD + 1;
	public static final int MESSAGE_PROGRESS = MESSAGE_FILE_DOWNLOAD + 2;
	public static final int MESSAGE_DOWNLOAD_SUCCESS = MESSAGE_FILE_DOWNLOAD + 3;
	public static final int MESSAGE_DOWNLOAD_FAILED = MESSAGE_FILE_DOWNLOAD + 4;
	public static final int MESSAGE_RETRY = MESSAGE_FILE_DOWNLOAD + 5;
	public static final int MESSAGE_DOWNLOAD_CANCEL = MESSAGE_FILE_DOWNLOAD + 6;

	// 开始进入游戏/进入游戏结束的消息
	public static final int MESSAGE_ENTER_GAME_BEGIN = 300;
	public static final int MESSAGE_ENTER_GAME_END = MESSAGE_ENTER_GAME_BEGIN + 1;

	// 无网络退出消息
	public static final int MESSAGE_NO_NETWORK_TO_EXIT = 400;
	public static final int MESSAGE_NO_NETWORK_IN_GAME_TO_EXIT = MESSAGE_NO_NETWORK_TO_EXIT + 1;

	// 后退游戏消息
	public static final int MESSAGE_GAME_BACK_TO_EXIT = 500;

	// 游戏内的后退消息
	public static final int MESSAGE_PRESS_BACK_IN_GAME = 600;

	// 重启游戏消息
	public static final int MESSAGE_RESTART_GAME = 700;

	// 移动网络下载选择消息
	public static final int MESSAGE_DOWNLOAD_IN_MOBILE_NETWORK = 800;

	// 过场时的后退消息
	public static final int MESSAGE_LOADING_BACK_IN_GAME = 900;

	/**
	 * Kept so destory can unregister from the same context that registered.
	 */
	private Context mContext;
	/**
	 * Created at field initialisation, so it exists before the constructor body registers it.
	 */
	private BroadcastReceiver mReceiver = new ClientMessageReceiver();

	/**
	 * Private and never called here. Instances only come from initGetInstance, which always
	 * supplies a context.
	 */
	private CocosPlayClientHostBridge() {
	}

	private CocosPlayClientHostBridge(Context context) {
		mContext = context;
		// 注册BroadcastReceiver，interception ，来接收消息
		IntentFilter hostFilter = new IntentFilter();
		hostFilter.addAction(INTENT_CLIENT_MESSAGE);
		// With a permission given, only senders holding it are delivered. A null handler means
		// onReceive runs on the main thread.
		context.registerReceiver(mReceiver, hostFilter, PERMISSION_MESSAGE, null);
	}

	/**
	 * Every call builds and registers a new receiver. Two live instances would each handle every
	 * message, until each is released with destory.
	 */
	public static CocosPlayClientHostBridge initGetInstance(Context context) {
		return new CocosPlayClientHostBridge(context);
	}

	/**
	 * Sends only the bare code. The receiver acts on it only if it is one of the two demo-end
	 * codes.
	 */
	public static void notifyHostOnDemoEndedFromClient(Context context, int message) {
		Intent toHost = new Intent(INTENT_CLIENT_MESSAGE);
		toHost.putExtra(KEY_CLIENT_MESSAGE, message);
		context.sendBroadcast(toHost, PERMISSION_MESSAGE);
	}

	// note:向Host发送游戏进入/结束相关消息
	public static void notifyHostOnGameEndedFromClient(Context context, String targetPackage, int gameMode,
			int message) {
		Intent toHost = new Intent(INTENT_CLIENT_MESSAGE);
		toHost.putExtra(KEY_CLIENT_MESSAGE, message);
		toHost.putExtra(KEY_PACKAGENAME, targetPackage);
		toHost.putExtra(KEY_GAME_MODE, gameMode);
		context.sendBroadcast(toHost, PERMISSION_MESSAGE);
	}

	// note:通知Host，没有网络
	public static void notifyHostOnNoNetwork(Context context, boolean inGame) {
		Intent toHost = new Intent(INTENT_CLIENT_MESSAGE);
		// An inGame value of true sends 401, and false sends 400. The receiver maps these back to
		// notifyNoNetworkToExit(true) and notifyNoNetworkToExit(false).
		if (inGame) {
			toHost.putExtra(KEY_CLIENT_MESSAGE, MESSAGE_NO_NETWORK_IN_GAME_TO_EXIT);
		} else {
			toHost.putExtra(KEY_CLIENT_MESSAGE, MESSAGE_NO_NETWORK_TO_EXIT);
		}
		context.sendBroadcast(toHost, PERMISSION_MESSAGE);
	}

	// note:通知Host，游戏后退
	public static void notifyHostOnGameBack(Context context) {
		Intent toHost = new Intent(INTENT_CLIENT_MESSAGE);
		toHost.putExtra(KEY_CLIENT_MESSAGE, MESSAGE_GAME_BACK_TO_EXIT);
		context.sendBroadcast(toHost, PERMISSION_MESSAGE);
	}

	// note:告诉Host端，过场时按了后退键
	public static void notifyHostOnLoadingBackInGame(Context context) {
		Intent toHost = new Intent(INTENT_CLIENT_MESSAGE);
		toHost.putExtra(KEY_CLIENT_MESSAGE, MESSAGE_LOADING_BACK_IN_GAME);
		context.sendBroadcast(toHost, PERMISSION_MESSAGE);
	}

	// note:告诉Host端，游戏中按了后退键
	public static void notifyHostOnPressBackInGame(Context context) {
		Intent toHost = new Intent(INTENT_CLIENT_MESSAGE);
		toHost.putExtra(KEY_CLIENT_MESSAGE, MESSAGE_PRESS_BACK_IN_GAME);
		context.sendBroadcast(toHost, PERMISSION_MESSAGE);
	}

	/**
	 * Modifies the caller's intent in place. It overwrites the action and adds the main code (200)
	 * and the sub-code, while any extras the caller already set are sent along unchanged.
	 */
	public static void notifyOnFileDownload(Context context, Intent intent, int downloadMessage) {
		intent.setAction(INTENT_CLIENT_MESSAGE);
		intent.putExtra(KEY_CLIENT_MESSAGE, MESSAGE_FILE_DOWNLOAD);
		intent.putExtra(KEY_ACTION, downloadMessage);
		context.sendBroadcast(intent, PERMISSION_MESSAGE);
	}

	public static void notifyOnDownloadInMoblieNetwork(Context context, int downloadMessage) {
		Intent toHost = new Intent(INTENT_CLIENT_MESSAGE);
		toHost.putExtra(KEY_CLIENT_MESSAGE, MESSAGE_DOWNLOAD_IN_MOBILE_NETWORK);
		toHost.putExtra(KEY_ACTION, downloadMessage);
		context.sendBroadcast(toHost, PERMISSION_MESSAGE);
	}

	/**
	 * Packs a process id and a nested Intent. The receiver unpacks both for restartGame, and a
	 * missing id arrives as 0.
	 */
	public static void notifyGameProcessId(Context context, int processId, Intent intentBackToLauncher) {
		Intent toPlaza = new Intent(INTENT_CLIENT_MESSAGE);
		toPlaza.putExtra(KEY_CLIENT_MESSAGE, MESSAGE_RESTART_GAME);
		toPlaza.putExtra(KEY_PROCESS_ID, processId);
		toPlaza.putExtra(KEY_INTENT_EXTRA, intentBackToLauncher);
		context.sendBroadcast(toPlaza, PERMISSION_MESSAGE);
	}

	/**
	 * Must be called once per instance. Unregistering a receiver that is not registered makes
	 * unregisterReceiver throw IllegalArgumentException.
	 */
	public void destory() {
		mContext.unregisterReceiver(mReceiver);
	}

	class ClientMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing key yields -1, which matches no branch, so the broadcast is ignored.
			int message = intent.getIntExtra(KEY_CLIENT_MESSAGE, -1);
			if (message == MESSAGE_DEMO_END_DOWNLOAD_APK) {
				CocosPlay.notifyDemoEnded(MESSAGE_DEMO_END_DOWNLOAD_APK);
			} else if (message == MESSAGE_DEMO_END_EXIT) {
				CocosPlay.notifyDemoEnded(MESSAGE_DEMO_END_EXIT);
			} else if (message == MESSAGE_FILE_DOWNLOAD) {
				CocosPlay.notifyFileDownload(intent);
			} else if (message == MESSAGE_ENTER_GAME_BEGIN) {
				String packageName = intent.getStringExtra(KEY_PACKAGENAME);
				int gameMode = intent.getIntExtra(KEY_GAME_MODE, 0);
				CocosPlay.notifyGameEnded(packageName, gameMode, MESSAGE_ENTER_GAME_BEGIN);
			} else if (message == MESSAGE_ENTER_GAME_END) {
				// The end message carries no package, so null and 0 are passed instead.
				CocosPlay.notifyGameEnded(null, 0, MESSAGE_ENTER_GAME_END);
			} else if (message == MESSAGE_NO_NETWORK_TO_EXIT) {
				CocosPlay.notifyNoNetworkToExit(false);
			} else if (message == MESSAGE_GAME_BACK_TO_EXIT) {
				CocosPlay.notifyGameBackToExit();
			} else if (message == MESSAGE_PRESS_BACK_IN_GAME) {
				CocosPlay.notifyPressBackInGame();
			}else if (message == MESSAGE_LOADING_BACK_IN_GAME) {
				CocosPlay.notifyLoadingBackInGame();
			} else if (message == MESSAGE_NO_NETWORK_IN_GAME_TO_EXIT) {
				CocosPlay.notifyNoNetworkToExit(true);
			} else if (message == MESSAGE_RESTART_GAME) {
				// Missing extras are passed on as they are: a null Intent and process id 0.
				Intent intentReStart = intent.getParcelableExtra(KEY_INTENT_EXTRA);
				CocosPlay.restartGame(intent.getIntExtra(KEY_PROCESS_ID, 0), intentReStart);
			} else if (message == MESSAGE_DOWNLOAD_IN_MOBILE_NETWORK) {
				// A missing sub-code reaches the handler as -1.
				CocosPlay.notifyDownloadInMobileNetwork(intent.getIntExtra(KEY_ACTION, -1));
			}
		}
	}
}
