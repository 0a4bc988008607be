/*
 * Tracks one file download, reporting each stage (start, progress, success, failure, cancel,
 * retry) to the host through CocosPlayClientHostBridge intents and updating the loading window's
 * percentage and speed text. onDownloadStart sets up the loading window, and it must run before
 * onProgress and the success and failure paths, which use that window. The downloadFinished flag
 * is shared by the callbacks: once cancel, success or failure sets it, later progress, success and
 * failure calls return at once. A failure posts a delayed Handler message, either a size-error
 * retry after 2 seconds or an error dialog after 3 seconds. Closing the loading window removes
 * those messages and cancels a download that has not finished.
 */
package com.cyledor.cocosplay.protocol;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.cyledor.cocosplay.CocosConstants;
import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.CocosPlayClientHostBridge;
import com.cyledor.cocosplay.DownloadRequestHandle;
import com.cyledor.cocosplay.callback.OnDownloadCancelListener;
import com.cyledor.cocosplay.floatwindow.DialogView;
import com.cyledor.cocosplay.floatwindow.LoadingView;
import com.cyledor.cocosplay.floatwindow.OnSuspensionWindowShowOrCloseListener;
import com.cyledor.cocosplay.floatwindow.SuspensionWindow;
import com.cyledor.cocosplay.utils.CKLog;
import com.cyledor.cocosplay.utils.FileUtils;
import com.cyledor.cocosplay.utils.MemorySpaceUtils;
import com.cyledor.cocosplay.utils.Utils;

import java.io.File;
import java.text.DecimalFormat;

public class FileDownloadListener implements OnSuspensionWindowShowOrCloseListener, OnFileDownloadListener {
	private final String TAG = "FileDownloadListener";
	/** 下载文件数据错误 */
	public static final String ERROR_DOWNLOAD_SIZE = "file downloaded size error";
	/** 下载文件大小错误  */
	private static final int MSG_DOWNLOAD_SIZE_ERROR = 1;
	/** 显示网络错误对话框  */
	private static final int MSG_SHOW_NETWORK_ERROR_DIALOG = 2;

	private Context mContext;

	private DownloadRequestHandle mRequestHandle = null;
	private IListener mListener;
	/** 用于控制加载Dialog消失、显示 */
	private SuspensionWindow mLoadingWindow;
	/** 游戏加载界面 */
	private LoadingView mLoadingDialogView = null;

	/** 是否显示加载进度条 */
	private boolean mShowDlg = true;
	/** 是否显示加载进度百分比 */
	private boolean mShowProgress = true;
	/** 下载已结束 */
	private boolean downloadFinished;
	/**
	 * mOldTimeMillis and mLastRequestBytes mark the start of the current speed window, which
	 * restarts about once a second. mLastUpdateTime limits UI updates to one per 100 ms.
	 */
	private long mOldTimeMillis = 0;
	private long mLastUpdateTime = 0;
	private long mLastRequestBytes = 0;
	private TextView mTextPercent = null;
	/**
	 * Bytes per millisecond, which is close to KB per second. For example, 512000 bytes over 1000
	 * ms gives 512.0, shown as "512Kb/s".
	 */
	private float mDownloadSpeed = 0;

	/** default size used when the server gives none */
    private int mDefaultFileSize = -1;

    /**
     * Stays -1 until a positive total is reported. onDownloadSuccess compares it with the file
     * length only once a positive total has arrived.
     */
    private long mFileSizeFromServer = -1;

	/**
	 * Captured at construction and set to TYPE_MOBILE when the user accepts the mobile-network
	 * prompt, so later checks can skip the prompt.
	 */
	private int mCurrentNetworkType;

	public static String getCurrentResourceTag() {
		return sCurrentResourceTag;
	}

	public static void setCurrentResourceTag(String currentResourceTag) {
		sCurrentResourceTag = currentResourceTag;
	}

	/**
	 * Static, so every instance shares the same tag.
	 */
	private static String sCurrentResourceTag;



	private OnDownloadCancelListener mDownloadCancelListener;

	/**
	 * Private and only ever cleared, in checkNetWorkType. After that, a cancel no longer reaches
	 * mDownloadCancelListener.
	 */
	private boolean mToNotifyIfDownloadCanceled = true;

	public FileDownloadListener( Context context ){
		mContext = context;
		mCurrentNetworkType = Utils.getAPNType(context);
		mFileSizeFromServer = -1;
	}

	public void setShowLoadingViewEnabled( boolean enabled ){
		mShowDlg = enabled;
	}

	public void setRequestHandle( DownloadRequestHandle requestHandle ){
		mRequestHandle = requestHandle;
	}

	public void setIListener( IListener listener ){
		mListener = listener;
	}

	/**
	 * 获取加载对话框
	 */
	public SuspensionWindow getLoadingDlg(){
		// Fetched again from CocosPlay on every call and cached, so the field follows the current
		// shared window.
		mLoadingWindow = CocosPlay.getLoadingDlg();
		return mLoadingWindow;
	}

	private void prepareLoadingDlg() {
		mLoadingWindow = getLoadingDlg();
		// Assumes the root view is a LoadingView. Registering this object as the show/close
		// listener is what links closing the window to cancelling the download.
		mLoadingDialogView = (LoadingView) mLoadingWindow.getRootView();
		mTextPercent = mLoadingDialogView.getPercentText();
		mLoadingWindow.setShowOrCloseListener(this);
	}

	public void setLoadingProgressVisible( boolean visible ){
		mShowProgress = visible;
	}

	public void cancel(boolean toNotifyIfDownloadCanceled) {
		CKLog.d(TAG, "onCancel");
		// Set before anything else, so progress, success or failure callbacks that arrive late are
		// ignored.
		downloadFinished = true;
		if (mRequestHandle != null) {
			mRequestHandle.cancel(true);
		}
		if( toNotifyIfDownloadCanceled ){

			Utils.showToast(mContext, "加载游戏取消!");
		}
		// Always runs. Whether mDownloadCancelListener fires depends on
		// mToNotifyIfDownloadCanceled, not on this argument.
		onDownloadCancel();
	}

	@Override
	public void onSuspensionWindowShow() {
	}

	@Override
	public void onSuspensionWindowClose() {
		// Drops pending retry and error-dialog messages, so a closed window does not later trigger
		// a retry or a dialog.
		handler.removeMessages(MSG_DOWNLOAD_SIZE_ERROR);
		handler.removeMessages(MSG_SHOW_NETWORK_ERROR_DIALOG);
		// Closing the window after success or failure does not report a cancel.
		if( !downloadFinished ){
			cancel(true);
		}
	}

	@Override
	public void onDownloadStart(String packageName) {
		Intent intent = new Intent();
		intent.putExtra("extra.package", packageName);
		CocosPlayClientHostBridge.notifyOnFileDownload(mContext, intent, CocosPlayClientHostBridge.MESSAGE_DOWNLOAD_START);
		prepareLoadingDlg();
		mOldTimeMillis = System.currentTimeMillis();
		// Reset so the first speed sample counts from zero bytes.
		mLastRequestBytes = 0;
		if( mShowDlg && !mLoadingWindow.isVisible() ) {
			mLoadingWindow.show();
		}
	}

	@Override
	public void onProgress(long downloadedSize, long totalSize) {
		if( downloadFinished ){
			return;
		}

		// Notified on every call, before the 100 ms throttle.
		if (mListener != null) {
			mListener.onProgress();
		}

		long updateTime = System.currentTimeMillis();
        //直接取默认值的处理
		if( totalSize < 0 ){
            totalSize = mDefaultFileSize;
            mFileSizeFromServer = mDefaultFileSize;
        }
		// mLastUpdateTime starts at 0, so the first call always updates. After that, calls at 50
		// ms and 120 ms after an update give only one further update, the one at 120 ms.
		if (updateTime - mLastUpdateTime > 100) {
			int percentage = -1;
			mLastUpdateTime = updateTime;
			if (totalSize > 0) {
				mFileSizeFromServer = totalSize;
				// For example, 3,000,000 of 4,000,000 bytes gives 75. A downloaded size larger
				// than the total is clamped to 100.
				percentage = (int) ((1.0f * downloadedSize / totalSize) * 100);
				if (percentage > 100) {
					percentage = 100;
				}
				if( mTextPercent != null ){
					if( mShowProgress ){
						mLoadingDialogView.showLoadingContent();
						mTextPercent.setVisibility(View.VISIBLE);
						// Debug mode also shows the total in MB to two decimals, so 5,242,880
						// bytes shows as "5.00MB".
						if(CocosConstants.getDebugMode()){
							mTextPercent.setText("" + percentage + "%" +" "+
									(int)mDownloadSpeed + "Kb/s" +" "+
									new DecimalFormat("0.00").format((double)totalSize/(1024*1024)) +"MB");
						}else{

							mTextPercent.setText("" + percentage + "%" +" "+
									(int)mDownloadSpeed + "Kb/s");
						}
						mLoadingDialogView.getProgressBar().setProgress(percentage);
					}
				}
			} else {
				// Without a positive total no percentage can be computed, so the text is hidden.
				mTextPercent.setVisibility(View.INVISIBLE);
			}
			// The network check runs at the same 100 ms rate as the UI.
			checkNetWorkType();
		}

		if (updateTime - mOldTimeMillis > 1000) {
			// Bytes since the last sample divided by the elapsed milliseconds. For example,
			// (900,000 − 400,000) / 1250 ms = 400.
			mDownloadSpeed = ((1.0f * (downloadedSize - mLastRequestBytes)) / (updateTime - mOldTimeMillis));
			CKLog.d( 
					"FileDownloadListener",
					"speed: " + mDownloadSpeed + " totalsize: " + totalSize);
			mOldTimeMillis = updateTime;
			mLastRequestBytes = downloadedSize;
			Intent intent = new Intent();
			intent.putExtra("extra.downloadsize", downloadedSize);
			intent.putExtra("extra.totalsize", totalSize);
			// Progress goes to the host at most about once per second.
			CocosPlayClientHostBridge.notifyOnFileDownload(mContext, intent, CocosPlayClientHostBridge.MESSAGE_PROGRESS);
		}

		// Runs on every call. cancel(false) avoids a second toast after the space warning. The
		// process is killed only when the window was visible and the context is the game activity.
		if (!MemorySpaceUtils.hasEnoughSDAvailableSize(totalSize)) {
			Utils.showToast(mContext, "空间不足，请清理空间后再重试");
			cancel(false);
            if( mLoadingWindow.isVisible() ) {
                mLoadingWindow.hide();
				if( Utils.isGameActivity( mContext ) ){
					Utils.killMyProcess();
				}
            }
			return;
		}
	}

	@Override
	public void onDownloadSuccess(String filePath) {
		if( downloadFinished ){
			return;
		}

		File file = new File(filePath);
		CKLog.e( TAG, "data len: " + file.length() );
		// A length mismatch with a known total deletes the file and goes through the failure path
		// as ERROR_DOWNLOAD_SIZE.
		if( mFileSizeFromServer > 0 && mFileSizeFromServer != file.length()){
			FileUtils.removeFile( file.getAbsolutePath() );
			onDownloadFailed(ERROR_DOWNLOAD_SIZE);
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("extra.fullpath", filePath);
		CocosPlayClientHostBridge.notifyOnFileDownload(mContext, intent, CocosPlayClientHostBridge.MESSAGE_DOWNLOAD_SUCCESS);

		// Set after the host has been notified but before the listener runs.
		downloadFinished = true;


		if( mListener != null ){
			mListener.onSuccess( file );
		}

		// When the dialog is disabled the window was never shown, so there is nothing to hide.
		if( !mShowDlg ){
			return;
		}

		mLoadingWindow.hide();
	}

	@Override
	public void onDownloadFailed(String failMsg) {
		if( downloadFinished ){
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("extra.failmsg", failMsg);
		CocosPlayClientHostBridge.notifyOnFileDownload(mContext, intent, CocosPlayClientHostBridge.MESSAGE_DOWNLOAD_FAILED);
		// The size-error retry happens only when a listener is set. Without one, a size error
		// takes the error-dialog path.
		if (mListener != null) {

			if( failMsg.equals(ERROR_DOWNLOAD_SIZE)){
				if( mLoadingWindow.isVisible() ) {
					Utils.showToast(mContext, "加载数据出错,正在重试...");
				}
				// downloadFinished stays false so the delayed message can act. A cancel within
				// those 2 seconds suppresses it.
				handler.sendEmptyMessageDelayed(MSG_DOWNLOAD_SIZE_ERROR, 2000);
				return;
			}
			else{
				downloadFinished = true;
				mListener.onFailed();
			}
		}
		downloadFinished = true;

		if( !mShowDlg ){
			return;
		}

		// Delayed 3 seconds. Closing the window in the meantime removes this message.
		handler.sendEmptyMessageDelayed(MSG_SHOW_NETWORK_ERROR_DIALOG, 3 * 1000);
	}


	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that builds this
	 * object.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_SIZE_ERROR:
				if( downloadFinished ) {
					return;
				}
				// mListener is not null here, because this message is only posted when a listener
				// exists.
				mListener.onDownloadedSizeError();
				downloadFinished = true;
				break;
			case MSG_SHOW_NETWORK_ERROR_DIALOG:
				// In the game activity with the loading window still shown, the in-game
				// download-failed dialog is used. Otherwise the network-error dialog is shown.
				if( Utils.isGameActivity( mContext ) ){
					if( getLoadingDlg().isVisible() ){
						CocosPlay.showCommonDlg( DialogView.TYPE_DOWNLOAD_FAILED_IN_GAME, mOnButtonClickListener);
					}
					else {
						CocosPlay.showCommonDlg( DialogView.TYPE_NETWORK_ERROR, mOnButtonClickListener);
					}
				}
				else {
					CocosPlay.showCommonDlg( DialogView.TYPE_NETWORK_ERROR, mOnButtonClickListener);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The left button retries through IListener. The right button does nothing.
	 */
	private DialogView.OnButtonClickListener mOnButtonClickListener = new DialogView.OnButtonClickListener(){

		@Override
		public void onBtnRightClick(View view) {
		}

		@Override
		public void onBtnLeftClick(View view) {
			if( mListener != null ){
				mListener.onRetry();
			}
		}

	};

	public interface IListener {
		public void onSuccess( File file );
		public void onPlayGameInMobileNetwork();
		public void onFailed();
		public void onDownloadedSizeError();
		public void onProgress();
		void onRetry();

	}

	@Override
	public void onDownloadCancel() {
		Intent intent = new Intent();
		// Tells the host whether the game should be told about the cancel.
		intent.putExtra("extra.game.to.notify.if.download.canceled", mToNotifyIfDownloadCanceled);
		CocosPlayClientHostBridge.notifyOnFileDownload(mContext, intent, CocosPlayClientHostBridge.MESSAGE_DOWNLOAD_CANCEL);
		if( mToNotifyIfDownloadCanceled && mDownloadCancelListener != null ){
			mDownloadCancelListener.onCancel();
		}
	}

	@Override
	public void onRetry() {
		Intent intent = new Intent();
		CocosPlayClientHostBridge.notifyOnFileDownload(mContext, intent, CocosPlayClientHostBridge.MESSAGE_RETRY);
		// May show the mobile-network prompt and cancel again.
		checkNetWorkType();
	}

	private void checkNetWorkType() {
		// Skipped once the user has accepted mobile data and CocosPlay reports that downloading on
		// mobile is allowed.
		if( mCurrentNetworkType == Utils.TYPE_MOBILE && CocosPlay.isDownloadingInMobileNetwork() ){
			return;
		}
		if( Utils.getAPNType(mContext) == Utils.TYPE_MOBILE && CocosPlay.getNetworkStatusPromptEnabled() ){
			CocosPlay.showCommonDlg( DialogView.TYPE_MOBILE_NETWORK, new DialogView.OnButtonClickListener(){

				@Override
				public void onBtnRightClick(View view) {
					// Recording the acceptance stops later checks from prompting again.
					mCurrentNetworkType = Utils.TYPE_MOBILE;
					if( mListener != null ){
						mListener.onPlayGameInMobileNetwork();
					}
				}

				@Override
				public void onBtnLeftClick(View view) {
					if( Utils.isGameActivity( mContext ) ){
						Utils.killMyProcess();
					}
				}

			});
			// Cleared before cancelling, so the host receives false and mDownloadCancelListener is
			// not called for this cancel.
			mToNotifyIfDownloadCanceled = false;
			cancel(true);
		}
	}

	public void setDownloadCancelListener( OnDownloadCancelListener listener ){
		mDownloadCancelListener = listener;
	}

}
