/*
 * Static adapters that turn plugin events and queries into synchronous calls on the runtime bridge
 * held by PluginWrapper. Each method uses its own name as the action string. It packs its
 * parameters into a fresh HashMap under fixed keys, or passes null when there are none. Result
 * notifications discard the handler's return value, while the getters cast it to their declared
 * type. The bridge must be set before any call, since getCocosRuntimeBridge() is dereferenced
 * directly and a null bridge throws NullPointerException.
 */
package com.cyledor.cocosplay.runtime.thirdparty;

import com.elravik.framework.PluginWrapper;

import java.util.HashMap;
import java.util.Map;

public class CocosRuntimeElraVikBridgeHelper {
    /**
     * No instances; every member is static.
     */
    private CocosRuntimeElraVikBridgeHelper() {
    }

    /**
     * Shared by the eight result notifications. The keys className, ret and msg are always
     * present, with ret boxed to Integer. A null className or msg is stored as null, since HashMap
     * accepts null values.
     */
    private static void invokeMethodWithArgs(String methodName, String className, int ret, String msg) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("className", className);
        args.put("ret", ret);
        args.put("msg", msg);
        PluginWrapper.getCocosRuntimeBridge().invokeMethodSync(methodName, args);
    }

    public static void nativeOnPayResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnPayResult", className, ret, msg);
    }

    public static void nativeOnPushActionResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnPushActionResult", className, ret, msg);
    }

    public static void nativeOnShareResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnShareResult", className, ret, msg);
    }

    public static void nativeOnSocialResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnSocialResult", className, ret, msg);
    }

    public static void nativeOnUserActionResult(String className, int ret, String msg) {
        invokeMethodWithArgs("nativeOnUserActionResult", className, ret, msg);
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
     * The getters send null args. A handler result of any other type throws ClassCastException at
     * the cast.
     */
    public static String nativeGetLoginServerID() {
        return (String) PluginWrapper.getCocosRuntimeBridge().invokeMethodSync("nativeGetLoginServerID", null);
    }

    public static String nativeGetLoginServerIP() {
        return (String) PluginWrapper.getCocosRuntimeBridge().invokeMethodSync("nativeGetLoginServerIP", null);
    }

    /**
     * Unboxing means the handler must return a non-null Boolean, or a NullPointerException is
     * thrown here.
     */
    public static boolean nativeGetStatisticsStatus() {
        return (Boolean) PluginWrapper.getCocosRuntimeBridge().invokeMethodSync("nativeGetStatisticsStatus", null);
    }

    public static String nativeGetFrameworkVersion() {
        return (String) PluginWrapper.getCocosRuntimeBridge().invokeMethodSync("nativeGetFrameworkVersion", null);
    }

    /**
     * Encoding and decoding both send the input under the key "str" and expect a String back.
     */
    public static String nativePluginEncode(String str) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("str", str);
        return (String) PluginWrapper.getCocosRuntimeBridge().invokeMethodSync("nativePluginEncode", args);
    }


    public static String nativePluginDecode(String str) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("str", str);
        return (String) PluginWrapper.getCocosRuntimeBridge().invokeMethodSync("nativePluginDecode", args);
    }

    /**
     * The handler's return value is dropped; type travels boxed as Integer.
     */
    public static void nativeOutputLog(int type, String tag, String msg) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("type", type);
        args.put("tag", tag);
        args.put("msg", msg);
        PluginWrapper.getCocosRuntimeBridge().invokeMethodSync("nativeOutputLog", args);
    }
}
