/*
 * Downloads one file through CocosProtocolController, either from a URL or as a game APK looked up
 * by package name and mode. It reports progress, speed, success, failure and cancellation to an
 * IListener. run() takes the shared loading window from CocosPlay, shows it if asked, and
 * registers itself as the window's show/close listener. Closing that window before success
 * therefore cancels the request through the handle run() stored. Progress callbacks update the
 * window's percent text and bar and recompute speed at most once per second.
 */
package com.cyledor.cocosplay.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.DownloadRequestHandle;
import com.cyledor.cocosplay.HttpClient2;
import com.cyledor.cocosplay.floatwindow.LoadingView;
import com.cyledor.cocosplay.floatwindow.OnSuspensionWindowShowOrCloseListener;
import com.cyledor.cocosplay.floatwindow.SuspensionWindow;
import com.cyledor.cocosplay.protocol.CocosProtocolController;
import com.cyledor.cocosplay.protocol.OnFileDownloadListener;

import java.io.File;

public class Downloader implements OnSuspensionWindowShowOrCloseListener{
    private final String TAG = "CocosDownloader";

	private HttpClient2 mHttpClient = new HttpClient2();
	private Context mContext;
	private String mUrl;
	private SuspensionWindow mLoadingWindow;
	private LoadingView mLoadingDialogView;

	private boolean mShowDlg;

	private TextView mTextPercent;

	private DownloadRequestHandle mRequestHandle;

	public static interface IListener {

		public void onProgress(int percent, float speed, int byteDone,int totalBytes);

		public void onSuccess(File file);

		public void onFailure();

		public void onCancelled();
	}

	private IListener mListener;

	private long mOldTimeMillis;
	private long mLastRequestBytes;
	private float mDownloadSpeed;

	private File mSavedFile;
	/**
	 * -1 means there is no fallback total; onProgress uses this byte count when the reported total
	 * is negative.
	 */
	private int mDefaultFileSize = -1;

    public File getSavedFile() {
        return mSavedFile;
    }

    public void setSavedFile(File saveFile) {
        this.mSavedFile = saveFile;
    }

    public Downloader(final Context context, final String url, final IListener listener,File file) {
		mRequestHandle = null;
		mOldTimeMillis = 0;
		mLastRequestBytes = 0;
		mDownloadSpeed = 0;
		mShowDlg = false;

		mLoadingDialogView = null;
		mTextPercent = null;
		mLoadingWindow = null;


		mContext = context;
		mUrl = url;
		mListener = listener;
		mSavedFile = file;
		// The value is in seconds; setTimeout turns 30 into 30000 ms for the HTTP client.
		setTimeout(30);
	}

	public Downloader(final Context context, final String url, final IListener listener, File file,
			final boolean showDlg) {
		this(context, url, listener,file);
		mShowDlg = showDlg;
	}

	public Downloader(final Context context, final String url, final IListener listener, File file,
			final boolean showDlg, int defaultFileSize) {
		this(context, url, listener, file, showDlg);
		mDefaultFileSize = defaultFileSize;
	}

	public SuspensionWindow getLoadingDlg() {
		mLoadingWindow = CocosPlay.getLoadingDlg();
		return mLoadingWindow;
	}

	/**
	 * Must run before any progress callback so that mTextPercent and mLoadingDialogView are set.
	 * The percent text starts hidden until a known total arrives.
	 */
	private void prepareLoadingDlg() {
		mLoadingWindow = CocosPlay.getLoadingDlg();
		//FIXME:default loading view, how to custom loading view
        mLoadingDialogView = (LoadingView)mLoadingWindow.getRootView();
        mTextPercent = mLoadingDialogView.getPercentText();
    	mTextPercent.setVisibility(View.INVISIBLE);
		mLoadingWindow.setShowOrCloseListener(this);
	}

	public void setTimeout(int seconds) {
		mHttpClient.setTimeout(seconds * 1000);
	}

	/**
	 * mRequestHandle is set only by run(), so this needs run() to have been called. The listener
	 * is told here, because the download listener's onDownloadCancel callback is empty.
	 */
	public void cancel() {
		// here to cancel;
        CKLog.d(TAG,"onCancel");
        mRequestHandle.cancel(true);
        if(mListener != null){
            mListener.onCancelled();
        }
	}

	public void run() {
	    
	    prepareLoadingDlg();
		// The window is shown only when requested and not already visible, so an open window is
		// not shown twice.
		if (mShowDlg && !mLoadingWindow.isVisible()) {
			mLoadingWindow.show();
		}
		mOldTimeMillis = System.currentTimeMillis();
		mLastRequestBytes = 0;

		OnFileDownloadListener listener = new OnFileDownloadListener() {
            @Override
            public void onDownloadStart(String savePath) {

            }

            @Override
            public void onDownloadSuccess(String savePath) {
                File file = new File(savePath);
                CKLog.e(TAG, "data len: " + file.length());
                // The flag is set before the listener runs, so a window close triggered from
                // onSuccess does not cancel a finished download.
                downloadSuccess = true;
                if(mListener != null){
                    mListener.onSuccess(file);
                }
            }

            @Override
            public void onDownloadFailed(String reason) {
                if(mListener != null){
                    mListener.onFailure();
                }
            }

            @Override
            public void onProgress(long downloadedSize, long totalSize) {
                // When the server gives no size, the constructor's default is used; with the
                // default of -1 or 0 the percent stays -1 and the text is hidden.
                if(totalSize < 0){
                    totalSize = mDefaultFileSize;
                }
                int percent = -1;
                if(totalSize > 0){
                    // Float math avoids integer division: 512 of 2048 bytes gives 0.25 * 100 = 25.
                    percent = (int)(downloadedSize*1.0f/totalSize*100);
                    if(mTextPercent != null){
                    	mTextPercent.setVisibility(View.VISIBLE);
                        mTextPercent.setText(percent+"%");
                        mLoadingDialogView.getProgressBar().setProgress(percent);
                    }
                }
                else{
                	mTextPercent.setVisibility(View.INVISIBLE);
                }


                long newTimeMillis = System.currentTimeMillis();
                // Speed is in bytes per millisecond and is recomputed only after more than 1000
                // ms; for example, 300000 bytes over 1500 ms gives 200. Between updates the
                // previous speed is reported.
                if(newTimeMillis - mOldTimeMillis > 1000){
                    mDownloadSpeed = 1.0f * (downloadedSize - mLastRequestBytes) / (newTimeMillis - mOldTimeMillis);
                    CKLog.d(TAG,"speed: "+mDownloadSpeed);

                    mOldTimeMillis = newTimeMillis;
                    mLastRequestBytes = downloadedSize;
                }
                if (mListener != null) {

                    // Sizes above Integer.MAX_VALUE wrap when cast to int.
                    mListener.onProgress(percent, mDownloadSpeed, (int) downloadedSize, (int) totalSize);
                }
            }

            @Override
            public void onDownloadCancel() {

            }

            @Override
            public void onRetry() {

            }
        };
		// A null mUrl selects the package-based download, which uses the fields set only by the
		// five-argument constructor. The URL path saves to mSavedFile.
		mRequestHandle = mUrl != null ? CocosProtocolController.downloadFile(mUrl, mSavedFile.getAbsolutePath(), listener)
				: CocosProtocolController.downloadGameApkByPackageNameAndMode(mPackageName, mMode, mSavedPath, listener);
	}

    private String mPackageName;
    private int mMode;
    private String mSavedPath;

    /**
     * Leaves mUrl null so that run() takes the package path. mShowDlg stays false and setTimeout
     * is not called.
     */
    public Downloader(Context context, String packageName, int mode, String savedPath, IListener listener) {
        mContext = context;
        mPackageName = packageName;
        mMode = mode;
        mSavedPath = savedPath;
        mListener = listener;
    }

    private boolean downloadSuccess;
    @Override
    public void onSuspensionWindowShow() {

    }

    @Override
    public void onSuspensionWindowClose() {
        // Closing the window cancels only while no success has been reported; after success,
        // closing it does nothing.
        if(!downloadSuccess){
            cancel();
        }

    }
}
