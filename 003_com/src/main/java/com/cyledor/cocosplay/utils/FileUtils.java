/*
 * Static file helpers that read whole files as UTF-8 text or JSON, write strings, create, test,
 * copy, rename and delete files and directory trees, look up the app data directory, and save a
 * game's loading image. Most methods catch IO and JSON errors, print the stack trace, and report
 * failure only by returning null or false, or by doing nothing, so callers must check results. The
 * .nomedia and image paths come from FileConstants, and the log lines go through CKLog.
 */
package com.cyledor.cocosplay.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

	public final static String TAG = "CocosPlay.FileUtils";

	public static String readFile(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			// Sizes the buffer from available() and fills it with a single read, so the whole file
			// is read in one step.
			int len = in.available();
			byte[] b = new byte[len];
			in.read(b);
			in.close();
			// Bytes are decoded as UTF-8. Any IO error falls through to the null return.
			return new String(b, "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONObject readJsonFile(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			// A missing file returns null before reading. Malformed JSON is caught and also yields
			// null.
			return new JSONObject(readFile(file));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONArray readJsonArrayFile(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			return new JSONArray(readFile(file));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void writeStringToFile(String filePath, String content) {
		try {
			// FileWriter replaces any existing content and encodes with the platform default
			// charset. The inner finally closes the writer even when write throws.
			FileWriter fw = new FileWriter(filePath);
			try {
				fw.write(content);
				fw.flush();
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除路径为path的目录
	 */
	public static void removeDir(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			// Relies on File.delete, which removes a directory only when it is empty, and discards
			// the result; deleteFile removes a whole tree.
			file.delete();
		}
	}

	/**
	 * 删除路径为path的文件
	 */
	public static void removeFile(String path) {
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	/**
	 * Returns true when the path is already a directory or mkdirs creates it along with any
	 * missing parents. Returns false when a plain file occupies the path or creation fails.
	 */
	public static boolean createDirectories(String path) {
		boolean flag = false;
		File dir = new File(path);
		if (dir.exists()) {
			if (dir.isDirectory()) {
				CKLog.d(TAG, "Directory ( " + path + ") already exist!");
				flag = true;
			} else {
				CKLog.e(TAG, "(" + path + ") exists, but it isn't a directory!");
			}
		} else {
			// create the directory and its parents
			flag = dir.mkdirs();
		}
		return flag;
	}

	/**
	 * Same contract as createDirectories, but mkdir creates only the last path element, so it
	 * fails when the parent is missing.
	 */
	public static boolean createDirectory(String path) {
		boolean flag = false;
		File dir = new File(path);
		if (dir.exists()) {
			if (dir.isDirectory()) {
				CKLog.d(TAG, "Directory ( " + path + ") already exist!");
				flag = true;
			} else {
				CKLog.e(TAG, "(" + path + ") exists, but it isn't a directory!");
			}
		} else {
			// create one directory
			flag = dir.mkdir();
		}
		return flag;
	}

	public static boolean isExist(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			return true;
		}
		return false;
	}

	public static boolean isDirectory(String path) {
		File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * 删除整个路径为path的目录
	 */
	public static boolean deleteFile(String path) {
		boolean flag = false;
		File dir = new File(path);
		try {
			// The File overload throws when a subdirectory cannot be removed. That is caught here
			// as false, and whatever was already deleted stays deleted.
			flag = deleteFile(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		dir = null;
		return flag;
	}

	/**
	 * Deletes depth-first: each subdirectory recursively, then plain files with unchecked results,
	 * then the directory itself, whose delete result is returned. A path that does not exist is
	 * logged and gives false.
	 */
	public static boolean deleteFile(File dir) throws IOException {
		if (dir.exists()) {
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						if (!deleteFile(files[i])) {
							throw new IOException("Delete (" + files[i].getPath() + ") failed!");
						}
					} else {
						files[i].delete();
					}
				}
				return dir.delete();
			} else {
				return dir.delete();
			}
		} else {
			CKLog.d(TAG, "File (" + dir.getPath() + ") doesn't exist!");
		}
		return false;
	}

	public static void ensureDirExists(String dirPath) {
		File file = new File(dirPath);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				CKLog.e(TAG, "Create (" + dirPath + ") failed!");
			}
		}
	}

	public static void createNoMediaFile() {
		try {
			// createNewFile leaves an existing file untouched. The data directory must already
			// exist, or the IOException is only printed.
			new File(FileConstants.getNoMediaFilePath()).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	public static boolean renameFile(String fileName,String newfileName){
		return new File(fileName).renameTo(new File(newfileName));
	}
	
	public static void copyFile(String fileFrom,String fileTo){
		InputStream in =null;
		FileOutputStream out = null;
		try {
			// When the source is missing, nothing is opened and no target file is created.
			if(new File(fileFrom).exists()){
				in = new FileInputStream(fileFrom);
				out = new FileOutputStream(fileTo);
				// Copies in 1 KB chunks. Each write uses only the readByte bytes actually read, so
				// a final partial chunk of, say, 300 bytes writes 300 bytes.
				byte[] buffer = new byte[1024];
				int readByte = 0;
				while((readByte = in.read(buffer)) != -1){
					out.write(buffer, 0, readByte);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after success or any exception. A stream can still be null here when the source
			// was missing.
			TryCloseUtils.tryClose(in);
			TryCloseUtils.tryClose(out);
		}
	}
	
	public static String getDataDir(Context context) {
		String dataDir = null;
		PackageManager pm = context.getPackageManager();
		
		try{
			// Appends "/" to the package's data directory. A NameNotFoundException leaves the
			// result null.
			dataDir = pm.getApplicationInfo(context.getPackageName(), 0).dataDir+"/";
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return dataDir;
	}
	
	public static void saveBitmap(String gameId, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		// Writes JPEG data at quality 90 to the path FileConstants names for the game's default
		// loading image. Any existing file is deleted first, and write errors are silently
		// dropped.
		File file = new File(FileConstants.getGameDefaultBgPath(gameId));
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	
	public static String getFileName(String filePath) {
			// "/a/b/c.zip" gives "c.zip", a path with no slash is returned unchanged, and a
			// trailing slash gives "".
			int index = filePath.lastIndexOf("/");
			if (index < 0) {
				return filePath;
			}
			return filePath.substring(index + 1);
		}
}
