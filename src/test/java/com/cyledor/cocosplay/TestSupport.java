/*
 * Static helpers for the SDK tests. until polls a condition while draining the main looper, game
 * builds one catalog entry, and writeCatalog and write store the files the server reads.
 */
package com.cyledor.cocosplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Shared by the SDK-core tests: drives the main looper, writes the stand-in game server's catalog. */
public final class TestSupport {

	/** Runs the main looper until done holds (10 s at most). */
	public static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails once 10 s have passed without done holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle runs only the tasks already due and does not move the clock forward, unlike
			// SampleGames.drive.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** A catalog entry with every field parseGameInfo reads, derived from pkg and mode. */
	public static JSONObject game(String pkg, int mode) throws Exception {
		// Values scale with the name length: for "a.b", n is 3, giving version "1.3", versioncode
		// 13 and duration 180; orientation is mode % 2.
		int n = pkg.length();
		return new JSONObject().put("package_name", pkg).put("game_name", "Game " + pkg)
				.put("download_url", "http://dl.example/" + pkg + ".apk").put("game_mode", mode)
				.put("game_version", "1." + n).put("versioncode", 10 + n).put("icon_link", "icons/" + pkg + ".png")
				.put("description", "About " + pkg).put("engine_version", "v3").put("orientation", mode % 2)
				.put("duration", 60 * n);
	}

	public static void writeCatalog(File dataDir, JSONObject... games) throws Exception {
		JSONArray catalog = new JSONArray();
		for (JSONObject game : games) {
			catalog.put(game);
		}
		// Written as catalog.json at the top of dataDir, one array entry per argument in the order
		// given.
		write(new File(dataDir, "catalog.json"), catalog.toString());
	}

	public static File write(File file, String content) throws Exception {
		return write(file, content.getBytes("UTF-8"));
	}

	public static File write(File file, byte[] bytes) throws Exception {
		// Parent directories are created first; FileOutputStream replaces any existing file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}
}
