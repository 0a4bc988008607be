package com.cyledor.cocosplay.stub.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stands in for a game's main activity (the engine and its games are not rebuilt): the launch
 * activity of the stand-in game APK (stubs/plugins/game/AndroidManifest.xml). The APK carries only
 * its manifest, so this class comes from the class path. It shows one view.
 */
public class GameMainActivity extends Activity {
	public static final String TEXT = "stand-in game";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText(TEXT);
		setContentView(view);
	}
}
