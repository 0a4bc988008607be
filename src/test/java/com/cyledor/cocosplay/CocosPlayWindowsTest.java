/*
 * Robolectric tests of CocosPlay's floating windows, driven through the main looper: the loading
 * overlay, the common dialogs from showCommonDlg, the dialog shown on game back, the host
 * listeners, and the crash report. setUp points GameServerStub at serverData and calls
 * CocosPlay.init against a fresh root. CocosPlay keeps its windows, listeners and activity in
 * static fields, so tearDown closes the windows and nulls every one of them, or the next test
 * would inherit them. The default uncaught-exception handler is swapped for one that collects into
 * passedOn, and it is restored after each test.
 */
package com.cyledor.cocosplay;

import static com.cyledor.cocosplay.TestSupport.until;
import static com.cyledor.cocosplay.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyledor.cocosplay.callback.AnalyseDownloadListener;
import com.cyledor.cocosplay.callback.OnDownloadInMobileNetworkListener;
import com.cyledor.cocosplay.floatwindow.DialogView;
import com.cyledor.cocosplay.floatwindow.LoadingView;
import com.cyledor.cocosplay.floatwindow.SuspensionWindow;
import com.cyledor.cocosplay.protocol.FileDownloadListener;
import com.cyledor.cocosplay.stub.GameServerStub;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The loading overlay, the common dialogs, the host's listeners and the crash report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CocosPlayWindowsTest {
	/**
	 * Gives every test its own empty server and root folders, deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private Activity activity;
	/**
	 * Files GameServerStub serves; the crash test writes switch.txt here to set the server's
	 * answer.
	 */
	private File serverData;
	private File root;
	private GameServerStub server;
	/**
	 * Saved in setUp and put back in tearDown, so the collecting handler never outlives one test.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	/** What the host's listeners heard, in order. */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Throwables that reach the handler installed in setUp; the crash test expects the thrown
	 * exception here after its report is written.
	 */
	private final List<Throwable> passedOn = new ArrayList<Throwable>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		serverData = tmp.newFolder("server");
		root = tmp.newFolder("root");
		server = GameServerStub.shared(serverData);
		// the device: on Wi-Fi, storage mounted with room, the host app's own activity on top
		SampleGames.device(Activity.class, ConnectivityManager.TYPE_WIFI);
		// Taken before the collecting handler is installed and before CocosPlay.init runs.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		CocosPlay.init(activity, "app", root.getPath());
	}

	@After
	public void tearDown() {
		// The back dialog is closed before destroy, then the statics are cleared one by one,
		// because a listener left set would fire in the next test.
		CocosPlay.closeDialogOnGameBack();
		CocosPlay.destroy();
		CocosPlay.sActivity = null;
		CocosPlay.sDownloadGameListener = null;
		CocosPlay.setDemoEndedDialogContent(null);
		CocosPlay.setDemoEndedDialogBtnText(null);
		CocosPlay.setDialogViewOnGameBack(null);
		CocosPlay.setOnGameExitListener(null);
		CocosPlay.setOnPreGameBackListener(null);
		CocosPlay.setOnPressBackInGameListener(null);
		CocosPlay.setOnDownloadCancelListener(null);
		CocosPlay.setAnalyseDownloadListener(null);
		CocosPlay.setOnDownloadInMobileNetworkListener(null);
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	/** Runs the main looper, moving the clock on by ms. */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Collects depth-first and pre-order into found, starting with v itself, and returns found so
	 * the result can be used directly.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		// The instanceof test is part of the loop condition, so a leaf view ends the loop at once
		// without a cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), type, found);
		}
		return found;
	}

	/**
	 * Button extends TextView, so the button labels appear in this list along with the other text
	 * views.
	 */
	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		for (TextView t : find(v, TextView.class, new ArrayList<TextView>())) {
			texts.add(t.getText().toString());
		}
		return texts;
	}

	/**
	 * The buttons come back in tree order, and the tests take index 0 as the left button.
	 */
	private static List<Button> buttons(SuspensionWindow w) {
		return find(w.getRootView(), Button.class, new ArrayList<Button>());
	}

	@Test
	public void loadingOverlay_showsTipsSpinnerThenProgress_hides_backOpensDialog1WhoseConfirmCancels() throws Exception {
		SuspensionWindow loading = CocosPlay.getLoadingDlg();
		LoadingView view = (LoadingView) loading.getRootView();
		loading.show();
		// Runs whatever show() posted before the test checks visibility and attachment.
		idle(0);
		assertTrue(loading.isVisible() && view.isAttachedToWindow());
		TextView percent = view.getPercentText();
		ProgressBar bar = view.getProgressBar();
		// Spinner and tips are reached by their child position in LoadingView, so a change to its
		// child order breaks these lines.
		View spinner = view.getChildAt(2);
		TextView tips = (TextView) view.getChildAt(3);
		assertEquals("Loading game resources", tips.getText().toString());
		for (View v : new View[] {percent, bar, tips}) {
			assertNotNull(v.getBackground());
		}
		assertNotNull(bar.getProgressDrawable());
		// Before any progress arrives, percent and bar are hidden and the spinner and tips are
		// shown.
		assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
				Arrays.asList(percent.getVisibility(), bar.getVisibility(), spinner.getVisibility(), tips.getVisibility()));

		FileDownloadListener download = new FileDownloadListener(activity);
		download.onDownloadStart("com.ex.game");
		// 512 of 2048 is 25%, so the percent text starts with "25%", the bar reads 25 and the
		// spinner is hidden.
		download.onProgress(512, 2048);
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE),
				Arrays.asList(percent.getVisibility(), bar.getVisibility(), spinner.getVisibility()));
		assertTrue(percent.getText().toString().startsWith("25%"));
		assertEquals(25, bar.getProgress());

		loading.hide();
		idle(0);
		assertFalse(loading.isVisible() || view.isAttachedToWindow());
		// Tips must not rotate while hidden: 5 s of clock later the text is the same. After
		// show(), 5 s must change it, so the rotation period is at most 5 s.
		String tip = tips.getText().toString();
		idle(5000);
		assertEquals("tips rest while hidden", tip, tips.getText().toString());

		loading.show();
		idle(5000);
		assertNotEquals("and turn again when shown", tip, tips.getText().toString());
		// Back reaches the overlay before the IME and opens the stop-loading dialog in
		// CocosPlay.sDialogWindow.
		view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
		SuspensionWindow dialog = CocosPlay.sDialogWindow;
		assertTrue(dialog.isVisible() && texts(dialog.getRootView()).contains("Stop loading"));
		// Confirming closes both windows and sets the private static isLoadingCanceled, and the
		// process is not killed.
		buttons(dialog).get(0).performClick();
		idle(0);
		assertFalse(dialog.isVisible() || loading.isVisible());
		assertTrue(ReflectionHelpers.<Boolean>getStaticField(CocosPlay.class, "isLoadingCanceled"));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void commonDialogs_textAndTwoButtons_clickCallsListenerClosesAndDoesItsPart() throws Exception {
		CocosPlay.setOnGameExitListener(() -> heard.add("game exit"));
		CocosPlay.setOnDownloadInMobileNetworkListener(new OnDownloadInMobileNetworkListener() {
			public void onAccept() {
				heard.add("accept");
			}

			public void onReject() {
				heard.add("reject");
			}
		});
		// Assigned directly rather than through a setter; its own texts are null, yet the case-4
		// check expects the texts from the setters below, so those are what the dialog shows.
		CocosPlay.sDownloadGameListener = new CocosPlay.DemoGameEndedListener() {
			public void onNextStep() {
				heard.add("next step");
			}

			public void onGameExit() {
				heard.add("demo exit");
			}

			public String getDialogContent() {
				return null;
			}

			public String getDialogBtnText() {
				return null;
			}
		};
		CocosPlay.setDemoEndedDialogContent("Liked it? Get it all");
		CocosPlay.setDemoEndedDialogBtnText("Get it");
		// type, button (0 left, 1 right), what the host hears, loading window still shown, process ended
		Object[][] cases = {
				{0, 0, "game exit", true, true},
				{0, 1, null, true, false},
				{1, 1, null, true, false},
				{2, 1, null, false, false},
				{3, 0, "reject", true, false},
				{3, 1, "accept", true, false},
				{4, 0, "demo exit", true, true},
				{4, 1, "next step", true, true},
				{5, 0, null, true, false},
				{5, 1, null, true, true}};
		for (Object[] c : cases) {
			String label = Arrays.toString(c);
			heard.clear();
			ShadowProcess.clearKilledProcesses();
			// A loading window is shown in every round so that the fourth column can tell whether
			// the click hid it.
			SuspensionWindow loading = CocosPlay.getLoadingDlg();
			loading.show();
			final List<String> side = new ArrayList<String>();
			// The caller's own click listener must be called exactly once, with the side clicked,
			// alongside whatever the dialog does itself.
			SuspensionWindow dialog = CocosPlay.showCommonDlg((Integer) c[0], new DialogView.OnButtonClickListener() {
				public void onBtnLeftClick(View v) {
					side.add("left");
				}

				public void onBtnRightClick(View v) {
					side.add("right");
				}
			});
			idle(0);
			assertTrue(label, dialog.isVisible() && dialog.getRootView().isAttachedToWindow());
			List<Button> buttons = buttons(dialog);
			assertEquals(label, 2, buttons.size());
			assertFalse(label, buttons.get(0).getText().toString().isEmpty());
			assertNotEquals(label, buttons.get(0).getText().toString(), buttons.get(1).getText().toString());
			// More than three TextViews, the two buttons included, so each dialog has at least two
			// texts besides its buttons.
			assertTrue(label, texts(dialog.getRootView()).size() > 3);

			buttons.get((Integer) c[1]).performClick();
			// 400 ms of clock lets delayed work after the click, such as closing or killing the
			// process, run before the checks.
			idle(400);
			assertEquals(label, Collections.singletonList((Integer) c[1] == 0 ? "left" : "right"), side);
			assertFalse(label, dialog.isVisible() || dialog.getRootView().isAttachedToWindow());
			// heard is cleared each round, so it must hold exactly the one expected entry or be
			// empty.
			assertEquals(label, c[2] == null ? Collections.emptyList() : Collections.singletonList(c[2]), heard);
			assertEquals(label, c[3], loading.isVisible());
			assertEquals(label, c[4], ShadowProcess.wasKilled(Process.myPid()));
			if ((Integer) c[0] == 4) {
				assertTrue(texts(dialog.getRootView()).containsAll(Arrays.asList("Liked it? Get it all", "Get it")));
			}
		}
	}

	@Test
	public void dialogOnGameBack_tellsPreBackFirst_closeDialogOnGameBackAndCloseAllWindowsCloseThem() throws Exception {
		View own = new TextView(activity);
		CocosPlay.setDialogViewOnGameBack(own);
		// Records whether the host's view was already attached when the pre-back listener ran;
		// "false" proves the listener is called before the dialog shows.
		CocosPlay.setOnPreGameBackListener(() -> heard.add("pre back " + own.isAttachedToWindow()));
		SuspensionWindow back = CocosPlay.showDialogOnGameBack();
		idle(0);
		assertEquals(Collections.singletonList("pre back false"), heard);
		assertTrue(back.isVisible() && own.isAttachedToWindow());
		CocosPlay.closeDialogOnGameBack();
		idle(0);
		assertFalse(back.isVisible() || own.isAttachedToWindow());

		SuspensionWindow loading = CocosPlay.getLoadingDlg();
		loading.show();
		SuspensionWindow dialog = CocosPlay.showCommonDlg(2);
		idle(0);
		// Closes the loading window and the common dialog together. getLoadingDlg afterwards
		// returns a new window, so the old one is not reused.
		CocosPlay.closeAllWindows();
		idle(0);
		assertFalse(loading.isVisible() || loading.getRootView().isAttachedToWindow());
		assertFalse(dialog.isVisible() || dialog.getRootView().isAttachedToWindow());
		assertNotSame(loading, CocosPlay.getLoadingDlg());
	}

	@Test
	public void hostListenersHearTheGameSide_downloadCancelLoadingBackPressBack_closeGameReachesGameActivity() throws Exception {
		CocosPlay.setAnalyseDownloadListener(new AnalyseDownloadListener() {
			public void onDownloadStart(String packageName) {
				heard.add("start " + packageName);
			}

			public void onProgress(long downloadSize, long totalSize) {
				heard.add("progress " + downloadSize + "/" + totalSize);
			}

			public void onDownloadSuccess(String fullPath) {
				heard.add("success " + new File(fullPath).getName());
			}

			public void onDownloadFailed(String errorMessage) {
				heard.add("failed " + errorMessage);
			}

			public void onRetry() {
				heard.add("retry");
			}

			public void onDownloadCancel() {
				heard.add("cancel");
			}
		});
		// The expected list below has one analyse "cancel" and two "host cancel" entries, which
		// come from onDownloadCancel and the loading-back notification.
		CocosPlay.setOnDownloadCancelListener(() -> heard.add("host cancel"));
		CocosPlay.setOnPressBackInGameListener(() -> heard.add("press back"));

		// A 2048-character file, so the success entry can report its name.
		File file = write(new File(tmp.getRoot(), "game.apk"), new String(new char[2048]));
		FileDownloadListener download = new FileDownloadListener(activity);
		download.onDownloadStart("com.ex.game");
		Thread.sleep(1100); // the speed (and its message) is sampled once a second
		download.onProgress(2048, 2048);
		download.onDownloadSuccess(file.getPath());
		// A second listener, so retry, failure and cancel come from a fresh download rather than
		// the finished one.
		FileDownloadListener second = new FileDownloadListener(activity);
		second.onRetry();
		second.onDownloadFailed("timeout");
		second.onDownloadCancel();
		CocosPlayClientHostBridge.notifyHostOnLoadingBackInGame(activity);
		idle(0);
		assertEquals(Arrays.asList("start com.ex.game", "progress 2048/2048", "success game.apk", "retry", "failed timeout",
				"cancel", "host cancel", "host cancel"), heard);

		heard.clear();
		// The dex path names an APK that does not exist, and extra.handle.game.exit is set; back
		// must reach the host's press-back listener without ending the process.
		Intent intent = new Intent(app, GameActivity.class).putExtra("extra.dex.path", new File(root, "none.apk").getPath())
				.putExtra("extra.package", "com.ex.game").putExtra("extra.cappid", "app")
				.putExtra("extra.handle.game.exit", true).putExtra("extra.game.rootpath", FileConstants.getRootPath());
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).create().get();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
		assertEquals(Collections.singletonList("press back"), heard);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// Only closeGame ends the process, once 400 ms of clock has passed.
		CocosPlay.closeGame();
		idle(400);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void uncaughtException_leavesReportReachesPreviousHandler_uploadedOnlyWhenSwitchSaysOne() throws Exception {
		final RuntimeException boom = new IllegalStateException("boom");
		// The exception escapes a plain thread, so it reaches the default handler chain; join
		// makes the report and the forwarding finish before the checks.
		Thread crashing = new Thread(() -> {
			throw boom;
		});
		crashing.start();
		crashing.join();
		assertEquals(Collections.singletonList(boom), passedOn);
		File[] reports = new File(FileConstants.getCrashFilesDir()).listFiles();
		assertEquals(1, reports.length);
		assertTrue(new String(java.nio.file.Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("IllegalStateException: boom"));

		// With switch "0", a new init asks /capi/api/switchinfo, and the report must stay on disk
		// and not be uploaded.
		write(new File(serverData, "switch.txt"), "0");
		CocosPlay.destroy();
		CocosPlay.init(activity, "app", root.getPath());
		until(() -> server.getRequests().contains("/capi/api/switchinfo"));
		// The server's answer is handled off the main thread and then posted, so the looper is run
		// repeatedly with short sleeps to let it arrive.
		for (int i = 0; i < 30; i++) { // the answer reaches the main looper
			idle(0);
			Thread.sleep(10);
		}
		assertEquals(Collections.emptyList(), server.getReports());
		assertTrue(reports[0].exists());

		// With switch "1", the new init uploads the report and deletes the file; the upload
		// carries the stack trace in its content field.
		write(new File(serverData, "switch.txt"), "1");
		CocosPlay.destroy();
		CocosPlay.init(activity, "app", root.getPath());
		until(() -> !reports[0].exists());
		assertEquals(1, server.getReports().size());
		assertTrue(server.getReports().get(0).get("content").contains("IllegalStateException: boom"));
	}
}
