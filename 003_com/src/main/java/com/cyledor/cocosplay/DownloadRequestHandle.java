/*
 * Wraps android-async-http's RequestHandle so callers cancel through an SDK type. The constructor
 * is package-private, and cancel returns the library's result unchanged.
 */
package com.cyledor.cocosplay;

import com.loopj.android.http.RequestHandle;

/**
 * Handle of a running request, used to cancel it.
 */
public class DownloadRequestHandle {

    private final RequestHandle mHandle;

    DownloadRequestHandle(RequestHandle handle) {
        mHandle = handle;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return mHandle.cancel(mayInterruptIfRunning);
    }
}
