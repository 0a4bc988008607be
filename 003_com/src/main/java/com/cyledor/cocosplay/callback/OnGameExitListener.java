/*
 * One callback with no arguments; the cause of the exit is not passed.
 */
package com.cyledor.cocosplay.callback;

/**
 * Told when a game ends or is left with the back key.
 */
public interface OnGameExitListener {
	void onGameExit();
}
