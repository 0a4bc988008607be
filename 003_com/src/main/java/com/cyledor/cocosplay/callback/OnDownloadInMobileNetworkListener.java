/*
 * Two callbacks, one for each possible answer; neither carries any data.
 */
package com.cyledor.cocosplay.callback;

/**
 * Told how the user answered the prompt about downloading over mobile data.
 */
public interface OnDownloadInMobileNetworkListener {
	void onAccept();

	void onReject();
}
