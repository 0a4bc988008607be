/*
 * Shared keys and values for the plugin host. These are intent extra names that carry plugin
 * paths, class names and mode flags between host activities and services, plus a close-app
 * broadcast action, app/plugin type codes, and native-library ABI directory names with the
 * matching ABI identifiers.
 */
package com.cyledor.cocosplay.host;

public final class CocosPlayHostConstants {

  public static final String TAG                   = "cocosplay";
  /**
   * Compile-time constant; code guarded by it is always compiled in.
   */
  public static final boolean DEBUG                 = true;

  public static final String EXTRA_GAME_NAME = "extra.game.name";
  public static final String EXTRA_DEX_PATH = "extra.dex.path";
  public static final String EXTRA_DEX_OPTPATH = "extra.dex.optpath";
  public static final String EXTRA_LIB_PATH = "extra.lib.path";
  public static final String EXTRA_CLASS = "extra.class";

  public static final String EXTRA_PACKAGE           = "extra.package";
  public static final String EXTRA_STOP_SERVICE       = "extra.stopservice";
  public static final String EXTRA_PACKAGEINFO       = "extra.packageinfo";
  /**
   * True sends an intent into the host's plugin start/stop routines; those routines put it back to
   * false before dispatching.
   */
  public static final String EXTRA_PLUGIN_MODE       = "extra.is.plugin.mode";
  public static final String EXTRA_MAINCLASSNAME       = "extra.mainclassname";
  public static final String EXTRA_ACTION            = "extra.intent.action";
  public static final String EXTRA_PLUGIN_INTENT     = "extra.plugin.intent";
  public static final String EXTRA_KILL_MY_PROCESS   = "extra.kill.my.process";

  /**
   * Type codes kept as distinct ints.
   */
  public static final int TYPE_APP           = 0;
  public static final int TYPE_PLUGIN        = 1;

  /**broadcast action close Plugin App*/
  public static final String INTENT_CLOSE_APP = "com.cyledor.cocosplay_CLOSEAPP";

  /**
   * The *_PATH values are archive directory prefixes ending in a slash; ARMEABI, ARMEABI_V7A_ and
   * X86 are the bare ABI names for the same three directories.
   */
  public static final String ARMEABI_PATH = "lib/armeabi/";

  public static final String ARMEABI_V7A_PATH_ = "lib/armeabi-v7a/";

  public static final String X86_PATH = "lib/x86/";

  public static final String ARMEABI = "armeabi";

  public static final String ARMEABI_V7A_ = "armeabi-v7a";

  public static final String X86 = "x86";
}
