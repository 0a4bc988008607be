/*
 * Tests scene-by-scene downloading for a running game. setUp writes, for each scene, a zip of two
 * small files and a SceneManifest.xml listing them, served by GameServerStub.
 * CocosPlaySilentDownloader fetches scenes through /capi/api/resourcedir requests in manifest
 * order. A thread playing the engine calls CocosPlayClientStub.updateAssetsAndReturnFullPath,
 * which blocks until the scene holding the file is unpacked, moving that scene to the front. The
 * main looper is run by hand or through drive, so that the overlay, the mobile-data prompt and the
 * retry dialog can show and be clicked.
 */
package com.cyledor.cocosplay;

import static com.cyledor.cocosplay.SampleGames.PKG;
import static com.cyledor.cocosplay.SampleGames.drive;
import static com.cyledor.cocosplay.TestSupport.until;
import static com.cyledor.cocosplay.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyledor.cocosplay.client.CocosPlayClientStub;
import com.cyledor.cocosplay.stub.GameServerStub;
import com.cyledor.cocosplay.utils.CKLog;
import com.cyledor.cocosplay.utils.FileConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * A running game's scenes (silent and on-demand downloads from the stand-in game server) and the
 * end of a demo. The test plays the device and the engine (plain threads, not named "GL").
 */
@RunWith(RobolectricTestRunner.class)
public class InGameDownloadTest {
	/**
	 * Manifest order; the silent download follows it unless a game thread asks for a later scene
	 * first.
	 */
	static final String[] SCENES = {"s1", "s2", "s3"};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File data;
	private GameServerStub server;
	private Activity host;
	/**
	 * Built in setUp. For s1 it gains a scene element listing assets/s1/a.txt and assets/s1/b.txt,
	 * and fullGameStarts writes it again where the game reads it.
	 */
	private String manifest = "<scene_list>";
	private final List<String> heard = new ArrayList<>();
	private final CocosPlay.DemoGameEndedListener demo = new CocosPlay.DemoGameEndedListener() {
		public void onNextStep() { heard.add("next"); }
		public void onGameExit() { heard.add("exit"); }
		public String getDialogContent() { return "Liked it?"; }
		public String getDialogBtnText() { return "Get it"; }
	};

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("data");
		SampleGames.fill(data);
		for (String scene : SCENES) {
			manifest += "<scene name=\"" + scene + "\"><res>assets/" + scene + "/a.txt</res><res>assets/" + scene + "/b.txt</res></scene>";
			// Each zip's entries hold the scene's own name as bytes, so every unpacked file is
			// non-empty.
			GameServerStub.writeZip(new File(data, "games/" + PKG + "/scenes/" + scene),
					scene + "/a.txt", scene.getBytes(), scene + "/b.txt", scene.getBytes());
		}
		manifest += "</scene_list>";
		write(new File(data, "games/" + PKG + "/SceneManifest.xml"), manifest);
		server = GameServerStub.shared(data);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		SampleGames.device(Activity.class, ConnectivityManager.TYPE_WIFI);
		CocosPlay.init(host, "000000", tmp.newFolder("root").getPath());
		// The client stub keeps its scene list and awaited scene in statics, which would otherwise
		// carry over between tests in the same JVM.
		forgetScenes();
	}

	@After
	public void tearDown() throws Exception {
		CocosPlay.destroy();
		CocosPlay.sDownloadingGamePackageName = null;
		CocosPlay.sDownloadGameListener = null;
		CocosPlayClientStub.destroy();
		forgetScenes();
		ShadowProcess.clearKilledProcesses();
		CocosPlay.setDownloadingInMobileNetworkEnabled(false);
		CocosPlayClientStub.DEBUG = false;
		CKLog.enableLogging(false);
		ShadowLog.stream = null;
	}

	/** Turns the SDK's log on; action runs on the logging thread before each line that holds text. */
	private static void onLog(final String text, final Runnable action) {
		CKLog.enableLogging(true);
		ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains(text)) {
					action.run();
				}
			}
		};
	}

	/** The game's own process starts with no scene list read and no scene awaited. */
	private static void forgetScenes() throws Exception {
		CocosPlaySilentDownloader.setLockedCpkName(null);
		for (String name : new String[] {"sSceneArray", "sAssetsSceneInfo"}) {
			// The fields are private statics, so reflection nulls them.
			Field field = CocosPlayClientStub.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Plays the system: the GameActivity the launch asks for. */
	private static Intent nextStarted() throws Exception {
		final Intent[] started = new Intent[1];
		drive(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000);
		return started[0];
	}

	private static String asset(String scene, String name) {
		return FileConstants.getGameAssetsPath(PKG) + scene + "/" + name;
	}

	/** The scene of each resourcedir request, in order. */
	private List<String> fetchedScenes() throws Exception {
		List<String> scenes = new ArrayList<>();
		for (String request : server.getRequests()) {
			if (request.startsWith("/capi/api/resourcedir?")) {
				// Pulls the rsn query value, URL-decodes it and takes the part after the first
				// slash: an rsn of x/s2 gives s2.
				String rsn = URLDecoder.decode(request.replaceAll(".*[?&]rsn=([^&]*).*", "$1"), "UTF-8");
				scenes.add(rsn.split("/")[1]);
			}
		}
		return scenes;
	}

	@Test
	public void fullGameFetchesEverySceneInOrderAndUnpacksIt() throws Exception {
		CocosPlay.runFullGame(host, PKG, null);
		Intent launch = nextStarted();
		String root = FileConstants.getRootPath();
		// GameActivity's own process starts on the default storage root
		FileConstants.setRootPath(Environment.getExternalStorageDirectory() + "/cocosplay/");
		// GameActivity must reset the root from the launch intent to the one init used.
		Robolectric.buildActivity(GameActivity.class, launch).setup();
		assertEquals(root, FileConstants.getRootPath());
		until(() -> CocosPlaySilentDownloader.getDownLoadingIndex() == SCENES.length);
		assertEquals(Arrays.asList(SCENES), fetchedScenes());
		for (String scene : SCENES) {
			assertTrue(new File(asset(scene, "a.txt")).isFile() && new File(asset(scene, "b.txt")).isFile());
		}
		// Only the manifest remains in the download folder, so each zip is gone once it has been
		// unpacked.
		assertArrayEquals(new String[] {"SceneManifest.xml"}, new File(FileConstants.getGameDownloadPath(PKG)).list());
	}

	/** As GameActivity starts a full game (the launch fetched the manifest), before the silent download's first step runs. */
	private void fullGameStarts() throws Exception {
		write(new File(FileConstants.getSceneManifest(PKG)), manifest);
		// Sets up what GameActivity would, so the test can call the client stub directly without
		// an activity.
		CocosPlay.initFormGameActivity(host, null, 1, PKG, 1, 0);
		CocosPlaySilentDownloader.init(host, PKG);
		CocosPlayClientStub.init(host, PKG);
	}

	/** A game thread asks for path; returns once it waits for the scene. */
	private Thread engineAsks(final String path, final String[] returned) throws Exception {
		// A plain thread named "game", so the SDK treats it as a thread that may block.
		Thread game = new Thread(() -> returned[0] = CocosPlayClientStub.updateAssetsAndReturnFullPath(host, PKG, path), "game");
		game.start();
		// The scene is the first path segment under the game's assets path: .../s3/b.txt gives s3.
		String scene = path.substring(FileConstants.getGameAssetsPath(PKG).length()).split("/")[0];
		// The thread counts as waiting only when it is parked and the downloader has locked its
		// scene; if it ends first, the assertion below fails.
		while (game.isAlive() && !(game.getState() == Thread.State.WAITING && scene.equals(CocosPlaySilentDownloader.getLockedCpkName()))) {
			Thread.sleep(5);
		}
		assertTrue(game.isAlive());
		return game;
	}

	@Test
	public void gameThreadWaitsForTheSceneItNeedsWhichJumpsTheQueue() throws Exception {
		fullGameStarts();
		final String path = asset("s3", "b.txt");
		// fileExists answers from the manifest: a listed file that is not yet on disk counts, an
		// unlisted one does not.
		assertTrue(CocosPlayClientStub.fileExists(PKG, path));
		assertFalse(CocosPlayClientStub.fileExists(PKG, asset("s3", "c.txt")));

		final String[] returned = new String[1];
		final Thread game = engineAsks(path, returned);
		assertEquals("s3", CocosPlaySilentDownloader.getCurrentDownloadingCpkName());
		boolean shown = false;
		// Runs the looper one task at a time while the game thread waits, recording whether the
		// loading overlay was ever shown, with a 10 s limit.
		for (long end = System.currentTimeMillis() + 10000; game.isAlive(); ) {
			assertTrue(System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
				shown |= CocosPlay.getLoadingDlg().isVisible();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The very same String instance comes back, not a rebuilt path.
		assertSame(path, returned[0]);
		assertTrue(new File(path).isFile());
		assertTrue(shown);
		assertFalse(CocosPlay.getLoadingDlg().isVisible());
		assertEquals("s3", fetchedScenes().get(0));

		// the silent download goes on with the others; a file on disk, or one no scene lists, comes back at once
		until(() -> CocosPlaySilentDownloader.getDownLoadingIndex() == SCENES.length + 1);
		assertEquals(Arrays.asList("s3", "s1", "s2"), fetchedScenes());
		assertSame(path, CocosPlayClientStub.updateAssetsAndReturnFullPath(host, PKG, path));
		String unlisted = asset("s3", "c.txt");
		assertSame(unlisted, CocosPlayClientStub.updateAssetsAndReturnFullPath(host, PKG, unlisted));
		// Neither call fetched anything.
		assertEquals(3, fetchedScenes().size());
	}

	@Test
	public void onMobileDataTheGameThreadGetsItsSceneOnceTheUserAccepts() throws Exception {
		fullGameStarts();
		// On mobile data the request waits for the prompt; clicking Continue lets the scene
		// download and frees the game thread.
		SampleGames.network(ConnectivityManager.TYPE_MOBILE);
		String path = asset("s2", "a.txt");
		String[] returned = new String[1];
		final Thread game = engineAsks(path, returned);
		drive(() -> CocosPlay.sDialogWindow != null && CocosPlay.sDialogWindow.isVisible(), 20000);
		find(CocosPlay.sDialogWindow.getRootView(), "Continue").performClick();
		drive(() -> !game.isAlive(), 20000);
		assertSame(path, returned[0]);
		until(() -> CocosPlaySilentDownloader.getDownLoadingIndex() == SCENES.length + 1);
	}

	@Test
	public void sceneUnpackedJustBeforeTheGameThreadWaitsStillReleasesIt() throws Exception {
		fullGameStarts();
		// the game thread, on its way to the wait, stops until its scene is unpacked
		onLog("not glthread call lock", () -> {
			while (CocosPlaySilentDownloader.getDownLoadingIndex() == 0) {
				LockSupport.parkNanos(5000000);
			}
		});
		final String path = asset("s2", "a.txt");
		final String[] returned = new String[1];
		final Thread game = new Thread(() -> returned[0] = CocosPlayClientStub.updateAssetsAndReturnFullPath(host, PKG, path), "game");
		game.start();
		drive(() -> !game.isAlive(), 20000);
		assertSame(path, returned[0]);
		until(() -> CocosPlaySilentDownloader.getDownLoadingIndex() == SCENES.length + 1);
	}

	@Test
	public void debugRequestForAFileNoSceneListsEndsWithoutACrash() throws Exception {
		fullGameStarts();
		final Thread[] worker = new Thread[1];
		// Records the thread that unpacks, so the test can join it before checking that no crash
		// report was written.
		onLog("unzip started", () -> worker[0] = Thread.currentThread());
		CocosPlayClientStub.DEBUG = true;
		String unlisted = asset("s1", "c.txt");
		// An unlisted file returns at once, even in debug mode.
		assertSame(unlisted, CocosPlayClientStub.updateAssetsAndReturnFullPath(host, PKG, unlisted));
		until(() -> worker[0] != null);
		worker[0].join();
		assertFalse(new File(FileConstants.getCrashFilesDir()).exists());
	}

	@Test
	public void failedSceneDownloadInTheGameOffersRetryWhichDeliversTheFile() throws Exception {
		SampleGames.device(GameActivity.class, ConnectivityManager.TYPE_WIFI);
		// Moving the s2 zip aside makes its request fail, which shows the failure dialog while the
		// game thread keeps waiting.
		File zip = new File(data, "games/" + PKG + "/scenes/s2");
		File aside = new File(data, "s2");
		assertTrue(zip.renameTo(aside));
		fullGameStarts();
		String path = asset("s2", "a.txt");
		String[] returned = new String[1];
		final Thread game = engineAsks(path, returned);
		drive(() -> CocosPlay.sDialogWindow != null && CocosPlay.sDialogWindow.isVisible(), 20000);
		View dialog = CocosPlay.sDialogWindow.getRootView();
		assertTrue(find(dialog, "Download failed") != null);
		assertTrue(game.isAlive());

		// Restored before Retry, so the second s2 request succeeds and delivers the file.
		assertTrue(aside.renameTo(zip));
		find(dialog, "Retry").performClick();
		drive(() -> !game.isAlive(), 20000);
		assertSame(path, returned[0]);
		assertTrue(new File(path).isFile());
		assertEquals(Arrays.asList("s2", "s2"), fetchedScenes().subList(0, 2));
		until(() -> CocosPlaySilentDownloader.getDownLoadingIndex() == SCENES.length + 1);
	}

	@Test
	public void demoEndShowsTheHostsTextsAndItsButtonsReachTheHost() throws Exception {
		// Each round starts a fresh demo game. The engine thread ends the demo off the main
		// thread, and either button must end the process after a second of clock, with the demo
		// listener hearing "next" and then "exit".
		for (String button : new String[] {"Get it", "Exit"}) {
			CocosPlay.runDemoGame(host, PKG, null, demo);
			final GameActivity game = Robolectric.buildActivity(GameActivity.class, nextStarted()).setup().get();
			Thread engine = new Thread(() -> CocosPlayClientStub.notifyDemoEnded(game));
			engine.start();
			engine.join();
			shadowOf(Looper.getMainLooper()).idle();
			View dialog = CocosPlay.sDialogWindow.getRootView();
			assertTrue(CocosPlay.sDialogWindow.isVisible());
			assertTrue(find(dialog, "Liked it?") != null);
			find(dialog, button).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
			ShadowProcess.clearKilledProcesses();
		}
		assertEquals(Arrays.asList("next", "exit"), heard);
	}

	/**
	 * Depth-first, returning the first TextView, Button included, whose text equals text exactly,
	 * or null.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
