/*
 * Writes the server's data folder for one game and sets the Robolectric device state that a launch
 * checks. fill puts the catalog entry, the zipped libraries, the game package, the scene manifest
 * and zip, the images and the music files under data. device and network set the storage, StatFs
 * stats, active network and top task. drive advances the main looper until a condition holds.
 */
package com.cyledor.cocosplay;

import static com.cyledor.cocosplay.TestSupport.write;
import static com.cyledor.cocosplay.TestSupport.writeCatalog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.cyledor.cocosplay.stub.GameServerStub;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Sample data for the stand-in game server and the device state a launch needs, shared by the run
 * tests and the example. One game: the stand-in plug-in game APK (stubs/plugins/game), its full
 * package, a scene manifest with one scene, the engine and patch libraries as placeholder files, an
 * icon, a background and a music file.
 */
public final class SampleGames {
	/**
	 * Also the directory name under games/ and the APK entry name inside game.zip.
	 */
	public static final String PKG = "com.example.plugin.game";
	/**
	 * Used both as the catalog's engine_version and in the engine zip and library names, so they
	 * match.
	 */
	public static final String ENGINE = "v31";
	/**
	 * The manifest lists this path; the scene zip holds scene1/a.txt, which the full-game test
	 * waits for under the game's assets path.
	 */
	private static final String SCENE_RES = "assets/scene1/a.txt";

	private SampleGames() {
	}

	public static void fill(File data) throws Exception {
		JSONObject game = new JSONObject().put("package_name", PKG).put("game_name", "Stand-in game")
				.put("download_url", "").put("game_mode", 0).put("game_version", "1.0").put("versioncode", 1)
				.put("icon_link", "icon.png").put("description", "A sample game").put("engine_version", ENGINE)
				.put("orientation", 0).put("duration", 60);
		writeCatalog(data, game);
		GameServerStub.writeZip(new File(data, "engine/libcocos2dlua_" + ENGINE + ".zip"),
				"libcocos2dlua_" + ENGINE + ".so", "placeholder engine library".getBytes(StandardCharsets.UTF_8));
		GameServerStub.writeZip(new File(data, "engine/libbspatch.zip"),
				"libbspatch.so", "placeholder patch library".getBytes(StandardCharsets.UTF_8));
		File dir = new File(data, "games/" + PKG);
		// Read from the working directory, so the plugin APK must already be built there or
		// readAllBytes throws.
		File apk = new File("target/plugins/game.apk");
		write(new File(dir, "game.apk"), Files.readAllBytes(apk.toPath()));
		// The same APK is served twice: raw as game.apk and zipped as PKG.apk inside game.zip.
		GameServerStub.writeZip(new File(dir, "game.zip"), PKG + ".apk", apk);
		write(new File(dir, "SceneManifest.xml"), "<scene_list><scene name=\"scene1\"><res>" + SCENE_RES
				+ "</res></scene></scene_list>");
		// The scene zip has no extension; its name is the scene name.
		GameServerStub.writeZip(new File(dir, "scenes/scene1"), "scene1/a.txt", "scene one".getBytes(StandardCharsets.UTF_8));
		// 64 pixels wide; the loading test checks that width.
		image(new File(dir, "background.jpg"), "jpg", 64, 32);
		image(new File(data, "files/icon.png"), "png", 16, 16);
		// Two identical 2048-byte zero files: one in the game folder, one under files/ for the
		// music URL the loading test passes.
		write(new File(dir, "music.mp3"), new byte[2048]);
		write(new File(data, "files/music.mp3"), new byte[2048]);
	}

	/** Plays the device: external storage present, the given network type (-1: none), top the top task. */
	public static void device(Class<? extends Activity> top, int networkType) {
		Context app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1 << 20 total blocks and 1 << 19 free and available blocks for the external
		// directory; the no-storage test drops these stats.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		network(networkType);
		// The task list holds just this one task, with top as its top activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, top);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type sets no active network at all; otherwise a connected network of that
		// type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Runs the main looper until done is true, its clock five times as fast as the wall clock (the
	 * SDK's delayed dialogs and hides come in seconds); fails after ms.
	 */
	public static void drive(Callable<Boolean> done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// done is checked before the first idle, so a condition that already holds returns at
		// once; the timeout is checked only after a false result.
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	private static void image(File file, String format, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		// TYPE_INT_RGB has no alpha channel, which the JPEG writer needs for background.jpg; the
		// image is blank.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, file);
	}
}
