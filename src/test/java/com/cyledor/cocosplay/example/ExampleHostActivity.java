/*
 * Runs the SDK from a host activity. onCreate calls CocosPlay.init with an app id and a storage
 * root, registers an exit listener and a download listener that only log, then asks for the game
 * list. When the list arrives it logs every game and runs the first one as a demo, with
 * mDemoListener supplying the end-of-demo callbacks and dialog texts. The activity's pause, resume
 * and destroy steps are passed on to CocosPlay. All output goes through the static log, which
 * ExampleRun shares.
 */
package com.cyledor.cocosplay.example;

import android.app.Activity;
import android.os.Bundle;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.callback.AnalyseDownloadListener;
import com.cyledor.cocosplay.callback.OnGameExitListener;
import com.cyledor.cocosplay.utils.GameInfo;

import java.util.List;

/**
 * An example host app: it sets up the SDK and its listeners, asks for the game list and runs the
 * first game as a demo. ExampleRun runs it under Robolectric.
 */
public class ExampleHostActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs before any listener is set or the list is requested. The storage root is a
		// "cocosplay" folder under the app's external files directory.
		CocosPlay.init(this, "000000", getExternalFilesDir(null) + "/cocosplay");
		CocosPlay.setOnGameExitListener(new OnGameExitListener() {
			@Override
			public void onGameExit() {
				log("the game exited");
			}
		});
		CocosPlay.setAnalyseDownloadListener(new AnalyseDownloadListener() {
			@Override
			public void onDownloadStart(String packageName) {
				log("download started");
			}

			@Override
			public void onProgress(long downloadSize, long totalSize) {
			}

			@Override
			public void onDownloadSuccess(String fullPath) {
				// Logs only the file name, meaning the text after the last '/'. For
				// "/data/games/g.apk" this gives "g.apk". A path with no '/' makes lastIndexOf
				// return -1, so substring(0) keeps the whole path.
				log("downloaded " + fullPath.substring(fullPath.lastIndexOf('/') + 1));
			}

			@Override
			public void onDownloadFailed(String errorMessage) {
				log("download failed");
			}

			@Override
			public void onRetry() {
			}

			@Override
			public void onDownloadCancel() {
				log("download cancelled");
			}
		});
		CocosPlay.requestGameInfoList(new CocosPlay.RequestGameInfoListListener() {
			@Override
			public void onSuccessOfRequestGameInfoList(List<GameInfo> gameInfoList) {
				log("game list: " + gameInfoList.size() + " game(s)");
				for (GameInfo game : gameInfoList) {
					log("  " + game.mPackageName + " \"" + game.mGameName + "\" version " + game.mGameVersion
							+ ", engine " + game.mEngineVersion);
				}
				// An empty list runs nothing. Otherwise only the first game is started as a demo.
				if (!gameInfoList.isEmpty()) {
					log("running " + gameInfoList.get(0).mPackageName + " as a demo");
					CocosPlay.runDemoGame(ExampleHostActivity.this, gameInfoList.get(0).mPackageName, null, mDemoListener);
				}
			}

			@Override
			public void onFailureOfRequestGameInfoList() {
				log("the game list could not be had");
			}
		});
	}

	/**
	 * This field is set when the activity is constructed, before onCreate runs, so the list
	 * callback in onCreate always finds it non-null.
	 */
	private final CocosPlay.DemoGameEndedListener mDemoListener = new CocosPlay.DemoGameEndedListener() {
		@Override
		public void onNextStep() {
			log("the demo ended: the player wants the full game");
		}

		@Override
		public void onGameExit() {
			log("the demo ended: the player left");
		}

		@Override
		public String getDialogContent() {
			// The SDK reads this text and the button label below through the listener rather than
			// taking them as arguments.
			return "The demo is over. Get the full game?";
		}

		@Override
		public String getDialogBtnText() {
			return "Get it";
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		CocosPlay.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CocosPlay.resume();
	}

	@Override
	protected void onDestroy() {
		// CocosPlay is torn down before the framework's own destroy steps run.
		CocosPlay.destroy();
		super.onDestroy();
	}

	/**
	 * Static so that ExampleRun can write its lines with the same "[example]" prefix.
	 */
	static void log(String line) {
		System.out.println("[example] " + line);
	}
}
