/*
 * Fills a temporary folder with the sample game, serves it from the shared GameServerStub, and
 * makes the device report storage and a Wi-Fi network. It then sets up ExampleHostActivity and
 * drives the main loop until the SDK has started an activity, or until the 30000 limit passes. It
 * logs each path the server answered, then builds the started GameActivity from that very intent
 * and logs which plugin activity it hosts.
 */
package com.cyledor.cocosplay.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyledor.cocosplay.GameActivity;
import com.cyledor.cocosplay.SampleGames;
import com.cyledor.cocosplay.stub.GameServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs the example host app under Robolectric against the stand-in game server filled with the
 * sample game: mvn -B test -Dtest=ExampleRun (the name is outside the suite's test patterns). It
 * plays the device (storage, Wi-Fi) and starts the activity the SDK asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		File data = Files.createTempDirectory("sample-games").toFile();
		SampleGames.fill(data);
		GameServerStub server = GameServerStub.shared(data);
		ExampleHostActivity.log("stand-in game server at " + server.getBaseUrl());
		SampleGames.device(ExampleHostActivity.class, ConnectivityManager.TYPE_WIFI);

		Robolectric.buildActivity(ExampleHostActivity.class).setup();
		final Intent[] started = new Intent[1];
		// A one-element array holds the intent because the lambda may only capture effectively
		// final variables. The condition both stores the next started activity and ends the wait
		// once there is one.
		SampleGames.drive(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30000);
		for (String request : server.getRequests()) {
			// Splitting on "?" drops the query string. "/capi/api/gamelist?start=0&len=20" is
			// logged as "/capi/api/gamelist".
			ExampleHostActivity.log("server answered " + request.split("\\?")[0]);
		}
		// Building GameActivity from the intent the SDK asked for runs the same path a device
		// would take when it starts that activity.
		GameActivity game = Robolectric.buildActivity(GameActivity.class, started[0]).setup().get();
		ExampleHostActivity.log("started " + started[0].getComponent().getShortClassName() + " for "
				+ started[0].getStringExtra("extra.package") + ", hosting " + game.getPluginActivity().getClass().getName());
	}
}
