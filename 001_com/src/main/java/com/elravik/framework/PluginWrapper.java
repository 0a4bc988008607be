/*
 * A static holder for the objects the engine hands in. Each setter stores its object and the
 * matching getter returns whatever was last stored, or null before that. The four fields are
 * shared by the whole process and are not synchronized, so the setters have to run before any
 * caller relies on a getter. runOnGLThread is the only method with logic: it picks its path from
 * whether a CocosPlay bridge has been set.
 */
package com.elravik.framework;

import android.content.Context;

import com.cyledor.cocosplay.CocosPlayBridgeHelper;
import com.cyledor.cocosplay.bridge.ICocosPlayBridge;
import com.cyledor.cocosplay.runtime.ICocosRuntimeBridge;
import com.cyledor.cocosplay.runtime.thirdparty.ICocosRuntimePluginManager;

/**
 * Holds what the engine hands in: its bridges, its plugin manager and its context.
 */
public class PluginWrapper {
	private static ICocosPlayBridge sCocosPlayBridge;
	private static ICocosRuntimeBridge sCocosRuntimeBridge;
	private static ICocosRuntimePluginManager sCocosRuntimePluginManager;
	private static Context sContext;

	public static ICocosPlayBridge getCocosPlayBridge() {
		return sCocosPlayBridge;
	}

	public static void setCocosPlayBridge(ICocosPlayBridge bridge) {
		sCocosPlayBridge = bridge;
	}

	public static ICocosRuntimeBridge getCocosRuntimeBridge() {
		return sCocosRuntimeBridge;
	}

	public static void setCocosRuntimeBridge(ICocosRuntimeBridge bridge) {
		sCocosRuntimeBridge = bridge;
	}

	public static ICocosRuntimePluginManager getCocosRuntimePluginManager() {
		return sCocosRuntimePluginManager;
	}

	public static void setCocosRuntimePluginManager(ICocosRuntimePluginManager manager) {
		sCocosRuntimePluginManager = manager;
	}

	public static Context getContext() {
		return sContext;
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * The engine's GL thread is reached through the CocosPlay bridge; without one the runnable runs
	 * on the caller's thread.
	 */
	public static void runOnGLThread(Runnable r) {
		// Only the null check on the field picks the path; the stored bridge object is not passed
		// to the helper.
		if (sCocosPlayBridge != null)
			CocosPlayBridgeHelper.runOnGLThread(r);
		else
			r.run();
	}
}
