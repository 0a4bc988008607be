/*
 * One callback with no arguments; it carries no reason for the cancel.
 */
package com.cyledor.cocosplay.callback;

/**
 * Told when the user cancels loading a game.
 */
public interface OnDownloadCancelListener {
	void onCancel();
}
