/*
 * Drives the CocosPlay static API under Robolectric against a local game server stub whose data
 * lives in a temporary folder. It covers init, destroy, the host-message receiver, game list
 * requests and paging, cache clearing and host Activity starts. Each test starts from a clean
 * static state, which tearDown restores by destroying CocosPlay and clearing fields the API keeps
 * between calls. Listener results are stored in fields and awaited by polling.
 */
package com.cyledor.cocosplay;

import static com.cyledor.cocosplay.TestSupport.game;
import static com.cyledor.cocosplay.TestSupport.until;
import static com.cyledor.cocosplay.TestSupport.write;
import static com.cyledor.cocosplay.TestSupport.writeCatalog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyledor.cocosplay.exception.AppUncaughtExceptionHandler;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.stub.GameServerStub;
import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.GameInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CocosPlayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File serverData;
	private File root;
	private GameServerStub server;
	private Thread.UncaughtExceptionHandler previousHandler;

	/** What a RequestGameInfoListListener heard: the list, or failed. */
	private List<GameInfo> games;
	private boolean failed;
	/**
	 * Records either outcome; requestList resets both fields before each request so that an
	 * earlier result cannot end the wait.
	 */
	private final CocosPlay.RequestGameInfoListListener listener = new CocosPlay.RequestGameInfoListListener() {
		public void onSuccessOfRequestGameInfoList(List<GameInfo> list) {
			games = list;
		}

		public void onFailureOfRequestGameInfoList() {
			failed = true;
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		serverData = tmp.newFolder("server");
		root = tmp.newFolder("root");
		// Tests write their catalogs under serverData for the stub to answer from.
		server = GameServerStub.shared(serverData);
		// Saved because init installs its own default uncaught exception handler, which tearDown
		// puts back.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void tearDown() throws Exception {
		CocosPlay.destroy();
		CocosPlay.sActivity = null;
		CocosPlay.setOnGameExitListener(null);
		// The cached game list is cleared by reflection because clearAllGameCache acts only once a
		// list has been requested. A list left over from an earlier test would change that
		// outcome.
		Field list = CocosPlay.class.getDeclaredField("sGameInfoList");
		list.setAccessible(true);
		list.set(null, null);
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	private void sendHostMessage(int message) {
		app.sendBroadcast(new Intent("com.cyledor.cocosplay.CLIENT_MESSAGE").putExtra("key", message));
		// Idling the main looper delivers the broadcast before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A broadcast from another installed app, one that holds no permission. */
	private void sendFromOtherApp(Intent intent) throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		// Sent through another package's context so the broadcast comes from an app without the
		// host's permission; the init test expects it to be ignored.
		app.createPackageContext(other.packageName, 0).sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void requestList() throws Exception {
		games = null;
		failed = false;
		CocosPlay.requestGameInfoList(listener);
		// Polls until the listener reports either result.
		until(() -> games != null || failed);
	}

	@Test
	public void initThreeForms_secondInitChangesNothing_destroyLetsInitRunAgain() throws Exception {
		final int[] exits = {0};
		CocosPlay.setOnGameExitListener(() -> exits[0]++);

		// The first init with a root path creates the app's folder with a .nomedia file and
		// installs the SDK's crash handler.
		assertTrue(CocosPlay.init(app, "app1", root.getPath()));
		assertTrue(new File(root, "app1/.nomedia").isFile());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);
		sendHostMessage(CocosPlayClientHostBridge.MESSAGE_GAME_BACK_TO_EXIT);
		assertEquals(1, exits[0]);
		sendFromOtherApp(new Intent("com.cyledor.cocosplay.CLIENT_MESSAGE").putExtra("key", CocosPlayClientHostBridge.MESSAGE_GAME_BACK_TO_EXIT));
		assertEquals("not from another app", 1, exits[0]);

		// A second init without destroy still returns true, but it keeps the first app ID and
		// creates no folder. The exit count rises by one, not two, which shows that no second
		// receiver was registered.
		assertTrue(CocosPlay.init(app, "app2"));
		assertEquals("app1", CocosPlay.getCAppID());
		assertFalse(new File(root, "app2").exists());
		sendHostMessage(CocosPlayClientHostBridge.MESSAGE_GAME_BACK_TO_EXIT);
		assertEquals("one receiver", 2, exits[0]);

		// Destroy clears the context and unregisters the receiver, and after that init runs in
		// full again. Init with no app ID uses the folder 000000.
		CocosPlay.destroy();
		assertNull(CocosPlay.getContext());
		sendHostMessage(CocosPlayClientHostBridge.MESSAGE_GAME_BACK_TO_EXIT);
		assertEquals("receiver gone", 2, exits[0]);

		assertTrue(CocosPlay.init(app, "app2"));
		assertEquals("app2", CocosPlay.getCAppID());
		assertTrue(new File(root, "app2/.nomedia").isFile());
		CocosPlay.destroy();
		assertTrue(CocosPlay.init(app));
		assertTrue(new File(root, "000000/.nomedia").isFile());
		sendHostMessage(CocosPlayClientHostBridge.MESSAGE_GAME_BACK_TO_EXIT);
		assertEquals(3, exits[0]);
	}

	@Test
	public void requestGameInfoList_allFields_pagedForm() throws Exception {
		JSONObject a = game("com.ex.alpha", 0);
		writeCatalog(serverData, a, game("com.ex.beta", 1), game("com.ex.gamma", 3));
		CocosPlay.init(app, "app1", root.getPath());

		requestList();
		assertEquals(3, games.size());
		GameInfo g = games.get(0);
		assertEquals(a.getString("package_name"), g.mPackageName);
		assertEquals(a.getString("game_name"), g.mGameName);
		assertEquals(a.getString("download_url"), g.mDownloadUrl);
		// Mode index 0 maps to TRY_FOR_2X; below, index 3 maps to FULL_FOR_LUAVM.
		assertEquals(GameModeEnum.TRY_FOR_2X, g.mGameMode);
		assertEquals(a.getString("game_version"), g.mGameVersion);
		assertEquals(a.getInt("versioncode"), g.mGameVersionCode);
		// The icon link is built from the stub's base URL, a files/icons path and the package
		// name.
		assertEquals(server.getBaseUrl() + "/files/icons/com.ex.alpha.png", g.mIconLink);
		assertEquals(a.getString("description"), g.mDescription);
		assertEquals("v3", g.mEngineVersion);
		assertEquals(a.getInt("orientation"), g.mOrientation);
		assertEquals(a.getInt("duration"), g.mDuration);
		assertEquals(GameModeEnum.FULL_FOR_LUAVM, games.get(2).mGameMode);

		games = null;
		// Page index is zero-based: with three games, page 1 of size 2 holds only the third game,
		// com.ex.gamma.
		CocosPlay.requestGameInfoList(1, 2, listener);
		until(() -> games != null);
		assertEquals(1, games.size());
		assertEquals("com.ex.gamma", games.get(0).mPackageName);
	}

	@Test
	public void requestGameInfoList_resNotZeroOrHttpErrorReachesFailure() throws Exception {
		CocosPlay.init(app, "app1", root.getPath());
		// With no catalog written the stub answers res 1, and an unparsable catalog gives HTTP
		// 500. Both must reach onFailure and leave the list null.
		requestList();
		assertTrue("no catalog: res 1", failed);

		write(new File(serverData, "catalog.json"), "not json");
		requestList();
		assertTrue("HTTP 500", failed);
		assertNull(games);
	}

	@Test
	public void clearGameCache_byNameAndArray_clearAllOnlyAfterListRequest() throws Exception {
		CocosPlay.init(app, "app1", root.getPath());
		for (String pkg : new String[] {"a", "b", "c"}) {
			write(new File(FileConstants.getGameRootPath(pkg), "game.apk"), pkg);
		}
		write(new File(FileConstants.getGameDownloadPath("c"), "scene.cpk"), "c");
		write(new File(FileConstants.getSystemDataPath(), "dex/x.dex"), "x");

		CocosPlay.clearGameCache("a");
		assertFalse(new File(FileConstants.getGameRootPath("a")).exists());
		assertTrue(new File(FileConstants.getGameRootPath("b")).exists());
		// An empty name in the array is skipped rather than clearing the whole games directory.
		CocosPlay.clearGameCache(new String[] {"", "b"});
		assertFalse(new File(FileConstants.getGameRootPath("b")).exists());
		assertTrue(new File(FileConstants.getGamesDir()).exists());

		// Before any list request clearAllGameCache does nothing. After one, it removes the games,
		// download and system-data directories but keeps the .nomedia file.
		CocosPlay.clearAllGameCache();
		assertTrue("no list requested yet", new File(FileConstants.getGameRootPath("c")).exists());

		writeCatalog(serverData, game("c", 0));
		requestList();
		CocosPlay.clearAllGameCache();
		assertFalse(new File(FileConstants.getGamesDir()).exists());
		assertFalse(new File(FileConstants.getDownloadDir()).exists());
		assertFalse(new File(FileConstants.getSystemDataPath()).exists());
		assertTrue(new File(FileConstants.getNoMediaFilePath()).exists());
	}

	@Test
	public void startHostActivityByClassName_fromActivityElseNewTask() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CocosPlay.init(activity, "app1", root.getPath());
		// With an Activity as context the start goes through that Activity. With only the
		// Application context, the intent must carry FLAG_ACTIVITY_NEW_TASK.
		CocosPlay.startHostActivityByClassName("com.host.app", "com.host.app.MainActivity");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.host.app", "com.host.app.MainActivity"), started.getComponent());

		CocosPlay.destroy();
		CocosPlay.sActivity = null;
		CocosPlay.init(app, "app1");
		CocosPlay.startHostActivityByClassName("com.host.app", "com.host.app.Other");
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("com.host.app", "com.host.app.Other"), started.getComponent());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
