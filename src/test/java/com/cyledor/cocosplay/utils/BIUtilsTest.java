package com.cyledor.cocosplay.utils;

import static com.cyledor.cocosplay.TestSupport.until;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.stub.GameServerStub;
import com.valnetec.analyse.AnalyseManager;
import com.valnetec.stub.AnalyseServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BIUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AnalyseServer server;

	@Before
	public void setUp() throws Exception {
		// BIUtils loads CocosConstants, which reads the player address once per class load
		GameServerStub.shared(tmp.newFolder());
		server = new AnalyseServer();
		System.setProperty("cocosplay.analyse.url", server.url());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		System.clearProperty("cocosplay.analyse.url");
		Field instance = AnalyseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void initAndEventReachTheAnalyticsServer() throws Exception {
		BIUtils.init(RuntimeEnvironment.getApplication(), "bi-app", "cp-1");
		BIUtils.onStartToRunGame("com.ex.game", GameModeEnum.TRY_FOR_2X);
		until(() -> server.bodies().size() == 1);
		JSONObject event = new JSONObject(server.bodies().get(0));
		assertEquals("start to run game", event.getString("id"));
		assertEquals("com.ex.game", event.getJSONObject("attributes").getString("gameID"));
		assertEquals("bi-app", event.getString("appId"));
		assertEquals("cp-1", event.getString("channelId"));
	}
}
