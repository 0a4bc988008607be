package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.cyledor.cocosplay.runtime.ICocosRuntimeBridge;
import com.cyledor.cocosplay.runtime.ICocosRuntimeCallback;
import com.cyledor.cocosplay.runtime.ICocosRuntimeProxy;
import com.cyledor.cocosplay.runtime.thirdparty.CocosRuntimeElraVikBridgeHelper;
import com.cyledor.cocosplay.runtime.thirdparty.ICocosRuntimeAdsPluginCallback;
import com.cyledor.cocosplay.runtime.thirdparty.ICocosRuntimeAnalyticsPluginCallback;
import com.cyledor.cocosplay.runtime.thirdparty.ICocosRuntimeIAPPluginCallback;
import com.cyledor.cocosplay.runtime.thirdparty.ICocosRuntimePluginManager;
import com.cyledor.cocosplay.runtime.thirdparty.ICocosRuntimePushPluginCallback;
import com.cyledor.cocosplay.runtime.thirdparty.ICocosRuntimeSharePluginCallback;
import com.cyledor.cocosplay.runtime.thirdparty.ICocosRuntimeSocialPluginCallback;
import com.cyledor.cocosplay.runtime.thirdparty.ICocosRuntimeUserPluginCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WrapperTest {

	/** Plays the runtime: records each call and answers the queries. */
	static class RuntimeBridge implements ICocosRuntimeBridge {
		final List<String> calls = new ArrayList<>();
		final List<Map<String, Object>> args = new ArrayList<>();

		public Object invokeMethodSync(String action, Map<String, Object> a) {
			calls.add(action);
			args.add(a);
			switch (action) {
				case "nativeGetLoginServerID": return "srv-1";
				case "nativeGetStatisticsStatus": return Boolean.FALSE;
				case "nativePluginDecode": return "plain:" + a.get("str");
				default: return null;
			}
		}

		public int getVersionCode() { return 1; }
		public void setProxy(ICocosRuntimeProxy proxy) { }
		public ICocosRuntimeProxy getProxy() { return null; }
		public void setOption(String key, Object value) { }
		public Object getOption(String key) { return null; }
		public void invokeMethodAsync(String action, Map<String, Object> a, ICocosRuntimeCallback callback) { }
	}

	static class PluginManager implements ICocosRuntimePluginManager {
		final Hashtable<String, String> info = new Hashtable<>();

		public String getPluginList() { return "[IAPStub, UserStub]"; }
		public Hashtable<String, String> getDeveloperInfo() { return info; }
		public ICocosRuntimeUserPluginCallback getUserPluginCallback() { return null; }
		public ICocosRuntimeIAPPluginCallback getIAPPluginCallback() { return null; }
		public ICocosRuntimeSocialPluginCallback getSocialPluginCallback() { return null; }
		public ICocosRuntimeSharePluginCallback getSharePluginCallback() { return null; }
		public ICocosRuntimeAdsPluginCallback getAdsPluginCallback() { return null; }
		public ICocosRuntimePushPluginCallback getPushPluginCallback() { return null; }
		public ICocosRuntimeAnalyticsPluginCallback getAnalyticsPluginCallback() { return null; }
	}

	@After
	public void tearDown() {
		PluginWrapper.setCocosRuntimeBridge(null);
		PluginWrapper.setCocosRuntimePluginManager(null);
		PluginWrapper.setContext(null);
	}

	@Test
	public void runtimeForwardersReachTheRuntimeBridge() {
		RuntimeBridge bridge = new RuntimeBridge();
		PluginWrapper.setCocosRuntimeBridge(bridge);
		CocosRuntimeElraVikBridgeHelper.nativeOnPayResult("a/b/Pay8", 1, "ok");
		CocosRuntimeElraVikBridgeHelper.nativeOnPushActionResult("a/b/Push64", 2, "push");
		assertEquals("nativeOnPayResult", bridge.calls.get(0));
		assertEquals("a/b/Pay8", bridge.args.get(0).get("className"));
		assertEquals(1, bridge.args.get(0).get("ret"));
		assertEquals("ok", bridge.args.get(0).get("msg"));
		assertEquals("nativeOnPushActionResult", bridge.calls.get(1));
		assertEquals("srv-1", CocosRuntimeElraVikBridgeHelper.nativeGetLoginServerID());
		assertFalse(CocosRuntimeElraVikBridgeHelper.nativeGetStatisticsStatus());
		assertEquals("plain:xyz", CocosRuntimeElraVikBridgeHelper.nativePluginDecode("xyz"));
		// no plugin manager: the list parsed from developerInfo.xml, none here
		assertNull(Wrapper.getSupportPlugin());
	}

	@Test
	public void developerInfoComesFromThePluginManager() {
		Context context = RuntimeEnvironment.getApplication();
		PluginManager manager = new PluginManager();
		manager.info.put("PayStub_notify_url", "http://127.0.0.1/notify");
		PluginWrapper.setCocosRuntimePluginManager(manager);
		PluginWrapper.setCocosRuntimeBridge(new RuntimeBridge());
		Wrapper.analysisDeveloperInfo(context);
		assertSame(manager.info, Wrapper.getDeveloperInfo());
		assertEquals("[IAPStub, UserStub]", Wrapper.getSupportPlugin());

		class PayStub {
		}
		assertEquals("http://127.0.0.1/notify", Wrapper.replaceNotifyURL(PayStub.class, "http://default"));
		assertEquals("http://default", Wrapper.replaceNotifyURL(String.class, "http://default"));
	}

	@Test
	public void configurationHelpersReadTheContext() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PluginWrapper.setContext(app);
		PluginWrapper.setCocosRuntimePluginManager(new PluginManager());
		Wrapper.analysisDeveloperInfo(app);

		assertEquals("999999", Wrapper.getChannelId());
		Bundle meta = new Bundle();
		meta.putString("ASC_ChannelID", "A000255");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = meta;
		assertEquals("000255", Wrapper.getChannelId());

		assertEquals("", Wrapper.getCustomParam());
		assertEquals("verbose", Wrapper.logLevel());
		assertTrue(Wrapper.networkReachable(app));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertFalse(Wrapper.networkReachable(app));

		assertEquals(app.getApplicationInfo().sourceDir, Wrapper.getApkPath());
		assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()),
				Wrapper.getApplicationName());
		assertTrue(Wrapper.getFileContentWithName("cocosplay_dialog_bg.9.png").startsWith("\uFFFDPNG"));
		assertEquals("", Wrapper.getFileContentWithName("missing.txt"));
	}
}
