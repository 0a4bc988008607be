/*
 * Runs one game in its own process on top of CocosPlayHostActivity. onCreate reads the launch
 * settings from the saved state or the intent. It then sets up CocosPlay, the protocol, crash
 * handling and BI reporting, and starts silent downloading for one game mode. onNewIntent and
 * onDestroy together handle switching games: an intent with a different archive path finishes this
 * activity. onDestroy then either hands the new intent and this process id to the host, or
 * schedules a relaunch and kills the process; with no new intent it simply kills the process.
 */
package com.cyledor.cocosplay;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.cyledor.cocosplay.client.CocosPlayClientStub;
import com.cyledor.cocosplay.exception.AppUncaughtExceptionHandler;
import com.cyledor.cocosplay.floatwindow.DialogView;
import com.cyledor.cocosplay.host.CocosPlayHostActivity;
import com.cyledor.cocosplay.protocol.CocosProtocolController;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.utils.BIUtils;
import com.cyledor.cocosplay.utils.CKLog;
import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.FileUtils;
import com.cyledor.cocosplay.utils.Utils;

/**
 * 客户端游戏Activity。
 * 
 */
public class GameActivity extends CocosPlayHostActivity {

	private static final int MSG_INVALIDATE = 0;

	/**
	 * When true, the back key is reported to the host instead of showing an exit dialog.
	 */
	private boolean isHandleGameExitEnabled;

	/**
	 * Set by onNewIntent when a different game arrives; onDestroy uses it to choose between
	 * switching games and closing.
	 */
	private Intent mNewIntent;
	private boolean mStartFromCocosPlay;
	/**
	 * Set when another GameActivity is launched from here, so onDestroy leaves the process and the
	 * bridge alone.
	 */
	private boolean isToStartGameActivity;

	private String mDex;
	private String mPkgName = "";
	private String mCAppID = "";
	private int mVerCode;
	private int mGameMode = 0;
	private int mGameOrientation;
	private boolean mGenerateShortcut = false;
	
	private CocosPlayHostClientBridge mCocosPlayHostClientBridge;

	/**
	 * Saved state takes priority over the intent, so a recreated activity keeps its game. Both
	 * paths default shortcut generation to true, and only the intent path sets the logging mode.
	 */
	private void initData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mPkgName = savedInstanceState.getString("extra.package");
            mCAppID = savedInstanceState.getString("extra.cappid");
            mDex = savedInstanceState.getString("extra.dex.path");
            isHandleGameExitEnabled = savedInstanceState.getBoolean("extra.handle.game.exit");
            mGameMode = savedInstanceState.getInt("extra.game.mode", 0);
            mVerCode = savedInstanceState.getInt("extra.game.version.code", 0);
            mGameOrientation = savedInstanceState.getInt("extra.orientation", 0);
            mGenerateShortcut = savedInstanceState.getBoolean("extra.generate.shortcut", true);
            CocosPlay.setAutoAddShortcutEnabled(mGenerateShortcut);
            FileConstants.setRootPath(savedInstanceState.getString("extra.game.rootpath"));
		} else {
			isHandleGameExitEnabled = getIntent().getBooleanExtra("extra.handle.game.exit", false);
			mDex = getIntent().getStringExtra("extra.dex.path");
			mGameMode = getIntent().getIntExtra("extra.game.mode", 0);
			mCAppID = getIntent().getStringExtra("extra.cappid");
			mPkgName = getIntent().getStringExtra("extra.package");
			mVerCode = getIntent().getIntExtra("extra.game.version.code", 0);
			mGameOrientation = getIntent().getIntExtra("extra.orientation", 0);
			mGenerateShortcut = getIntent().getBooleanExtra("extra.generate.shortcut", true);
			CocosPlay.setAutoAddShortcutEnabled(mGenerateShortcut);
			// the game runs in a process of its own: the host's storage root comes with the launch
			FileConstants.setRootPath(getIntent().getStringExtra("extra.game.rootpath"));
			CKLog.enableLogging(CocosConstants.getDebugMode());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initData(savedInstanceState);
		CocosPlay.setAppID(mCAppID);

		// When no background file exists, the drawable wraps a null bitmap.
		String bgPath = FileConstants.getGameDefaultBgPath(mPkgName);
		Bitmap bitmap = null;
		if (FileUtils.isExist(bgPath)) {
			bitmap = BitmapFactory.decodeFile(bgPath);
		}
		CocosPlay.initFormGameActivity(this, new BitmapDrawable(bitmap), mGameMode, mPkgName, mVerCode, mGameOrientation);

		CocosProtocolController.init(mCAppID);

		// Orientation is requested before super.onCreate; the value stored afterwards is read back
		// from the activity, so it reflects any change super.onCreate made.
		setRequestedOrientation(mGameOrientation);

		// Silent downloading and shortcut creation happen only when the client stub is not in
		// debug mode, the archive file exists and the game mode is FULL_FOR_2X.
		if (!CocosPlayClientStub.DEBUG) {
			if (FileUtils.isExist(mDex)) {
				if (mGameMode == GameModeEnum.FULL_FOR_2X.getMode()) {
					CKLog.i("encal", "runGame===init===CocosPlaySilentDownloader");
					CocosPlaySilentDownloader.init(this, mPkgName);
					CocosPlay.setDownloadingInMobileNetworkEnabled(getIntent().getBooleanExtra("extra.download.in.mobilenetwork", false));
					CocosPlayClientStub.init(this, mPkgName);
					CKLog.i("encal", "GameActivity Start~~~~~~~~~");

					CocosPlaySilentDownloader.silentDownload();

					CKLog.i("encal", "addShortcut~~~~~~~~~");
					
					CocosPlay.addShortcut(getIntent());
				}
			}
		}

		// Installed before super.onCreate, so exceptions thrown there are covered too.
		AppUncaughtExceptionHandler.getInstance(this.getApplication()).init();
		super.onCreate(savedInstanceState);
		CocosPlay.setGameOrientation(getRequestedOrientation());

		BIUtils.init(this, "404959760", mCAppID);
		BIUtils.onEnterPlatformEvent(mPkgName, GameModeEnum.from(mGameMode));

		// Sends MESSAGE_ENTER_GAME_BEGIN to the host through the bridge for the running game and
		// mode.
		CocosPlayClientHostBridge.notifyHostOnGameEndedFromClient(this, CocosPlay.getRunningGamePackageName(), CocosPlay.getGameMode(),
				CocosPlayClientHostBridge.MESSAGE_ENTER_GAME_BEGIN);
		
		String content = getIntent().getStringExtra("extra.demo.ended.dialog.content");
		String btnText = getIntent().getStringExtra("extra.demo.ended.dialog.btn.text");
		CocosPlay.setDemoEndedDialogContent(content);
		CocosPlay.setDemoEndedDialogBtnText(btnText);
		
		mCocosPlayHostClientBridge = CocosPlayHostClientBridge.initGetInstance(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back is consumed. It is either reported to the host, shown as the
		// configured back dialog, or posted to the front of the handler queue as the common back
		// dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isHandleGameExitEnabled) {
				CocosPlayClientHostBridge.notifyHostOnPressBackInGame(GameActivity.this);
			} else {
				if (CocosPlay.getDialogViewOnGameBack() != null) {
					CocosPlay.showDialogOnGameBack();
				} else {
					handler.postAtFrontOfQueue(new Runnable() {

						@Override
						public void run() {
							CocosPlay.showCommonDlg(DialogView.TYPE_GAME_BACK);
						}
					});
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String dex = intent.getStringExtra("extra.dex.path");
		// The same archive path is ignored; a different one finishes this activity, and onDestroy
		// then acts on the stored intent.
		if (!mDex.equals(dex)) {
			mStartFromCocosPlay = intent.getBooleanExtra("extra.start.form.cocosplay", false);
			mNewIntent = intent;
			finish();
		}
	}
	
	/**
	 * Created with the default constructor, so it runs on the looper of the thread that constructs
	 * the activity.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INVALIDATE:
				//重绘窗口
				getWindow().getDecorView().invalidate();
				break;

			default:
				break;
			}
		}
		
	};

	@Override
	protected void onPause() {
		CocosPlayClientStub.setPaused(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CocosPlayClientStub.setResumed(true);

		//恢复后延迟一秒重绘窗口
		handler.sendEmptyMessageDelayed(MSG_INVALIDATE, 1000l);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Launching another GameActivity must leave the process running, so the bridge is not
		// destroyed and no kill happens.
		if (isToStartGameActivity) {
			return;
		}
		
		mCocosPlayHostClientBridge.destory();

		if (mNewIntent != null) {
			if (mStartFromCocosPlay) {
				CocosPlayClientHostBridge.notifyGameProcessId(this, android.os.Process.myPid(), mNewIntent);
			} else {
				restartGame(android.os.Process.myPid(), mNewIntent);
			}
		} else {
			closeGame();
		}
	}

	//游戏间切换时重启进程，并传递新的游戏数据
	private void restartGame(int pid, Intent intent) {
		// NEW_TASK is needed because the intent is fired from a PendingIntent outside an activity,
		// and CANCEL_CURRENT drops any earlier pending intent with request code 0. The alarm is
		// set for 200 ms from now (T+200 when called at T), and the process is then killed, so the
		// new game starts in a fresh process.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent restartIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, restartIntent);
        android.os.Process.killProcess(pid);
	}

	void closeGame() {
		Utils.killMyProcess();
	}

	@Override
	public void startGameActivity(Intent intent) {
		// Marks the switch so that onDestroy of this instance returns early.
		isToStartGameActivity = true;
		intent.setClass(this, GameActivity.class);
        startActivity(intent);
	}


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in initData, including the storage root that FileConstants
        // received from the launch.
        outState.putString("extra.package", mPkgName);
        outState.putString("extra.cappid", mCAppID);
        outState.putString("extra.dex.path", mDex);
        outState.putBoolean("extra.handle.game.exit", isHandleGameExitEnabled);
        outState.putInt("extra.game.mode", mGameMode);
        outState.putInt("extra.game.version.code", mVerCode);
        outState.putInt("extra.orientation", mGameOrientation);
        outState.putBoolean("extra.generate.shortcut", mGenerateShortcut);
        outState.putString("extra.game.rootpath", FileConstants.getRootPath());
        
        super.onSaveInstanceState(outState);
    }

}
