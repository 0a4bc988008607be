/*
 * Launches the game-hall archive from the data directory through the proxy activity base class,
 * and keeps a client-host bridge open for the activity's lifetime.
 */
package com.cyledor.cocosplay;

import android.os.Bundle;

import com.cyledor.cocosplay.utils.FileConstants;

/**
 * 游戏大厅Activity，处理游戏大厅事件监听
 * 
 */
public class GameHallActivity extends CocosProxyActivity {

	private CocosPlayClientHostBridge mCocoBridgeinstance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String path = FileConstants.getDataDir();
		// Set before super.onCreate so the path is in the intent when the base class runs; the
		// data directory string is joined with no separator added.
		getIntent().putExtra("extra.dex.path", path + "game-hall/CocosPlayGameHall.apk");
		super.onCreate(savedInstanceState);
		
		mCocoBridgeinstance = CocosPlayClientHostBridge.initGetInstance(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCocoBridgeinstance != null) {
			mCocoBridgeinstance.destory();
		}
		
	}
	

}
