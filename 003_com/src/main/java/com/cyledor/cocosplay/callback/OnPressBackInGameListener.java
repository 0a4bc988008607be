/*
 * One callback with no arguments; the key event itself is not passed on.
 */
package com.cyledor.cocosplay.callback;

/**
 * Told when the back key is pressed in a game that leaves the back handling to the host.
 */
public interface OnPressBackInGameListener {
	void onPressBack();
}
