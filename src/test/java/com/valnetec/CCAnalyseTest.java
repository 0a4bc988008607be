package com.valnetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.valnetec.analyse.AnalyseManager;
import com.valnetec.network.AnalyseUtils;
import com.valnetec.stub.AnalyseServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CCAnalyseTest {
	private AnalyseServer server;

	@Before
	public void setUp() throws Exception {
		Field instance = AnalyseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = new AnalyseServer();
		System.setProperty("cocosplay.analyse.url", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("cocosplay.analyse.url");
	}

	/** Waits until the stand-in kept n records (and a moment for any extra one); records by id. */
	private Map<String, JSONObject> records(int n) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (server.bodies().size() < n) {
			assertTrue("records: " + server.bodies(), System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, server.bodies().size());
		Map<String, JSONObject> byId = new HashMap<>();
		for (String body : server.bodies()) {
			JSONObject r = new JSONObject(body);
			byId.put(r.getString("id"), r);
		}
		return byId;
	}

	private void init(String channelId) {
		CCAnalyse.initContext(RuntimeEnvironment.getApplication(), "app-1", channelId);
	}

	@Test
	public void onEventReachesServerWithIdsAndAttributes_offlineEventWaitsForNextOnline() throws Exception {
		init("ch-2");
		Map<String, Object> attrs = new HashMap<>();
		attrs.put("gameID", "g 1");
		attrs.put("level", 3);
		CCAnalyse.onEvent("held", false);
		Thread.sleep(100);
		assertTrue(server.bodies().isEmpty());
		CCAnalyse.onEvent("open game", attrs, true);
		Map<String, JSONObject> r = records(2);
		JSONObject open = r.get("open game");
		assertEquals(AnalyseUtils.toJsonObject(attrs).toString(), open.getJSONObject("attributes").toString());
		assertEquals("app-1", open.getString("appId"));
		assertEquals("ch-2", open.getString("channelId"));
		assertFalse(open.has("duration"));
		assertEquals("ch-2", r.get("held").getString("channelId"));
	}

	@Test
	public void beginEndSendsDurationOnce_durationSendsValue_endWithoutBeginIgnored() throws Exception {
		init("ch-2");
		Map<String, Object> attrs = new HashMap<>();
		attrs.put("gameID", "g1");
		CCAnalyse.onEventBegin("enter game", attrs, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		CCAnalyse.onEventEnd("enter game");
		CCAnalyse.onEventEnd("enter game");
		CCAnalyse.onEventEnd("never begun");
		CCAnalyse.onEventDuration("load", 42, true);
		Map<String, JSONObject> r = records(2);
		assertEquals(1500, r.get("enter game").getLong("duration"));
		assertEquals("g1", r.get("enter game").getJSONObject("attributes").getString("gameID"));
		assertEquals(42, r.get("load").getLong("duration"));
	}

	@Test
	public void sessionRecordedOnlyAfterInit() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		CCAnalyse.onPause(activity);
		CCAnalyse.onResume(activity);
		assertFalse(CCAnalyse.isInit());
		init("ch-2");
		CCAnalyse.onPause(activity);
		CCAnalyse.onResume(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		CCAnalyse.onPause(activity);
		JSONObject session = records(1).get(Activity.class.getName());
		assertEquals("session", session.getString("type"));
		assertEquals(2000, session.getLong("duration"));
	}

	@Test
	public void initContextAgainKeepsOneManager() throws Exception {
		init("ch-2");
		AnalyseManager manager = AnalyseManager.getInstance();
		CCAnalyse.onEventBegin("enter game", true);
		init("ch-3");
		assertSame(manager, AnalyseManager.getInstance());
		CCAnalyse.onEventEnd("enter game");
		assertEquals("ch-3", records(1).get("enter game").getString("channelId"));
	}
}
