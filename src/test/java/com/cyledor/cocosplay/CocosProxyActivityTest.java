/*
 * Starts each proxy activity with an intent naming a plugin APK built under target/plugins, then
 * reads the plugin's launch activity from its static sLast to check it was handed the proxy and
 * received lifecycle calls in order. When the named class or the APK is missing, the proxy shows a
 * toast and finishes, and for a missing APK it also broadcasts removal of the game's shortcut.
 */
package com.cyledor.cocosplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyledor.cocosplay.stub.proxyfragment.ProxyFragmentLaunchActivity;
import com.cyledor.cocosplay.stub.proxygroup.ProxyGroupLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The proxy activities host a proxy-style plugin APK named by extra.dex.path. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CocosProxyActivityTest {

	/**
	 * Builds the activity but does not drive its lifecycle, so a test can change the intent before
	 * create. The game name is what the shortcut removal uses.
	 */
	private static <T extends Activity> ActivityController<T> start(Class<T> proxy, String dexPath) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), proxy).putExtra("extra.dex.path", dexPath)
				.putExtra("extra.game.name", "Lost Game");
		return Robolectric.buildActivity(proxy, intent);
	}

	@Test
	public void activityGroup_hostsAnActivityGroupPlugin() {
		ActivityController<CocosProxyActivityGroup> group = start(CocosProxyActivityGroup.class,
				new File("target/plugins/proxygroup.apk").getAbsolutePath()).setup();
		ProxyGroupLaunchActivity plugin = ProxyGroupLaunchActivity.sLast;
		// The plugin must hold the same proxy instance that hosts it.
		assertSame(group.get(), plugin.proxy);
		TextView shown = (TextView) ((ViewGroup) group.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("com.cyledor.cocosplay.stub.proxygroup", shown.getText().toString());
		group.pause();
		// The order matters: the proxy is set before onCreate, and pause reaches the plugin after
		// resume.
		assertEquals(Arrays.asList("setProxy", "onCreate from 1", "onResume", "onPause"), plugin.events);
	}

	@Test
	public void activityGroup_pluginClassMissing_toastAndFinishes() {
		ActivityController<CocosProxyActivityGroup> group = start(CocosProxyActivityGroup.class,
				new File("target/plugins/proxygroup.apk").getAbsolutePath());
		// The intent is edited after build and before create, naming a class the APK does not
		// contain.
		group.get().getIntent().putExtra("extra.class", "com.cyledor.cocosplay.stub.proxygroup.Missing");
		assertTrue(group.create().get().isFinishing());
		assertEquals("未找到游戏资源", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fragmentActivity_hostsAFragmentActivityPlugin() {
		ActivityController<CocosProxyFragmentActivity> proxy = start(CocosProxyFragmentActivity.class,
				new File("target/plugins/proxyfragment.apk").getAbsolutePath()).setup();
		ProxyFragmentLaunchActivity plugin = ProxyFragmentLaunchActivity.sLast;
		assertSame(proxy.get(), plugin.proxy);
		Fragment label = proxy.get().getSupportFragmentManager().findFragmentByTag("label");
		TextView shown = (TextView) ((ViewGroup) label.getView()).getChildAt(0);
		assertEquals("com.cyledor.cocosplay.stub.proxyfragment", shown.getText().toString());
		proxy.pause();
		// The fragment proxy also forwards onResumeFragments, between onResume and onPause.
		assertEquals(Arrays.asList("setProxy", "onCreate from 1", "onResume", "onResumeFragments", "onPause"), plugin.events);
	}

	@Test
	public void missingApk_toastRemovesShortcutAndFinishes() {
		CocosProxyActivity proxy = start(CocosProxyActivity.class, "/no/such/game.apk").create().get();
		assertTrue(proxy.isFinishing());
		assertEquals("未找到游戏资源", ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The shortcut removal is the last broadcast, carrying the game name and a MAIN launch
		// intent.
		Intent removal = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", removal.getAction());
		assertEquals("Lost Game", removal.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(Intent.ACTION_MAIN, ((Intent) removal.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getAction());
	}
}
