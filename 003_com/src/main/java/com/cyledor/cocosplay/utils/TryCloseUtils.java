/*
 * Releases resources without making the caller handle exceptions. Each overload does nothing on
 * null, closes, disconnects or recycles its argument, and prints any exception instead of throwing
 * it. This lets callers such as Utils.getFileSize call it from a finally block without a nested
 * try.
 */
package com.cyledor.cocosplay.utils;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.zip.ZipFile;

/**
 * 不用再写Try Catch
 */
public final class TryCloseUtils {
    public static void tryClose(RandomAccessFile raf){
    	try {
            if(raf != null){
            	raf.close();
            	raf = null;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void tryClose(HttpURLConnection conn){
        try {
            if(conn != null){
            	// A connection has no close method, so it is released by disconnecting it instead.
            	conn.disconnect();
            	conn = null;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void tryClose(InputStream ins){
        try {
            if(ins != null){
            	ins.close();
            	ins = null;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    public static void tryClose(OutputStream ous){
        try {
            if(ous != null){
            	ous.close();
            	ous = null;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void tryClose(ZipFile zipFile){
    	try {
			if(zipFile != null){
				zipFile.close();
				zipFile = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void tryClose(Bitmap bitmap){
    	try {
			// A bitmap that is already recycled is skipped, so calling this twice on the same
			// bitmap does nothing the second time.
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
				bitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
