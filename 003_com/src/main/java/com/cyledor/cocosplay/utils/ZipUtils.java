/*
 * Extracts files from zip archives on disk in two ways: unZipLibrary copies only entries that look
 * like native libraries or patches into one flat directory, while unpackZip recreates every entry
 * under a destination path and rejects entries that resolve outside it. Both return false after
 * printing the stack trace instead of throwing. Both close their streams through TryCloseUtils in
 * a finally block.
 */
package com.cyledor.cocosplay.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtils {
	/**
	 * Returns true only after all matching entries are copied, but a false result can leave
	 * earlier entries already written. unZipTarPath is joined to the name by plain concatenation,
	 * so it needs a trailing separator.
	 */
	public static boolean unZipLibrary(String zipFilePath, String unZipTarPath) {
		boolean success = false;
		ZipFile zipFile = null;

		InputStream is = null;
		OutputStream os = null;
		try {
			zipFile = new ZipFile(zipFilePath);
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile
					.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();
				// This is a substring match anywhere in the path, so both lib/armeabi/libgame.so
				// and assets/library.patch.txt qualify.
				if (entryName.contains("lib")
						&& (entryName.contains(".patch") || entryName
								.contains(".so"))) {
					String libName = FileUtils.getFileName(entryName);
					// Entries for which FileUtils.getFileName yields the same name overwrite one
					// another.
					os = new BufferedOutputStream(new FileOutputStream(
							unZipTarPath + libName));
					is = zipFile.getInputStream(entry);
					byte[] buf = new byte[1024];
					int length = -1;
					while ((length = is.read(buf)) != -1) {
						os.write(buf, 0, length);
					}
					os.flush();
					TryCloseUtils.tryClose(is);
					TryCloseUtils.tryClose(os);
				}
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			TryCloseUtils.tryClose(is);
			TryCloseUtils.tryClose(os);
			TryCloseUtils.tryClose(zipFile);
		}
		return success;
	}
	
	public static boolean unpackZip(String destPath, String zipFilePath) {  
	    InputStream is = null;  
	    ZipInputStream zis = null;  
	    FileOutputStream fos = null;
	    try {  
	        String filename;  
	        is = new FileInputStream(zipFilePath);  
	        zis = new ZipInputStream(new BufferedInputStream(is));  
	        ZipEntry entry = null;  
	        byte[] buffer = new byte[1024]; 
	        // The canonical base is computed once and reused by isInside for every entry.
	        String basePath = new File(destPath).getCanonicalPath();
	        while ((entry = zis.getNextEntry()) != null) {  
	            filename = entry.getName();  
	            // destPath is also joined by concatenation, so it needs a trailing separator.
	            filename = destPath + filename;  
	            File file = new File(filename);  
	            // An escaping entry aborts the whole extraction and makes the method return false,
	            // while files written before it stay on disk.
	            if (!isInside(basePath, file)) {
	                throw new IOException("Zip entry outside of target directory: " + entry.getName());
	            }
	            if (entry.isDirectory()) {  
	                file.mkdirs();  
	            } else {  
	                file.getParentFile().mkdirs();
	                fos = new FileOutputStream(filename);  
	                int count = -1;  
	                while ((count = zis.read(buffer)) != -1) {  
	                    fos.write(buffer, 0, count);  
	                }  
	                TryCloseUtils.tryClose(fos);
	                zis.closeEntry();  
	            }  
	  
	        }  
	        return true;  
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    } finally {  
	    	TryCloseUtils.tryClose(fos);
	    	TryCloseUtils.tryClose(zis);
	    	TryCloseUtils.tryClose(is);
	    }  
	    return false;  
	}

	private static boolean isInside(String basePath, File file) throws IOException {
		String filePath = file.getCanonicalPath();
		// The separator suffix keeps a sibling directory from matching. For example, with base
		// /data/out the prefix is /data/out/, so /data/out/a/b passes, /data/outside/x fails, and
		// ../x canonicalizes outside and fails.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
}
