/*
 * Callbacks for a file download: start, progress, success, failure, cancel and retry.
 */
package com.cyledor.cocosplay.protocol;

public interface OnFileDownloadListener {
	void onDownloadStart(String packageName);

	void onProgress(long downloadedSize, long totalSize);

	void onDownloadSuccess(String filePath);

	void onDownloadFailed(String failMsg);

	void onDownloadCancel();

	void onRetry();
}
