/*
 * An abstract base: subclasses implement the callbacks, while the library writes the response body
 * into the given file.
 */
package com.cyledor.cocosplay;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

/**
 * Handler of a download that writes the answer into a file.
 */
public abstract class FileResponseHandler extends FileAsyncHttpResponseHandler {

    public FileResponseHandler(File file) {
        super(file);
    }
}
