package com.cyledor.cocosplay.stub.proxygroup;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the launch activity of a proxy-style plugin APK (stubs/plugins/proxygroup) that is an
 * ActivityGroup: CocosProxyActivityGroup creates it, hands itself over with setProxy and forwards
 * onCreate and the lifecycle. It shows its package name in the group's window.
 */
public class ProxyGroupLaunchActivity extends ActivityGroup {

	/** The last one created, and what reached it. */
	public static ProxyGroupLaunchActivity sLast;
	public final List<String> events = new ArrayList<String>();

	public ActivityGroup proxy;

	public void setProxy(ActivityGroup group, String dexPath) {
		this.proxy = group;
		events.add("setProxy");
	}

	@Override
	protected void onCreate(Bundle extras) {
		sLast = this;
		events.add("onCreate from " + extras.getInt("extra.from"));
		TextView view = new TextView(proxy);
		view.setText(extras.getString("extra.package"));
		proxy.setContentView(view);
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
	protected void onDestroy() {
		events.add("onDestroy");
	}
}
