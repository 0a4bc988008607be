/*
 * Carries messages in the other direction, from host to game, using its own action and the same
 * shared permission. A GameActivity creates an instance, which registers HostMessageReceiver on
 * that activity. When MESSAGE_CLOSE_GAME arrives, the receiver calls the activity's closeGame.
 * notifyClientColseGame is the sending side, and destory removes the registration.
 */
package com.cyledor.cocosplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class CocosPlayHostClientBridge {

	private static final String INTENT_HOST_MESSAGE = "com.cyledor.cocosplay.HOST_MESSAGE";
	private static final String KEY_HOST_MESSAGE = "key";

	static final String KEY_ACTION = "action";

	/**
	 * The value 100 is also used by MESSAGE_DEMO_END_DOWNLOAD_APK in the other bridge. They never
	 * clash, because the actions differ.
	 */
	public static final int MESSAGE_CLOSE_GAME = 100;

	private GameActivity mGameActivity;
	private BroadcastReceiver mReceiver = new HostMessageReceiver();
	private Context mContext;

	private CocosPlayHostClientBridge() {
	}

	private CocosPlayHostClientBridge(GameActivity activity) {
		mContext = activity;
		mGameActivity = activity;

		// 注册BroadcastReceiver，interception ，来接收消息
		IntentFilter clientFilter = new IntentFilter();
		clientFilter.addAction(INTENT_HOST_MESSAGE);
		// The receiver is bound to the activity's context. destory has to run before that activity
		// goes away.
		activity.registerReceiver(mReceiver, clientFilter, CocosPlayClientHostBridge.PERMISSION_MESSAGE, null);
	}

	public static CocosPlayHostClientBridge initGetInstance(GameActivity activity) {
		return new CocosPlayHostClientBridge(activity);
	}

	/**
	 * This is a broadcast, so every registered game activity whose app holds the permission
	 * receives it and closes.
	 */
	public static void notifyClientColseGame(Context context) {
		Intent toClient = new Intent(INTENT_HOST_MESSAGE);
		toClient.putExtra(KEY_HOST_MESSAGE, MESSAGE_CLOSE_GAME);
		context.sendBroadcast(toClient, CocosPlayClientHostBridge.PERMISSION_MESSAGE);
	}

	public void destory() {
		mContext.unregisterReceiver(mReceiver);
	}

	class HostMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int message = intent.getIntExtra(KEY_HOST_MESSAGE, -1);
			if (message == MESSAGE_CLOSE_GAME) {
				mGameActivity.closeGame();
			}
		}
	}
}
