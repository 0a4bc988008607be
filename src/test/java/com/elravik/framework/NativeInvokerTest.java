package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyledor.cocosplay.bridge.ICocosPlayBridge;
import com.cyledor.cocosplay.bridge.ICocosPlayBridgeProxy;
import com.cyledor.cocosplay.bridge.ICocosPlayCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeInvokerTest {

	/** Plays the engine: runs what it is handed for the GL thread, records the rest and answers. */
	static class EngineBridge implements ICocosPlayBridge {
		final List<String> calls = new ArrayList<>();
		final List<Map<String, Object>> args = new ArrayList<>();

		public Object invokeMethodSync(String method, Map<String, Object> a) {
			if (method.equals("runOnGLThread")) {
				calls.add("gl");
				((Runnable) a.get("runnable")).run();
				return null;
			}
			calls.add(method);
			args.add(a);
			switch (method) {
				case "nativeGetLoginServerID": return "id-7";
				case "nativeGetLoginServerIP": return "127.0.0.1";
				case "nativeGetStatisticsStatus": return Boolean.TRUE;
				case "nativeGetFrameworkVersion": return "2.1";
				case "nativePluginEncode": return "enc:" + a.get("str");
				case "nativePluginDecode": return "dec:" + a.get("str");
				default: return null;
			}
		}

		public int getVersionCode() { return 1; }
		public void setProxy(ICocosPlayBridgeProxy proxy) { }
		public ICocosPlayBridgeProxy getProxy() { return null; }
		public void setOption(String key, Object value) { }
		public Object getOption(String key) { return null; }
		public void invokeMethodAsync(String method, Map<String, Object> a, ICocosPlayCallback callback) { }
	}

	static class AllPlugins implements InterfaceAds, InterfaceCustom, InterfaceIAP, InterfacePush,
			InterfaceREC, InterfaceShare, InterfaceSocial, InterfaceUser {
	}

	@After
	public void tearDown() {
		PluginWrapper.setCocosPlayBridge(null);
	}

	@Test
	public void pluginResultsReachTheBridgeOnTheGLThread() {
		EngineBridge bridge = new EngineBridge();
		PluginWrapper.setCocosPlayBridge(bridge);
		AllPlugins p = new AllPlugins();
		NativeInvoker.onPayResult(p, 1, "paid");
		NativeInvoker.onAdsResult(p, 2, "ads");
		NativeInvoker.onShareResult(p, 3, "share");
		NativeInvoker.onSocialResult(p, 4, "social");
		NativeInvoker.onUserResult(p, 5, "user");
		NativeInvoker.onPushResult(p, 6, "push");
		NativeInvoker.onRECResult(p, 7, "rec");
		NativeInvoker.onCustomResult(p, 8, "custom");

		String[] names = {"nativeOnPayResult", "nativeOnAdsResult", "nativeOnShareResult",
				"nativeOnSocialResult", "nativeOnUserResult", "nativeOnPushResult", "nativeOnRECResult",
				"nativeOnCustomResult"};
		int[] kinds = {8, 16, 2, 4, 32, 64, 512, 256};
		String[] msgs = {"paid", "ads", "share", "social", "user", "push", "rec", "custom"};
		String slashed = AllPlugins.class.getName().replace('.', '/');
		assertEquals(16, bridge.calls.size());
		for (int i = 0; i < 8; i++) {
			assertEquals("gl", bridge.calls.get(2 * i));
			assertEquals(names[i], bridge.calls.get(2 * i + 1));
			Map<String, Object> a = bridge.args.get(i);
			assertEquals(slashed + kinds[i], a.get("className"));
			assertEquals(i + 1, a.get("ret"));
			assertEquals(msgs[i], a.get("msg"));
		}
	}

	@Test
	public void queriesAnswerFromTheBridge() {
		EngineBridge bridge = new EngineBridge();
		PluginWrapper.setCocosPlayBridge(bridge);
		assertEquals("id-7", NativeInvoker.getNativeLoginServerID());
		assertEquals("127.0.0.1", NativeInvoker.getNativeLoginServerIP());
		assertEquals(true, NativeInvoker.getStatisticsStatus());
		assertEquals("2.1", NativeInvoker.getFrameworkVersion());
		assertEquals("enc:abc", NativeInvoker.pluginEncode("abc"));
		assertEquals("dec:xyz", NativeInvoker.pluginDecode("xyz"));
		NativeInvoker.outputLog(3, "tag", "hello");
		Map<String, Object> log = bridge.args.get(bridge.args.size() - 1);
		assertEquals("nativeOutputLog", bridge.calls.get(bridge.calls.size() - 1));
		assertEquals(3, log.get("type"));
		assertEquals("tag", log.get("tag"));
		assertEquals("hello", log.get("msg"));
		assertNull(bridge.args.get(0));
	}
}
