/*
 * Tests CocosPlay.enterGameChannel. It reads player/gamehall-config.json from GameServerStub and
 * compares game_hall_version with the version saved under the data dir's game-hall folder. It
 * downloads the hall APK only when none is saved or the versions differ, and then starts
 * GameHallActivity, which loads that saved APK as a plugin. serveHall sets up the server side and
 * saveHall the device side, and enter waits for the activity start.
 */
package com.cyledor.cocosplay;

import static com.cyledor.cocosplay.TestSupport.until;
import static com.cyledor.cocosplay.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.cyledor.cocosplay.stub.GameServerStub;
import com.cyledor.cocosplay.stub.gamehall.GameHallLaunchActivity;
import com.cyledor.cocosplay.utils.FileConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** CocosPlay.enterGameChannel: the hall config and APK from the stand-in server, then GameHallActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameHallTest {
	/**
	 * The built hall plugin, copied to the server and compared byte for byte with the saved file.
	 */
	private static final File HALL_APK = new File("target/plugins/gamehall.apk");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private Activity activity;
	private File serverData;
	private GameServerStub server;
	private File savedApk;
	private File savedVersion;

	@Before
	public void setUp() throws Exception {
		serverData = tmp.newFolder("server");
		server = GameServerStub.shared(serverData);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = activity.getApplication();
		CocosPlay.init(activity, "hall", tmp.newFolder("root").getPath());
		// These paths hang off the data dir, which depends on the root passed to init, so they are
		// computed after init.
		savedApk = new File(FileConstants.getDataDir() + "game-hall/CocosPlayGameHall.apk");
		savedVersion = new File(FileConstants.getDataDir() + "game-hall/current_gamehall_version.json");
		// Cleared so that a plugin launched in an earlier test is not mistaken for this one.
		GameHallLaunchActivity.sLast = null;
	}

	@After
	public void tearDown() {
		CocosPlay.destroy();
		CocosPlay.sActivity = null;
	}

	/** The server offers the hall APK as version. */
	private void serveHall(String version) throws Exception {
		// Placed where game_hall_path, relative to player/, points.
		File apk = new File(serverData, "player/hall/CocosPlayGameHall.apk");
		apk.getParentFile().mkdirs();
		Files.copy(HALL_APK.toPath(), apk.toPath());
		// The advertised size is the copied file's real length.
		write(new File(serverData, "player/gamehall-config.json"), new JSONObject().put("game_hall_version", version)
				.put("game_hall_path", "hall/CocosPlayGameHall.apk").put("game_hall_size", apk.length()).toString());
	}

	/** The device holds apk as the hall of version. */
	private void saveHall(byte[] apk, String version) throws Exception {
		write(savedApk, apk);
		write(savedVersion, "{\"version\":\"" + version + "\"}");
	}

	/** Enters the game channel and waits for the hall activity to be started. */
	private Intent enter() throws Exception {
		final Intent[] started = new Intent[1];
		CocosPlay.enterGameChannel(activity);
		// The lambda stores the intent through an array slot, because a captured local must be
		// effectively final.
		until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(GameHallActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	@Test
	public void noHallSaved_downloadsBehindTheOverlay_savesVersion_hostsTheHall() throws Exception {
		serveHall("2");
		Intent started = enter();
		// The overlay is still up when the hall activity is started, so the download ran behind
		// it.
		assertTrue(CocosPlay.getLoadingDlg().isVisible());
		assertArrayEquals(Files.readAllBytes(HALL_APK.toPath()), Files.readAllBytes(savedApk.toPath()));
		assertEquals("2", new JSONObject(new String(Files.readAllBytes(savedVersion.toPath()), "UTF-8")).getString("version"));

		ActivityController<GameHallActivity> hallActivity = Robolectric.buildActivity(GameHallActivity.class, started).setup();
		GameHallLaunchActivity hall = GameHallLaunchActivity.sLast;
		assertSame(hallActivity.get(), hall.proxy);
		assertEquals(savedApk.getPath(), hall.dexPath);
		assertEquals("com.cyledor.cocosplay.stub.gamehall", hall.pluginPackage);
		assertEquals("Game Hall: Welcome to the game hall", hall.view.getText().toString());
		hallActivity.pause();
		assertEquals(Arrays.asList("setProxy", "onCreate from 1", "onStart", "onResume", "onPause"), hall.events);
	}

	@Test
	public void sameVersionSaved_startsWithoutDownloading() throws Exception {
		serveHall("2");
		saveHall(Files.readAllBytes(HALL_APK.toPath()), "2");
		enter();
		// Only the config was requested; the APK fetch was skipped because the saved version
		// matches.
		assertEquals(Collections.singletonList("/player/gamehall-config.json"), server.getRequests());
		assertFalse(CocosPlay.getLoadingDlg().isVisible());
	}

	@Test
	public void newerVersionOnServer_downloadsAgain() throws Exception {
		serveHall("3");
		// Old bytes with an older version, so both the file and the version must be replaced.
		saveHall("old hall".getBytes("UTF-8"), "2");
		enter();
		assertArrayEquals(Files.readAllBytes(HALL_APK.toPath()), Files.readAllBytes(savedApk.toPath()));
		assertTrue(new String(Files.readAllBytes(savedVersion.toPath()), "UTF-8").contains("\"3\""));
	}

	@Test
	public void failingConfigRequest_showsItsToast() throws Exception {
		// Nothing was served, so the config request fails, the toast appears and no activity
		// starts.
		CocosPlay.enterGameChannel(activity);
		until(() -> "加载大厅失败...".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
