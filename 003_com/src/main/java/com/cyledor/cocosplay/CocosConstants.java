/*
 * Holds the shared constants: intent extra keys, action prefixes, config URLs, file suffixes,
 * relative paths and library names, plus a debug switch. The two config URLs are built by
 * appending to the player base URL when the class loads. That base comes from a system property,
 * so the property has to be set before this class is first touched. The debug flag starts false
 * and is switched on by getDebugMode as soon as a debug marker file exists on disk.
 */
package com.cyledor.cocosplay;

import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.FileUtils;

public final class CocosConstants {

	/**
	 * Private and mutable. Only getDebugMode ever sets it, and it only sets it to true, so once on
	 * it stays on for the life of the process.
	 */
	private static boolean DEBUG = false;

	public static final int TYPE_APP = 0;
	public static final int TYPE_PLUGIN = 1;

	public static final String FROM = "extra.from";

	/**
	 * Keys for values carried in Intent extras. All extras of an intent share one bundle, so each
	 * key must stay distinct.
	 */
	public static final String EXTRA_CAPPID = "extra.cappid";
	public static final String EXTRA_GAME_VERSION_CODE = "extra.game.version.code";
	public static final String EXTRA_GAME_MODE = "extra.game.mode";
	public static final String EXTRA_GAME_NAME = "extra.game.name";
	public static final String EXTRA_DEX_PATH = "extra.dex.path";
	public static final String EXTRA_DEX_OPTPATH = "extra.dex.optpath";
	public static final String EXTRA_LIB_PATH = "extra.lib.path";
	public static final String EXTRA_CLASS = "extra.class";
	public static final String EXTRA_PACKAGE = "extra.package";
	public static final String EXTRA_ICON_LINK = "extra.icon.link";
	public static final String EXTRA_PACKAGEINFO = "extra.packageinfo";
	public static final String EXTRA_ORIENTATION = "extra.orientation";
	public static final String EXTRA_ANALYSE = "extra.analyse";
	public static final String EXTRA_DOWNLOAD_SIZE = "extra.downloadsize";
	public static final String EXTRA_TOTAL_SIZE = "extra.totalsize";
	public static final String EXTRA_FULL_PATH = "extra.fullpath";
	public static final String EXTRA_FAIL_MSG = "extra.failmsg";
	public static final String EXTRA_DEMO_ENDED_DIALOG_CONTENT = "extra.demo.ended.dialog.content";
	public static final String EXTRA_DEMO_ENDED_DIALOG_BTN_TEXT = "extra.demo.ended.dialog.btn.text";

	public static final String EXTRA_HANDLE_GAME_EXIT = "extra.handle.game.exit";
	public static final String EXTRA_START_FORM_COCOSPLAY = "extra.start.form.cocosplay";
	public static final String EXTRA_DOWNLOAD_IN_MOBILE_NETWORK = "extra.download.in.mobilenetwork";
	public static final String EXTRA_GENERATE_SHORTCUT = "extra.generate.shortcut";
	public static final String EXTRA_GAME_ROOT_PATH = "extra.game.rootpath";
	public static final String EXTRA_TO_NOTIFY_IF_DOWNLOAD_CANCELED = "extra.game.to.notify.if.download.canceled";

	public static boolean DEBUG_BY_LOCAL_VM = false;
	
	public static final String ACTION_PAUSE = "Pause_";
	public static final String ACTION_DOWNLOAD = "Download_";
	public static final String ACTION_INSTALL = "Install_";
	public static final String ACTION_START_APP = "Open_";

	/**
	 * CocosPlayer & Gamehall res
	 */
	public static final String COCOS_PLAYER_URL = System.getProperty("cocosplay.player.url", "https://203.0.113.1:9000/download/cocosplayer-test/test05");
	/**
	 * Both URLs are fixed when the class initialises. With base B this one is B +
	 * "/player-config.json". Changing the system property afterwards has no effect on either.
	 */
	public static final String COCOS_PLAYER_CONFIG_URL = COCOS_PLAYER_URL + "/player-config.json";
	public static final String COCOS_GAME_HALL_CONFIG_URL = COCOS_PLAYER_URL + "/gamehall-config.json";

	public static final String GAME_HALL_PREFIX = "game-hall";
	public static final String CPK_FILE_SUFFIX = ".cpk";
	public static final String TEMP_SUFFIX = ".temp";
	public static final String ZIP_SUFFIX = ".zip";
	public static final String PATCH_SUFFIX = ".patch";
	public static final String LIB_SUFFIX = ".so";

	/**
	 * These paths are relative, for example "game-hall/CocosPlayGameHall.apk". Callers must prefix
	 * them with a root directory.
	 */
	public static final String GAME_HALL_VERSION_FILE_PATH = GAME_HALL_PREFIX + "/current_gamehall_version.json";
	public static final String GAME_HALL_APK_PATH = GAME_HALL_PREFIX + "/CocosPlayGameHall.apk";

	public static final String PROJECT_MANIFEST = "project.manifest";
	public static final String VERSION_MANIFEST = "version.manifest";
	public static final String GAME_VERSION_FILE_NAME = "game_version.json";

	public static final String LIB_BSPATCH = "libbspatch.so";
	/**
	 * Unlike LIB_BSPATCH, this is only a prefix ending in an underscore, not a complete file name.
	 */
	public static final String LIB_ENGINE = "libcocos2dlua_";

	/**
	 * The trailing slash lets a file name be appended directly.
	 */
	public static final String LIB_DIR_NAME = "libs/";

	public static final String GAME_MUSIC = "music.mp3";
	public static final String GAME_BACKGROUND = "background.jpg";

	public static final int ACCEPT = 0;
	public static final int REJECT = 1;

	/**
	 * The file check runs only while DEBUG is still false. After the first hit, later calls skip
	 * the disk access. Deleting the file afterwards does not turn debug back off, because nothing
	 * resets the flag.
	 */
	public static boolean getDebugMode() {
		if (!DEBUG && FileUtils.isExist(FileConstants.getDebugFile())) {
			DEBUG = true;
		}
		return DEBUG;
	}

}
