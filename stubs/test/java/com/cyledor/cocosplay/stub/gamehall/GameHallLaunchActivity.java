package com.cyledor.cocosplay.stub.gamehall;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game hall's launch activity (the hall APK is stubs/plugins/gamehall). It is
 * proxy-style: CocosProxyActivity creates it, hands itself over with setProxy and forwards onCreate
 * and the lifecycle. The hall shows its title (a string resource of the hall APK) and its welcome
 * text (an asset of the hall APK) in the proxy's window.
 */
public class GameHallLaunchActivity extends Activity {

	/** The last hall created, and what reached it. */
	public static GameHallLaunchActivity sLast;
	public final List<String> events = new ArrayList<String>();

	public Activity proxy;
	public String dexPath;
	public String pluginPackage;
	public TextView view;

	public void setProxy(Activity proxyActivity, String dexPath) {
		this.proxy = proxyActivity;
		this.dexPath = dexPath;
		events.add("setProxy");
	}

	@Override
	protected void onCreate(Bundle extras) {
		sLast = this;
		events.add("onCreate from " + extras.getInt("extra.from"));
		pluginPackage = extras.getString("extra.package");
		Resources res = proxy.getResources();
		String title = res.getString(res.getIdentifier("hall_title", "string", pluginPackage));
		view = new TextView(proxy);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(proxy.getAssets().open("hall.txt"), "UTF-8"));
			view.setText(title + ": " + in.readLine());
			in.close();
		} catch (IOException e) {
			view.setText(title);
		}
		proxy.setContentView(view);
	}

	@Override
	protected void onStart() {
		events.add("onStart");
	}

	@Override
	protected void onResume() {
		events.add("onResume");
	}

	@Override
	protected void onPause() {
		events.add("onPause");
	}

	@Override
	protected void onStop() {
		events.add("onStop");
	}

	@Override
	protected void onDestroy() {
		events.add("onDestroy");
	}
}
