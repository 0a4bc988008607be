/*
 * Static helper that forwards plugin result events and data requests through the bridge returned
 * by PluginWrapper.getCocosPlayBridge(). Each call fetches the bridge anew and calls
 * invokeMethodSync with a method-name string and a map of arguments under fixed keys. Result
 * callbacks pack their values through one shared private helper, while queries pass null as the
 * arguments and cast the returned Object to the type they expect. The class keeps no state, and
 * the private constructor stops it from being instantiated.
 */
package com.cyledor.cocosplay;

import com.elravik.framework.PluginWrapper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class CocosPlayBridgeHelper {
    private CocosPlayBridgeHelper() {
        // Nothing
    }

    /**
     * Packs the three values under the keys "className", "ret" and "msg", with ret autoboxed to
     * Integer, and discards whatever the bridge returns.
     */
    private static void invokeMethodWithArgs(String method, String className, int ret, String msg) {
        Map<String, Object> args = new HashMap<>();
        args.put("className", className);
        args.put("ret", ret);
        args.put("msg", msg);
        PluginWrapper.getCocosPlayBridge().invokeMethodSync(method, args);
    }

    /**
     * Each result method differs only in the method-name string it passes on; for example,
     * nativeOnPayResult("X", 0, "ok") sends {className=X, ret=0, msg=ok} under
     * "nativeOnPayResult".
     */
    public static void nativeOnPayResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnPayResult", className, ret, msg);
    }

    public static void nativeOnPushResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnPushResult", className, ret, msg);
    }

    public static void nativeOnShareResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnShareResult", className, ret, msg);
    }

    public static void nativeOnSocialResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnSocialResult", className, ret, msg);
    }

    public static void nativeOnUserActionResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnUserResult", className, ret, msg);
    }

    public static void nativeOnAdsResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnAdsResult", className, ret, msg);
    }

    public static void nativeOnRECResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnRECResult", className, ret, msg);
    }

    public static void nativeOnCustomResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnCustomResult", className, ret, msg);
    }

    /**
     * Queries pass null rather than an empty map; if the bridge returns a non-String, the cast
     * throws ClassCastException.
     */
    public static String nativeGetLoginServerID() {
        return (String) PluginWrapper.getCocosPlayBridge().invokeMethodSync("nativeGetLoginServerID",
                null);
    }

    public static String nativeGetLoginServerIP() {
        return (String) PluginWrapper.getCocosPlayBridge().invokeMethodSync("nativeGetLoginServerIP",
                null);
    }

    /**
     * The cast unboxes to a primitive, so a null result from the bridge throws
     * NullPointerException.
     */
    public static boolean nativeGetStatisticsStatus() {
        return (boolean) PluginWrapper.getCocosPlayBridge().invokeMethodSync(
                "nativeGetStatisticsStatus", null);
    }

    public static String nativeGetFrameworkVersion() {
        return (String) PluginWrapper.getCocosPlayBridge().invokeMethodSync(
                "nativeGetFrameworkVersion", null);
    }

    /**
     * The text goes under the key "str", the same key nativePluginDecode uses.
     */
    public static String nativePluginEncode(String contents) {
        Map<String, Object> args = new HashMap<>();
        args.put("str", contents);
        return (String) PluginWrapper.getCocosPlayBridge().invokeMethodSync("nativePluginEncode", args);
    }

    public static String nativePluginDecode(String contents) {
        Map<String, Object> args = new HashMap<>();
        args.put("str", contents);
        return (String) PluginWrapper.getCocosPlayBridge().invokeMethodSync("nativePluginDecode", args);
    }

    /**
     * The priority is sent under the key "type" and the content under "msg".
     */
    public static void nativeOutputLog(int priority, String tag, String content) {
        Map<String, Object> args = new HashMap<>();
        args.put("type", priority);
        args.put("tag", tag);
        args.put("msg", content);
        PluginWrapper.getCocosPlayBridge().invokeMethodSync("nativeOutputLog", args);
    }

    public static String getPluginList() {
        return (String) PluginWrapper.getCocosPlayBridge().invokeMethodSync("getPluginList", null);
    }

    /**
     * The cast is unchecked, so key and value types are only checked when entries are read.
     */
    public static Hashtable<String, String> getPluginParams() {
        return (Hashtable<String, String>) PluginWrapper.getCocosPlayBridge().invokeMethodSync(
                "getPluginParams", null);
    }

    public static String getDevelopInfo() {
        return (String) PluginWrapper.getCocosPlayBridge().invokeMethodSync("getDevelopInfo", null);
    }

    /**
     * The Runnable travels inside the argument map, so whether and when it runs depends on the
     * bridge.
     */
    public static void runOnGLThread(Runnable r) {
        Map<String, Object> args = new HashMap<>();
        args.put("runnable", r);
        PluginWrapper.getCocosPlayBridge().invokeMethodSync("runOnGLThread", args);
    }
}
