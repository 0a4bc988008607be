/*
 * Captures crashes and uploads them. getInstance keeps one handler per process, bound to the first
 * context it is given. init installs that handler in front of the previous default handler and
 * then starts uploading saved reports. uncaughtException writes a timestamped text file into
 * FileConstants.getCrashFilesDir() before passing the exception on. Uploads start only from init,
 * so a crash's report is sent during a later init.
 */
package com.cyledor.cocosplay.exception;

import android.content.Context;
import android.os.Build;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.protocol.CocosProtocolController;
import com.cyledor.cocosplay.protocol.ProtocolCallback;
import com.cyledor.cocosplay.protocol.ResultInfo;
import com.cyledor.cocosplay.utils.CKLog;
import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default handler for uncaught exceptions: writes a crash report into the crash folder and hands
 * the exception on to the handler that was in place before. Reports saved by earlier runs are
 * uploaded when the server's report switch is open, and deleted once uploaded.
 */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "AppUncaughtExceptionHandler";

	private static AppUncaughtExceptionHandler sInstance;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private AppUncaughtExceptionHandler(Context context) {
		mContext = context;
	}

	public static synchronized AppUncaughtExceptionHandler getInstance(Context context) {
		// Later calls return the first instance and ignore their own context argument.
		if (sInstance == null) {
			sInstance = new AppUncaughtExceptionHandler(context);
		}
		return sInstance;
	}

	/**
	 * Installs this handler once per process and starts the upload of saved reports.
	 */
	public void init() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check, a second init would store this handler as its own predecessor, and
		// uncaughtException would then call itself endlessly.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		uploadCrashReports();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The save is wrapped so that a failure while writing the report still lets the previous
		// handler run.
		try {
			saveCrashReport(thread, ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If there is no previous handler, nothing more happens here after the report is saved.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashReport(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// Millisecond precision keeps the file names of crashes within the same second distinct;
		// Locale.US keeps the digits ASCII.
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
		String report = "time: " + time + "\n"
				+ "sdk: " + CocosPlay.getVersion() + "\n"
				+ "app: " + mContext.getPackageName() + "\n"
				+ "game: " + CocosPlay.getRunningGamePackageName() + "\n"
				+ "device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "android: " + Build.VERSION.RELEASE + "\n"
				+ "thread: " + thread.getName() + "\n"
				+ trace;
		FileUtils.ensureDirExists(FileConstants.getCrashFilesDir());
		FileUtils.writeStringToFile(FileConstants.getCrashFilesDir() + "crash-" + time + ".log", report);
	}

	private void uploadCrashReports() {
		// This lists the folder once, now; listFiles returns null when the folder is missing,
		// which is handled like an empty folder.
		final File[] reports = new File(FileConstants.getCrashFilesDir()).listFiles();
		if (reports == null || reports.length == 0) {
			return;
		}
		CocosProtocolController.requestErrorInfoReportSwitchInfo(new ProtocolCallback<String>() {

			@Override
			public void onSuccessed(String result) {
				// Any other answer, null included, leaves every report on disk for a later init.
				if (!"report_switch_open".equals(result)) {
					return;
				}
				// Each report is uploaded on its own; one that fails stays on disk and is tried
				// again at the next init.
				for (final File report : reports) {
					CocosProtocolController.reportError(report.getAbsolutePath(), new ProtocolCallback<String>() {

						@Override
						public void onSuccessed(String result) {
							// The file is deleted only after a successful upload, so a report is
							// never lost before the server has it.
							report.delete();
						}

						@Override
						public void onFailed(ResultInfo result) {
							CKLog.e(TAG, "crash report not uploaded: " + report.getName());
						}
					});
				}
			}

			// A failed switch request is ignored; the reports stay where they are.
			@Override
			public void onFailed(ResultInfo result) {
			}
		});
	}
}
