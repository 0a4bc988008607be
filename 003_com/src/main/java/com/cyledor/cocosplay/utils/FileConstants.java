/*
 * Builds every file-system path the program uses from two roots: the app's private data directory,
 * set by init, and an external-storage root that setRootPath can replace. The getters stack on
 * each other: getDataDir adds the app ID to the root, and each per-game getter adds a folder name
 * and a fixed file name to getGamesDir or getDownloadDir. init must run before anything reads
 * APP_DATA_DIR or LIBS_PATH, or those paths begin with "null". Directory getters end in "/" so
 * callers can append file names directly.
 */
package com.cyledor.cocosplay.utils;

import android.content.Context;
import android.os.Environment;

import com.cyledor.cocosplay.CocosPlay;

import java.io.File;

public class FileConstants {
	
	public static String APP_DATA_DIR;
	public static String LIBS_PATH; 
	/**
	 * Read once when the class loads; setRootPath replaces it, and every getter built on
	 * getDataDir follows the new value.
	 */
	private static String PATH_ROOT = Environment.getExternalStorageDirectory()+"/cocosplay/";
	
	
	public static void init(Context context) {
		// FileUtils.getDataDir already ends in "/", so the strings built from APP_DATA_DIR contain
		// "//" before "cocosplay". It returns null when the package lookup fails, and the paths
		// then start with "null".
		APP_DATA_DIR = FileUtils.getDataDir(context);

		File file = new File(APP_DATA_DIR + "/cocosplay" + "/libs");
		if (!file.exists()) {
			// mkdirs also creates the intermediate "cocosplay" directory. Its result is not
			// checked, so LIBS_PATH is set whether or not creation succeeded.
			file.mkdirs();
		}
		LIBS_PATH = file.getAbsolutePath();
	}
	
	public static String getDebugFile() {
		return Environment.getExternalStorageDirectory()+"/cocosplay_debug";
	}
	
	public static void setRootPath(String rootPath) {
		PATH_ROOT = rootPath;
		// Normalizes to a trailing slash, so "/sdcard/x" and "/sdcard/x/" both store "/sdcard/x/".
		// A null rootPath throws at endsWith after PATH_ROOT is already set to null.
		if (!rootPath.endsWith("/")) {
			PATH_ROOT += "/";
		}
	}
	
	public static String getRootPath() {
		return PATH_ROOT;
	}
	
	public static String getSystemDataPath() {
		return APP_DATA_DIR + "/cocosplay" + "/";
	}
	
	public static String getLibsDir() {
		return FileConstants.LIBS_PATH + "/";
	}
	
	public static String getPatchLibFile() {
		return getLibsDir() + "libbspatch.so";
	}
	
	public static String getGameLibsPath(String gameId) {
		// On Android File.separator is "/", so gameId "g1" gives APP_DATA_DIR +
		// "/cocosplay/g1/lib/".
		return APP_DATA_DIR + "/cocosplay" + "/" +gameId+ File.separator +"lib" + File.separator;
	}
	
	public static String getGameDexPath() {
		return APP_DATA_DIR + "/cocosplay" + "/dex/";
	}
	
	public static String getDataDir() {
		// Evaluated on every call, so it picks up the current root and app ID rather than values
		// cached at startup.
		return PATH_ROOT + CocosPlay.getCAppID() + "/";
	}
	
	public static String getNoMediaFilePath() {
		return getDataDir() + ".nomedia";
	}
	
	public static String getCrashFilesDir() {
		return getDataDir() + "log/";
	}
	
	public static String getDownloadDir() {
		return getDataDir() + "download/";
	}
	
	public static String getGamesDir() {
		return getDataDir() + "games/";
	}
	
	public static String getGameRootPath(String folderName) {
		return getGamesDir() + folderName + "/";
	}
	
	public static String getGameAssetsPath(String folderName) {
		return getGamesDir() + folderName + "/assets/";
	}
	
	public static String getGameDownloadPath(String foldername) {
		return getDownloadDir() + foldername + "/";
	}
	
	public static String getSceneManifest(String foldername) {
		return getGameDownloadPath(foldername) + "SceneManifest.xml";
	}
	
	public static String getSceneCpk(String foldername, String filename) {
		return getGameDownloadPath(foldername) + filename;
	}
	
	public static String getPluginApkPath(String folderName) {
		// The APK is named after its folder: folder "abc" gives <games>/abc/abc.apk.
		return getGameRootPath(folderName) + folderName + ".apk";
	}
	
	public static String getPluginApkTempPath(String folderName) {
		// The ".temp" suffix goes after ".apk", giving <games>/abc/abc.apk.temp.
		return getPluginApkPath(folderName) + ".temp";
	}
	
	public static String getGameIconPath(String folderName) {
		return getGameRootPath(folderName) + "icon.png";
	}
	
	public static String getGameVersionFile(String folderName) {
		return getGameRootPath(folderName) + "game_version.json";
	}
	
	public static String getGameDefaultBgPath(String folderName){
		return getGameRootPath(folderName) + "loading.png";
	}

	public static String getGameBgPath(String folderName) {
		return getGameRootPath(folderName) + "background.jpg";
	}

	public static String getGameBgMusicPath(String folderName) {
		return getGameRootPath(folderName) + "music.mp3";
	}
	
}
