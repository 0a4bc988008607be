package com.cyledor.cocosplay.stub.proxyfragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the launch activity of a proxy-style plugin APK (stubs/plugins/proxyfragment) that is
 * a support FragmentActivity: CocosProxyFragmentActivity creates it, hands itself over with
 * setProxy and forwards onCreate and the lifecycle. It adds a fragment showing its package name
 * to the proxy.
 */
public class ProxyFragmentLaunchActivity extends FragmentActivity {

	/** The last one created, and what reached it. */
	public static ProxyFragmentLaunchActivity sLast;
	public final List<String> events = new ArrayList<String>();

	public FragmentActivity proxy;

	public void setProxy(Activity proxyActivity, String dexPath) {
		this.proxy = (FragmentActivity) proxyActivity;
		events.add("setProxy");
	}

	@Override
	protected void onCreate(Bundle extras) {
		sLast = this;
		events.add("onCreate from " + extras.getInt("extra.from"));
		Bundle args = new Bundle();
		args.putString("text", extras.getString("extra.package"));
		Fragment fragment = new LabelFragment();
		fragment.setArguments(args);
		proxy.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "label").commit();
	}

	@Override
	protected void onResume() {
		events.add("onResume");
	}

	@Override
	protected void onResumeFragments() {
		events.add("onResumeFragments");
	}

	@Override
	protected void onPause() {
		events.add("onPause");
	}

	@Override
	protected void onDestroy() {
		events.add("onDestroy");
	}

	public static class LabelFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView view = new TextView(getActivity());
			view.setText(getArguments().getString("text"));
			return view;
		}
	}
}
