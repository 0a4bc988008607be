/*
 * Robolectric tests that run CocosPlay launches end to end against a GameServerStub, which serves
 * files that SampleGames writes into a temporary folder. setUp fills that folder, builds a host
 * Activity, sets the device state and calls CocosPlay.init. tearDown destroys the SDK and resets
 * the static settings and listeners it keeps, so every test starts from the defaults. The tests
 * check the SDK through the server's recorded request names (endpoints), the intent of the next
 * started activity, toasts, broadcasts and the dialog window whose buttons click finds by label.
 * Main-looper time is advanced with settle, back and SampleGames.drive so the SDK's delayed work
 * runs.
 */
package com.cyledor.cocosplay;

import static com.cyledor.cocosplay.SampleGames.PKG;
import static com.cyledor.cocosplay.SampleGames.drive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyledor.cocosplay.floatwindow.LoadingView;
import com.cyledor.cocosplay.floatwindow.SuspensionWindow;
import com.cyledor.cocosplay.protocol.FileDownloadListener;
import com.cyledor.cocosplay.stub.GameServerStub;
import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.GameInfo;
import com.example.plugin.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RunGameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Folder the server reads from; one test renames the game APK inside it to make a download
	 * fail.
	 */
	private File data;
	/**
	 * The server's request list is what endpoints reads. Later checks compare a slice starting at
	 * a saved size, because earlier requests stay in the list.
	 */
	private GameServerStub server;
	private Activity host;
	/**
	 * Ordered record of callbacks from demo and the listeners; assertions compare whole lists, so
	 * both the order and any duplicates matter.
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Its dialog texts come back as launch intent extras, "Liked it?" as the content and "Get it"
	 * as the button text.
	 */
	private final CocosPlay.DemoGameEndedListener demo = new CocosPlay.DemoGameEndedListener() {
		public void onNextStep() { heard.add("next"); }
		public void onGameExit() { heard.add("demo exit"); }
		public String getDialogContent() { return "Liked it?"; }
		public String getDialogBtnText() { return "Get it"; }
	};

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("data");
		SampleGames.fill(data);
		server = GameServerStub.shared(data);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		SampleGames.device(Activity.class, ConnectivityManager.TYPE_WIFI);
		// Each test gets a fresh root folder under tmp, so no downloaded file carries over from
		// another test.
		CocosPlay.init(host, "000000", tmp.newFolder("root").getPath());
	}

	@After
	public void tearDown() {
		CocosPlay.destroy();
		// This field is cleared directly, as no setter for it is called here.
		CocosPlay.sDownloadingGamePackageName = null;
		CocosPlay.setOnGameExitListener(null);
		CocosPlay.setOnPreGameBackListener(null);
		CocosPlay.setOnPressBackInGameListener(null);
		CocosPlay.setOnDownloadInMobileNetworkListener(null);
		CocosPlay.setDialogViewOnGameBack(null);
		CocosPlay.sBgDrawable = null;
		// Restores the defaults: shortcuts on and mobile-network downloads off; the full-game test
		// relies on shortcuts being on by default.
		CocosPlay.setAutoAddShortcutEnabled(true);
		CocosPlay.setDownloadingInMobileNetworkEnabled(false);
	}

	@Test
	public void demoGameDownloadsEngineLibrariesAndApkOnceThenRunsInGameActivity() throws Exception {
		// A 40-pixel bitmap, unlike the 64-pixel downloaded background, so assertSame proves the
		// passed drawable is the one shown.
		Drawable bg = new BitmapDrawable(host.getResources(), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		CocosPlay.runDemoGame(host, PKG, bg, demo);
		SuspensionWindow loading = CocosPlay.getLoadingDlg();
		assertTrue(loading.isVisible());
		assertSame(bg, loading.getRootView().getBackground());

		GameActivity game = startedGame();
		// A first demo run fetches package info, engine, patch library and game package, in that
		// order, with no scene manifest.
		assertEquals(Arrays.asList("packagename", "engineplug", "chafenplug", "gamepackagedir"), endpoints(0));
		assertTrue(((LoadingView) loading.getRootView()).getPercentText().getText().toString().startsWith("100%"));
		Intent intent = game.getIntent();
		assertEquals(PKG, intent.getStringExtra("extra.package"));
		// Demo runs use mode 0; the full-game test expects 1.
		assertEquals(0, intent.getIntExtra("extra.game.mode", -1));
		assertEquals("Liked it?", intent.getStringExtra("extra.demo.ended.dialog.content"));
		assertEquals(FileConstants.getPluginApkPath(PKG), intent.getStringExtra("extra.dex.path"));
		assertTrue(((MainActivity) game.getPluginActivity()).content.isShown());
		assertFalse(loading.isVisible());

		// After settle the first launch is complete, so the second run only asks for package info
		// and reuses the files already on disk.
		settle();
		int before = server.getRequests().size();
		CocosPlay.runDemoGame(host, PKG, bg, demo);
		startedGame();
		assertEquals(Arrays.asList("packagename"), endpoints(before));
	}

	@Test
	public void fullGameUnpacksItsPackageStartsSilentDownloadAndAddsShortcutOnlyWhenEnabledAndOnce() throws Exception {
		CocosPlay.setAutoAddShortcutEnabled(false);
		// Shortcut creation is off during this launch, so the captured intent carries that choice.
		CocosPlay.runFullGame(host, PKG, null);
		Intent intent = new Intent(nextStarted());
		// the game's own process starts with the default; only the launch carries the host's choice
		CocosPlay.setAutoAddShortcutEnabled(true);
		buildGame(intent);
		// A full game also fetches the scene manifest before its package; only the first five are
		// compared because the silent download adds more requests later.
		assertEquals(Arrays.asList("packagename", "engineplug", "chafenplug", "manifestdir", "gamepackagedir"), endpoints(0).subList(0, 5));
		// The fifth request, index 4, is the game package, and it carries mode=1.
		assertTrue(server.getRequests().get(4).contains("mode=1"));
		assertTrue(new File(FileConstants.getPluginApkPath(PKG)).isFile());
		assertEquals(1, intent.getIntExtra("extra.game.mode", -1));

		final File scene = new File(FileConstants.getGameAssetsPath(PKG) + "scene1/a.txt");
		// The scene file arrives through the silent download, not the launch, so the test waits up
		// to 20 s for it.
		drive(() -> scene.isFile(), 20000);
		settle();
		// Shortcuts were off at launch: no INSTALL_SHORTCUT broadcast and no icon fetched.
		assertEquals(0, shortcuts());
		assertTrue(endpoints(0).contains("resourcedir"));
		assertFalse(endpoints(0).contains("icon.png"));

		// Each build gets its own copy of the intent. The first enabled launch fetches the icon
		// and sends one broadcast; the second leaves the count at 1.
		intent.putExtra("extra.generate.shortcut", true);
		buildGame(new Intent(intent));
		drive(() -> shortcuts() == 1, 20000);
		assertTrue(endpoints(0).contains("icon.png"));
		buildGame(new Intent(intent));
		settle();
		assertEquals(1, shortcuts());
	}

	@Test
	public void gameInfoFromTheListRuns() throws Exception {
		final List<GameInfo> games = new ArrayList<>();
		CocosPlay.requestGameInfoList(new CocosPlay.RequestGameInfoListListener() {
			public void onSuccessOfRequestGameInfoList(List<GameInfo> list) { games.addAll(list); }
			public void onFailureOfRequestGameInfoList() { }
		});
		// requestGameInfoList answers asynchronously, so the looper is driven until the listener
		// has filled the list.
		drive(() -> !games.isEmpty(), 10000);
		// A null game shows the toast and never shows the loading overlay.
		CocosPlay.runGame(null);
		assertEquals("Could not find the game!", ShadowToast.getTextOfLatestToast());
		assertFalse(CocosPlay.getLoadingDlg().isVisible());
		CocosPlay.runGame(games.get(0), demo);
		GameActivity game = startedGame();
		assertEquals(PKG, game.getIntent().getStringExtra("extra.package"));
		assertEquals("Get it", game.getIntent().getStringExtra("extra.demo.ended.dialog.btn.text"));
	}

	@Test
	public void withoutExternalStorageNothingStarts() throws Exception {
		// Dropping the StatFs stats registered by SampleGames.device makes the storage check fail,
		// so no request is sent and the overlay stays hidden.
		ShadowStatFs.reset();
		CocosPlay.runDemoGame(host, PKG, null, demo);
		settle();
		assertEquals("请插入SD卡才可进入游戏", ShadowToast.getTextOfLatestToast());
		assertTrue(server.getRequests().isEmpty());
		assertFalse(CocosPlay.getLoadingDlg().isVisible());
	}

	@Test
	public void onMobileDataOnlyTheAcceptGoesOn() throws Exception {
		// Mobile data is set before the launch, so the SDK prompts before downloading.
		SampleGames.network(ConnectivityManager.TYPE_MOBILE);
		CocosPlay.setOnDownloadInMobileNetworkListener(new com.cyledor.cocosplay.callback.OnDownloadInMobileNetworkListener() {
			public void onAccept() { heard.add("accept"); }
			public void onReject() { heard.add("reject"); }
		});
		CocosPlay.runDemoGame(host, PKG, null, demo);
		// Cancel calls onReject and no request is made; the overlay is closed by hand before the
		// second attempt.
		click("Cancel");
		settle();
		assertTrue(server.getRequests().isEmpty());
		CocosPlay.getLoadingDlg().close();

		CocosPlay.runDemoGame(host, PKG, null, demo);
		click("Continue");
		GameActivity game = startedGame();
		assertTrue(game.getIntent().getBooleanExtra("extra.download.in.mobilenetwork", false));
		// One entry per prompt, in click order.
		assertEquals(Arrays.asList("reject", "accept"), heard);
	}

	@Test
	public void mobileDataPromptOfADownloadWithNoListenerTakesTheAccept() throws Exception {
		SampleGames.network(ConnectivityManager.TYPE_MOBILE);
		// No mobile-network listener is set (tearDown cleared it), yet Continue still closes the
		// prompt.
		new FileDownloadListener(host).onRetry();
		click("Continue");
		assertFalse(CocosPlay.sDialogWindow.isVisible());
	}

	@Test
	public void withoutNetworkTheErrorDialogComesAfterThreeSecondsAndRetryStartsOver() throws Exception {
		SampleGames.network(-1);
		CocosPlay.runDemoGame(host, PKG, null, demo);
		// The error dialog is still hidden at 2900 ms and shown by 3100 ms; click asserts that it
		// is visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(CocosPlay.sDialogWindow == null || !CocosPlay.sDialogWindow.isVisible());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Wi-Fi comes back before Retry, so the retry can download; its first request being
		// package info shows it starts from the beginning.
		SampleGames.network(ConnectivityManager.TYPE_WIFI);
		click("Retry");
		startedGame();
		assertEquals("packagename", endpoints(0).get(0));
	}

	@Test
	public void failedDownloadShowsTheErrorDialogAndRetryFetchesAgain() throws Exception {
		File apk = new File(data, "games/" + PKG + "/game.apk");
		File away = new File(data, "game.apk");
		// With the APK moved out of the served folder the package download fails.
		assertTrue(apk.renameTo(away));
		CocosPlay.runDemoGame(host, PKG, null, demo);
		drive(() -> CocosPlay.sDialogWindow != null && CocosPlay.sDialogWindow.isVisible(), 20000);
		assertTrue(away.renameTo(apk));
		click("Retry");
		startedGame();
		// The game package is requested once by the failed run and once by the retry.
		assertEquals(2, Collections.frequency(endpoints(0), "gamepackagedir"));
	}

	@Test
	public void loadingFetchesAndShowsTheBackgroundAndPlaysMusicUntilTheGameOpens() throws Exception {
		// Every source reports a 60 000 ms duration, so playback does not finish during the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		CocosPlay.setLoadingBgShowEnabled(true);
		CocosPlay.setLoadingMusicPlayEnabled(true, server.getBaseUrl() + "/files/music.mp3");
		CocosPlay.runDemoGame(host, PKG, null, demo);
		drive(() -> CocosPlayMedia.instance().isPlaying(), 20000);
		Drawable bg = CocosPlay.getLoadingDlg().getRootView().getBackground();
		// 64 is the width of background.jpg from SampleGames, so the overlay shows the downloaded
		// picture.
		assertEquals(64, ((BitmapDrawable) bg).getBitmap().getWidth());
		// The player field is private; it is read by reflection so pause and resume are checked on
		// the player itself.
		Field field = CocosPlayMedia.class.getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(CocosPlayMedia.instance());
		CocosPlay.pause();
		assertFalse(player.isPlaying());
		CocosPlay.resume();
		assertTrue(player.isPlaying());

		startedGame();
		assertTrue(endpoints(0).containsAll(Arrays.asList("picdir", "music.mp3")));
		// The music stops only after the delayed work that runs once the game has opened.
		settle();
		assertFalse(CocosPlayMedia.instance().isPlaying());
	}

	@Test
	public void backInTheGameAsksToExitOrShowsTheHostsViewAndCloseGameEndsIt() throws Exception {
		CocosPlay.setOnGameExitListener(() -> heard.add("exit"));
		CocosPlay.setOnPreGameBackListener(() -> heard.add("pre back"));
		CocosPlay.runDemoGame(host, PKG, null, demo);
		GameActivity game = startedGame();
		settle();
		// With no host view set, back shows the exit dialog, and the pre-back listener is not
		// called.
		back(game);
		click("Exit");
		settle();
		assertEquals(Arrays.asList("exit"), heard);
		// Exit calls the exit listener and kills the process through ShadowProcess.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Cleared so the kill check after closeGame proves that closeGame did the killing.
		ShadowProcess.clearKilledProcesses();
		View own = new View(host);
		CocosPlay.setDialogViewOnGameBack(own);
		back(game);
		settle();
		// With a host view set, back attaches that view and calls the pre-back listener.
		assertTrue(own.isAttachedToWindow());
		assertEquals(Arrays.asList("exit", "pre back"), heard);

		CocosPlay.closeGame();
		settle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backInTheGameGoesToTheHostWhenItHandlesBack() throws Exception {
		CocosPlay.setOnPressBackInGameListener(() -> heard.add("back"));
		CocosPlay.runDemoGame(host, PKG, null, demo);
		GameActivity game = startedGame();
		back(game);
		settle();
		assertEquals(Arrays.asList("back"), heard);
		// When the host handles back, no dialog is shown.
		assertTrue(CocosPlay.sDialogWindow == null || !CocosPlay.sDialogWindow.isVisible());
	}

	private Intent nextStarted() throws Exception {
		// A one-element array lets the lambda store the intent it polled. getNextStartedActivity
		// consumes each entry, so every call sees the next launch.
		final Intent[] started = new Intent[1];
		drive(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000);
		assertEquals(GameActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	private GameActivity startedGame() throws Exception {
		return buildGame(nextStarted());
	}

	private static GameActivity buildGame(Intent intent) {
		// setup runs create, start and resume, so the plugin activity's content is shown.
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	/** Lets the SDK's delayed work (hiding the overlay, stopping the music) run. */
	private static void settle() {
		// Three seconds covers the SDK's delays checked here, such as the error dialog that comes
		// after about 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static void back(Activity game) {
		// Only ACTION_DOWN is sent; idle then runs the work the SDK posted.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(String label) {
		// Fails at once if no dialog is showing, rather than searching a hidden window.
		assertTrue(CocosPlay.sDialogWindow.isVisible());
		View button = find(CocosPlay.sDialogWindow.getRootView(), label);
		// Matching text alone could hit a label, so the match must also be a Button.
		assertTrue(button instanceof Button);
		button.performClick();
	}

	private static View find(View view, String text) {
		// Depth-first search in preorder: the view itself is checked before its children, and the
		// first exact text match wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The instanceof check in the loop condition means a plain view has no children to search;
		// null means no match anywhere.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The last path segment of each request from index from on. */
	private List<String> endpoints(int from) {
		List<String> names = new ArrayList<>();
		for (String request : server.getRequests().subList(from, server.getRequests().size())) {
			// The query is dropped before taking the last segment, so a request of the form a/b?c
			// gives b.
			String path = request.split("\\?")[0];
			names.add(path.substring(path.lastIndexOf('/') + 1));
		}
		return names;
	}

	private static int shortcuts() {
		int count = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Counts every INSTALL_SHORTCUT broadcast sent since the test began, not only new
			// ones.
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
				count++;
			}
		}
		return count;
	}
}
