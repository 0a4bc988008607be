/*
 * One callback with no arguments; it receives no details of the dialog or the game.
 */
package com.cyledor.cocosplay.callback;

/**
 * Told just before the back dialog of a game is shown.
 */
public interface OnPreGameBackListener {
	void onPreGameBack();
}
