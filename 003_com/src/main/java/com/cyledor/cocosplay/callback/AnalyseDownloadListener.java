package com.cyledor.cocosplay.callback;

import com.cyledor.cocosplay.protocol.OnFileDownloadListener;

/**
 * Told of each step of a game download (start, progress, success, failure, cancel, retry).
 */
public interface AnalyseDownloadListener extends OnFileDownloadListener {
}
