package com.cyledor.cocosplay.callback;

/**
 * Listener for a game that failed to load.
 */
public interface OnLoadingGameFailedListener {
}
