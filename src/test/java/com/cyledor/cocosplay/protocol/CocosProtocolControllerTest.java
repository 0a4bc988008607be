/*
 * Tests CocosProtocolController against the stub game server. setUp starts CocosPlay with app id
 * "app1" and a temporary root, and writes a five-game catalog. The tests issue asynchronous
 * requests and downloads, wait for them through the Result and Download collectors, and check both
 * the parsed answers and the requests the server recorded. tearDown destroys CocosPlay and
 * restores the default uncaught-exception handler saved in setUp, so a handler set during one test
 * does not carry over to the next.
 */
package com.cyledor.cocosplay.protocol;

import static com.cyledor.cocosplay.TestSupport.game;
import static com.cyledor.cocosplay.TestSupport.until;
import static com.cyledor.cocosplay.TestSupport.write;
import static com.cyledor.cocosplay.TestSupport.writeCatalog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.SampleGames;
import com.cyledor.cocosplay.stub.GameServerStub;
import com.cyledor.cocosplay.utils.GameInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CocosProtocolControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File serverData;
	private GameServerStub server;
	/**
	 * Saved in setUp and put back in tearDown.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	/** Collects what a callback heard; failed holds the ResultInfo of a failure. */
	static class Result<T> implements ProtocolCallback<T> {
		T value;
		ResultInfo failed;

		public void onSuccessed(T result) {
			value = result;
		}

		public void onFailed(ResultInfo result) {
			failed = result;
		}

		T await() throws Exception {
			// Returns null when the request failed. The caller then reads failed.
			until(() -> value != null || failed != null);
			return value;
		}
	}

	/** Collects what a download listener heard. */
	static class Download implements OnFileDownloadListener {
		String started;
		String path;
		String failed;
		long progress;
		long total;

		public void onDownloadStart(String packageName) {
			started = packageName;
		}

		public void onProgress(long downloadedSize, long totalSize) {
			progress = downloadedSize;
			total = totalSize;
		}

		public void onDownloadSuccess(String filePath) {
			path = filePath;
		}

		public void onDownloadFailed(String failMsg) {
			failed = failMsg;
		}

		public void onDownloadCancel() {
		}

		public void onRetry() {
		}

		byte[] await() throws Exception {
			// Once the download reports success, it returns the bytes written at the reported
			// path.
			until(() -> path != null || failed != null);
			return Files.readAllBytes(new File(path).toPath());
		}
	}

	@Before
	public void setUp() throws Exception {
		serverData = tmp.newFolder("server");
		server = GameServerStub.shared(serverData);
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Application app = RuntimeEnvironment.getApplication();
		CocosPlay.init(app, "app1", tmp.newFolder("root").getPath());
		// Catalog order is t.one, f.one, t.two, f.two, t.three. The demo list holds the three t.
		// games and the full list the two f. games.
		writeCatalog(serverData, game("t.one", 0), game("f.one", 1), game("t.two", 2), game("f.two", 3), game("t.three", 0));
	}

	@After
	public void tearDown() {
		CocosPlay.destroy();
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	private static List<String> names(GameListInfo list) {
		List<String> names = new ArrayList<String>();
		for (GameInfo game : list.getListGames()) {
			names.add(game.mPackageName);
		}
		return names;
	}

	private String lastRequest() {
		List<String> requests = server.getRequests();
		return requests.get(requests.size() - 1);
	}

	@Test
	public void gameLists_sendStartAndLen_andDeviceFields() throws Exception {
		Result<GameListInfo> page = new Result<GameListInfo>();
		// Start is a page index, not an offset. Page 1 of size 2 covers entries 2 and 3, which are
		// t.two and f.two, and PageInfo reports (1, 2, 5) for the five games.
		CocosProtocolController.requestGameList(1, 2, page);
		assertEquals("[t.two, f.two]", names(page.await()).toString());
		PageInfo info = page.value.getPageInfo();
		assertEquals(Arrays.asList(1, 2, 5), Arrays.asList(info.getPageIndex(), info.getPageSize(), info.getTotalRecords()));
		String query = lastRequest();
		assertTrue(query, query.startsWith("/capi/api/gamelist?"));
		assertTrue(query, query.contains("start=1") && query.contains("len=2"));
		assertTrue(query, query.contains("app=app1") && query.contains("dt=Android") && query.contains("appv="));

		Result<GameListInfo> demo = new Result<GameListInfo>();
		CocosProtocolController.requestDemoGameList(0, 10, demo);
		assertEquals("[t.one, t.two, t.three]", names(demo.await()).toString());

		Result<GameListInfo> full = new Result<GameListInfo>();
		// Page 0 of size 1 from the full list is f.one alone, and this request goes to the
		// neatlist path.
		CocosProtocolController.requestFullGameList(0, 1, full);
		assertEquals("[f.one]", names(full.await()).toString());
		assertTrue(lastRequest().startsWith("/capi/api/neatlist?"));
	}

	@Test
	public void gameQueries_returnWhatTheServerHolds_unknownGameFails() throws Exception {
		write(new File(serverData, "games/f.one/res.md5"), "md5 list");
		// The manifest maps the resource assets/a.png to the scene s1.cpk, which the scene lookup
		// below works from.
		write(new File(serverData, "games/f.one/SceneManifest.xml"),
				"<scene_list><scene name=\"s1.cpk\"><res>assets/a.png</res></scene></scene_list>");
		write(new File(serverData, "games/f.one/scenes/s1.cpk"), "zip");
		int ver = game("f.one", 1).getInt("versioncode");

		Result<GameInfo> info = new Result<GameInfo>();
		CocosProtocolController.requestGameInfoByPackage("f.one", 3, info);
		assertEquals("Game f.one", info.await().mGameName);
		assertEquals(GameModeEnum.FULL_FOR_LUAVM, info.value.mGameMode);
		Result<GameInfo> channel = new Result<GameInfo>();
		CocosProtocolController.requestGameInfoByChannelPackage("f.one", 1, channel);
		assertEquals("Game f.one", channel.await().mGameName);
		assertTrue(lastRequest().startsWith("/capi/api/packagename?"));

		Result<VersionInfo> version = new Result<VersionInfo>();
		CocosProtocolController.requestGameVersionInfo("f.one", 1, version);
		version.await();
		assertEquals(ver, version.value.getVersionCode());
		assertEquals(game("f.one", 1).getString("game_version"), version.value.getVersionName());

		String api = server.getBaseUrl() + "/capi/api/";
		Result<String> scene = new Result<String>();
		CocosProtocolController.requestScenePackageUrlByResource("assets/a.png", "f.one", ver, 1, scene);
		// These three requests return URLs under the API base rather than file contents. The
		// resource name is URL-encoded, so "assets/a.png" becomes "rsn=assets%2Fa.png".
		assertTrue(scene.await(), scene.value.startsWith(api + "resourcedir?") && scene.value.contains("rsn=assets%2Fa.png"));
		Result<String> md5 = new Result<String>();
		CocosProtocolController.requestGameResourceMd5FileUrl("f.one", ver, 1, md5);
		assertTrue(md5.await(), md5.value.startsWith(api + "resmdfdir?"));
		Result<String> config = new Result<String>();
		CocosProtocolController.requestGameResourceConfigFileUrl("f.one", ver, 1, config);
		assertTrue(config.await(), config.value.startsWith(api + "manifestdir?"));

		Result<GameInfo> unknown = new Result<GameInfo>();
		CocosProtocolController.requestGameInfoByPackage("no.such", 1, unknown);
		unknown.await();
		// An unknown package ends in onFailed, with a ResultInfo that is not successful.
		assertFalse(unknown.failed.isSuccessed());
	}

	@Test
	public void downloads_writeTheFile_reportProgressAndSuccess() throws Exception {
		byte[] md5 = "md5 of every file\n".getBytes("UTF-8");
		write(new File(serverData, "games/f.one/res.md5"), new String(md5, "UTF-8"));
		StringBuilder manifest = new StringBuilder("<scene_list>");
		// 2000 scene entries make the manifest large. All of its characters are ASCII, so
		// xml.length() equals the byte count that total and final progress must reach.
		for (int i = 0; i < 2000; i++) {
			manifest.append("<scene name=\"s").append(i).append("\"><res>assets/").append(i).append(".png</res></scene>");
		}
		String xml = manifest.append("</scene_list>").toString();
		write(new File(serverData, "games/f.one/SceneManifest.xml"), xml);
		write(new File(serverData, "files/icons/f.one.png"), "icon bytes");
		int ver = game("f.one", 1).getInt("versioncode");
		File out = tmp.newFolder("out");

		Download m = new Download();
		CocosProtocolController.downloadGameResourceMd5File("f.one", ver, 1, new File(out, "res.md5").getPath(), m);
		assertArrayEquals(md5, m.await());
		assertEquals("f.one", m.started);

		Download c = new Download();
		CocosProtocolController.downloadGameResourceConfigFile("f.one", ver, 1, new File(out, "SceneManifest.xml").getPath(), c);
		assertEquals(xml, new String(c.await(), "UTF-8"));
		assertEquals(xml.length(), c.total);
		assertEquals(c.total, c.progress);

		Download f = new Download();
		CocosProtocolController.downloadFile(server.getBaseUrl() + "/files/icons/f.one.png", new File(out, "icon.png").getPath(), f);
		assertEquals("icon bytes", new String(f.await(), "UTF-8"));
		// "icon bytes" is 10 ASCII bytes, so the last progress report is 10.
		assertEquals(10, f.progress);

		Download missing = new Download();
		CocosProtocolController.downloadFile(server.getBaseUrl() + "/files/none.png", new File(out, "none.png").getPath(), missing);
		// This waits with until rather than await, because await would read the null path of a
		// failed download. The failure message for a missing file is empty.
		until(() -> missing.failed != null || missing.path != null);
		assertEquals("", missing.failed);
	}

	@Test
	public void downloadWithoutATotalSize_endsInSuccess() throws Exception {
		// The device's active network is set to Wi-Fi before the listener is created.
		SampleGames.network(ConnectivityManager.TYPE_WIFI);
		File file = write(new File(tmp.getRoot(), "scene.cpk"), "scene bytes");
		final List<File> done = new ArrayList<File>();
		FileDownloadListener listener = new FileDownloadListener(RuntimeEnvironment.getApplication());
		// With the loading view off, the listener is driven without showing any view.
		listener.setShowLoadingViewEnabled(false);
		listener.setIListener(new FileDownloadListener.IListener() {
			public void onSuccess(File f) { done.add(f); }
			public void onPlayGameInMobileNetwork() { }
			public void onFailed() { }
			public void onDownloadedSizeError() { }
			public void onProgress() { }
			public void onRetry() { }
		});
		listener.onDownloadStart("f.one");
		// A total of -1 means the size is unknown. The success call below must still reach
		// onSuccess with the same file, which is left in place.
		listener.onProgress(11, -1);
		listener.onDownloadSuccess(file.getPath());
		assertEquals(Arrays.asList(file), done);
		assertTrue(file.isFile());
	}
}
