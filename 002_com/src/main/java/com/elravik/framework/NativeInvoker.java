/*
 * Relays plugin callback results and a few framework queries from Java to native code, choosing
 * between two native back ends on every call. Each on...Result method queues a Runnable through
 * PluginWrapper.runOnGLThread, so the native callback runs on the GL thread rather than on the
 * caller's thread. Inside the Runnable, the plugin's class name gets a numeric suffix and is
 * converted to slash form. When PluginWrapper.getCocosPlayBridge() is non-null, the matching
 * CocosPlayBridgeHelper entry point receives it; otherwise Statistics.onActionResult is recorded
 * first and this class's own native method is called. The remaining static methods make the same
 * bridge check synchronously and return or forward the native result.
 */
package com.elravik.framework;

import com.cyledor.cocosplay.CocosPlayBridgeHelper;

public class NativeInvoker {
	/**
	 * Delivery is asynchronous: this returns once the Runnable is queued, and plugin, cbCode and
	 * cbInfo are captured for the later run.
	 */
	public static void onAdsResult(final InterfaceAds plugin, final int cbCode,
			final String cbInfo) {
		// A null plugin is not caught here. It throws later, inside run() on the GL thread.
		PluginWrapper.runOnGLThread(new Runnable() {
			public final void run() {
				// the plugin type code is appended to the class name
				final String className = plugin.getClass().getName()
						+ 16;
				// The int is concatenated as decimal text and dots then become slashes, so a
				// plugin class com.example.AdsImpl yields com/example/AdsImpl16. The bridge check
				// happens when the Runnable runs, not when it was queued.
				if (PluginWrapper.getCocosPlayBridge() != null)
					CocosPlayBridgeHelper.nativeOnAdsResult(className.replace('.','/'), cbCode, cbInfo);
				else {
					// Statistics is told about the result only on the non-bridge path, and it
					// receives the bare simple name without the numeric suffix.
					Statistics.onActionResult(plugin.getClass().getSimpleName(), cbCode, cbInfo);
					NativeInvoker.nativeOnAdsResult(className.replace('.','/'), cbCode, cbInfo);
				}
			}
		});
	}

	/**
	 * Same flow as onAdsResult, with 256 appended to the class name.
	 */
	public static void onCustomResult(final InterfaceCustom plugin, final int cbCode,
			final String cbInfo) {
		PluginWrapper.runOnGLThread(new Runnable() {
			public final void run() {
				final String className = plugin.getClass().getName()
						+ 256;
				if (PluginWrapper.getCocosPlayBridge() != null)
					CocosPlayBridgeHelper.nativeOnCustomResult(className.replace('.', '/'), cbCode, cbInfo);
				else {
					Statistics.onActionResult(plugin.getClass().getSimpleName(), cbCode, cbInfo);
					NativeInvoker.nativeOnCustomResult(className.replace('.', '/'), cbCode, cbInfo);
				}
			}
		});
	}

	/**
	 * Same flow as onAdsResult, with 8 appended to the class name.
	 */
	public static void onPayResult(final InterfaceIAP plugin, final int cbCode, final String cbInfo) {
		PluginWrapper.runOnGLThread(new Runnable() {
			public final void run() {
				final String className = plugin.getClass().getName() + 8;
				if (PluginWrapper.getCocosPlayBridge() != null)
					CocosPlayBridgeHelper.nativeOnPayResult(className.replace('.', '/'), cbCode, cbInfo);
				else {
					Statistics.onActionResult(plugin.getClass().getSimpleName(), cbCode, cbInfo);
					NativeInvoker.nativeOnPayResult(className.replace('.', '/'), cbCode, cbInfo);
				}
			}
		});
	}

	/**
	 * Same flow as onAdsResult, with 64 appended to the class name.
	 */
	public static void onPushResult(final InterfacePush plugin, final int cbCode, final String cbInfo) {
		PluginWrapper.runOnGLThread(new Runnable() {
			public final void run() {
				final String className = plugin.getClass().getName() + 64;
				if (PluginWrapper.getCocosPlayBridge() != null)
					CocosPlayBridgeHelper.nativeOnPushResult(className.replace('.', '/'), cbCode, cbInfo);
				else {
					Statistics.onActionResult(plugin.getClass().getSimpleName(), cbCode, cbInfo);
					NativeInvoker.nativeOnPushResult(className.replace('.', '/'), cbCode, cbInfo);
				}
			}
		});
	}

	/**
	 * Same flow as onAdsResult, with 512 appended to the class name.
	 */
	public static void onRECResult(final InterfaceREC plugin, final int cbCode,
			final String cbInfo) {
		PluginWrapper.runOnGLThread(new Runnable() {
			public final void run() {
				final String className = plugin.getClass().getName()
						+ 512;
				if (PluginWrapper.getCocosPlayBridge() != null)
					CocosPlayBridgeHelper.nativeOnRECResult(className.replace('.', '/'), cbCode, cbInfo);
				else {
					Statistics.onActionResult(plugin.getClass().getSimpleName(), cbCode, cbInfo);
					NativeInvoker.nativeOnRECResult(className.replace('.', '/'), cbCode, cbInfo);
				}
			}
		});
	}

	/**
	 * Same flow as onAdsResult, with 2 appended to the class name.
	 */
	public static void onShareResult(final InterfaceShare plugin, final int cbCode,
			final String cbInfo) {
		PluginWrapper.runOnGLThread(new Runnable() {
			public final void run() {
				final String className = plugin.getClass().getName() + 2;
				if (PluginWrapper.getCocosPlayBridge() != null)
					CocosPlayBridgeHelper.nativeOnShareResult(className.replace('.', '/'), cbCode, cbInfo);
				else {
					Statistics.onActionResult(plugin.getClass().getSimpleName(), cbCode, cbInfo);
					NativeInvoker.nativeOnShareResult(className.replace('.', '/'), cbCode, cbInfo);
				}
			}
		});
	}

	/**
	 * Same flow as onAdsResult, with 4 appended to the class name.
	 */
	public static void onSocialResult(final InterfaceSocial plugin,
			final int cbCode, final String cbInfo) {
		PluginWrapper.runOnGLThread(new Runnable() {
			public final void run() {
				final String className = plugin.getClass().getName()
						+ 4;
				if (PluginWrapper.getCocosPlayBridge() != null)
					CocosPlayBridgeHelper.nativeOnSocialResult(className.replace('.','/'), cbCode, cbInfo);
				else {
					Statistics.onActionResult(plugin.getClass().getSimpleName(), cbCode, cbInfo);
					NativeInvoker.nativeOnSocialResult(className.replace('.','/'), cbCode, cbInfo);
				}
			}
		});
	}

	/**
	 * Appends 32. The bridge path calls nativeOnUserActionResult, while the non-bridge path calls
	 * nativeOnUserResult, so the two entry-point names differ here.
	 */
	public static void onUserResult(final InterfaceUser plugin, final int cbCode,
			final String cbInfo) {
		PluginWrapper.runOnGLThread(new Runnable() {
			public final void run() {
				final String className = plugin.getClass().getName()
						+ 32;
				if (PluginWrapper.getCocosPlayBridge() != null)
					CocosPlayBridgeHelper.nativeOnUserActionResult(className.replace('.','/'), cbCode, cbInfo);
				else {
					Statistics.onActionResult(plugin.getClass().getSimpleName(), cbCode, cbInfo);
					NativeInvoker.nativeOnUserResult(className.replace('.','/'), cbCode, cbInfo);
				}
			}
		});
	}

	/**
	 * Unlike the callbacks, these queries run on the caller's thread. This one and the next test
	 * for a bridge first, the reverse of the methods below, but the pairing is the same: the
	 * bridge helper when a bridge is present, this class's native method otherwise.
	 */
	public static String getNativeLoginServerID() {
		if (PluginWrapper.getCocosPlayBridge() != null)
			return CocosPlayBridgeHelper.nativeGetLoginServerID();
		else
			return getLoginServerID();
	}
	
	public static String getNativeLoginServerIP() {
		if (PluginWrapper.getCocosPlayBridge() != null)
			return CocosPlayBridgeHelper.nativeGetLoginServerIP();
		else
			return getLoginServerIP();
	}
	
	public static boolean getStatisticsStatus() {
		if (PluginWrapper.getCocosPlayBridge() == null)
			return nativeGetStatisticsStatus();
		else
			return CocosPlayBridgeHelper.nativeGetStatisticsStatus();
	}
	
	public static String getFrameworkVersion() {
		if (PluginWrapper.getCocosPlayBridge() == null)
			return nativeGetFrameworkVersion();
		else
			return CocosPlayBridgeHelper.nativeGetFrameworkVersion();
	}
	
	/**
	 * The text goes unchanged to whichever back end is chosen, and its result is returned as is.
	 * pluginDecode below mirrors this.
	 */
	public static String pluginEncode(String text) {
		if (PluginWrapper.getCocosPlayBridge() == null)
			return nativePluginEncode(text);
		else
			return CocosPlayBridgeHelper.nativePluginEncode(text);
	}
	
	public static String pluginDecode(String text) {
		if (PluginWrapper.getCocosPlayBridge() == null)
			return nativePluginDecode(text);
		else
			return CocosPlayBridgeHelper.nativePluginDecode(text);
	}
	
	/**
	 * Level, tag and message are passed through without any filtering on the Java side.
	 */
	public static void outputLog(int level, String tag, String msg) {
		if (PluginWrapper.getCocosPlayBridge() == null)
			nativeOutputLog(level, tag, msg);
		else
			CocosPlayBridgeHelper.nativeOutputLog(level, tag, msg);
	}
	
    /**
     * Package-private native callbacks, reached from the Runnables above. className arrives in
     * slash form with the numeric suffix already attached.
     */
    static native void nativeOnAdsResult(String className, int cbCode,
			String cbInfo);

    static native void nativeOnCustomResult(String className, int cbCode,
    		String cbInfo);
    
	static native void nativeOnPayResult(String className, int cbCode,
			String cbInfo);
	
	static native void nativeOnPushResult(String className, int cbCode,
			String cbInfo);

	static native void nativeOnRECResult(String className, int cbCode,
			String cbInfo);

	static native void nativeOnShareResult(String className, int cbCode,
			String cbInfo);

	static native void nativeOnSocialResult(String className, int cbCode,
			String cbInfo);

	static native void nativeOnUserResult(String className, int cbCode,
			String cbInfo);

    /**
     * Private natives, called only from the public wrappers above when no bridge is present.
     */
    private static native void nativeOutputLog(int level, String tag, String msg);
    private static native String nativePluginEncode(String cp_data);
    private static native String nativePluginDecode(String sdk_data);
    private static native String nativeGetFrameworkVersion();
    private static native boolean nativeGetStatisticsStatus();
    /**
     * Declared native despite lacking the native prefix. It is called only by
     * getNativeLoginServerID, as the next one is only by getNativeLoginServerIP.
     */
    private static native String getLoginServerID();
    private static native String getLoginServerIP();
}
