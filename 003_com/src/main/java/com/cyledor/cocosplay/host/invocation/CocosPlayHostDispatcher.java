/*
 * Routes a plugin's service and activity requests to proxy services and activities defined in the
 * host, so that classes loaded from a dex or apk path run inside them. Each public entry resolves
 * the plugin class name from the intent and picks a proxy class from the plugin's remote-process
 * flag or the activity's base class. It then builds a new intent whose extras carry the dex path,
 * optimized-dex path, library path, package and plugin class name, which the proxy uses to load
 * the plugin class. Service start, bind, unbind and stop share state kept in
 * CocosPlayPluginBindingServiceMgr: which services were started and which connections are bound
 * decide whether a stop request is sent to the proxy. Activity launches and the boot broadcast
 * load plugin classes through class loaders from CocosPlayPluginContext.
 */
package com.cyledor.cocosplay.host.invocation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.cyledor.cocosplay.host.CocosPlayHostActivity;
import com.cyledor.cocosplay.host.CocosPlayHostActivityGroup;
import com.cyledor.cocosplay.host.CocosPlayHostBaseActivity;
import com.cyledor.cocosplay.host.CocosPlayHostFragmentActivity;
import com.cyledor.cocosplay.host.CocosPlayHostListActivity;
import com.cyledor.cocosplay.host.CocosPlayHostRemoteActivity;
import com.cyledor.cocosplay.host.CocosPlayHostRemoteActivityGroup;
import com.cyledor.cocosplay.host.CocosPlayHostRemoteFragmentActivity;
import com.cyledor.cocosplay.host.CocosPlayHostRemoteListActivity;
import com.cyledor.cocosplay.host.CocosPlayHostRemoteService;
import com.cyledor.cocosplay.host.CocosPlayHostRemoteTabActivity;
import com.cyledor.cocosplay.host.CocosPlayHostService;
import com.cyledor.cocosplay.host.CocosPlayHostTabActivity;
import com.cyledor.cocosplay.host.plugin.activity.CocosPlayPluginActivityMetaInfo;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.metadata.CocosPlayPluginPackage;
import com.cyledor.cocosplay.host.plugin.service.CocosPlayPluginBindingServiceMgr;
import com.cyledor.cocosplay.host.plugin.service.CocosPlayPluginServiceConnectionInfo;
import com.cyledor.cocosplay.host.plugin.service.CocosPlayPluginServiceMetaInfo;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;

/**
 * Holds only static helpers and a log tag; all shared state lives in the binding manager and the
 * plugin context.
 */
public final class CocosPlayHostDispatcher {
	private static final String TAG = "CocosPlay";
	
	/**
	 * Starts a plugin service through a proxy service. If the intent names no plugin service but
	 * has an action, the intent goes straight to the system so implicit intents still work; with
	 * neither, it logs and returns null. Registering the name as started lets unBindService leave
	 * the service running after its last binding.
	 */
	public static ComponentName startService(Context context, String dexPath, String dexOptPath, String libPath, String packageName, Intent intent) {
		String serviceClassName = CocosPlayHostUtils.getIntentPluginComponentClassName(dexPath, intent);
		if (CocosPlayHostUtils.isEmpty(serviceClassName)) {
			if (CocosPlayHostUtils.isEmpty(intent.getAction())) {
				Log.e(TAG, "Not found Main Service on startService, Please check AndroidMainifest.xml!");
				return null;
			} else {
				return context.startService(intent);
			}
		} else {
			CocosPlayPluginBindingServiceMgr.registerStartServiceName(serviceClassName);
		}
		// Chooses CocosPlayHostRemoteService or CocosPlayHostService from the plugin's service
		// metadata; the extras below tell that proxy which class to load and from where.
		Class<?> relatedServiceClass = getRelateServiceClassByPluginServiceClassName(dexPath, serviceClassName);

		Intent pluginIntent = new Intent(context, relatedServiceClass);
		pluginIntent.putExtra("extra.dex.path", dexPath);
		pluginIntent.putExtra("extra.dex.optpath", dexOptPath);
		pluginIntent.putExtra("extra.lib.path", libPath);
		pluginIntent.putExtra("extra.package", packageName);
		pluginIntent.putExtra("extra.class", serviceClassName);
		if (intent != null) {
			// Copies the proxy extras into the caller's intent, then nests that intent under
			// extra.plugin.intent, so the plugin service gets its original intent with the loading
			// info attached. The action is stored separately because the outgoing intent targets
			// the proxy class.
			intent.putExtras(pluginIntent);
			pluginIntent.putExtra("extra.plugin.intent", intent);
			String actionName = intent.getAction();
			if (!CocosPlayHostUtils.isEmpty(actionName)) {
				pluginIntent.putExtra("extra.intent.action", actionName);
			}
		}
		return context.startService(pluginIntent);
	}

	/**
	 * Binds a plugin service through a proxy service. Unlike startService it does not register the
	 * service as started. It also merges the caller's extras into the proxy intent instead of
	 * nesting the caller's intent.
	 */
	public static boolean bindService(Context context, String dexPath, String dexOptPath, String libPath, String packageName, Intent intent,
			ServiceConnection connection, int flags) {
		String serviceClassName = CocosPlayHostUtils.getIntentPluginComponentClassName(dexPath, intent);
		if (CocosPlayHostUtils.isEmpty(serviceClassName)) {
			if (CocosPlayHostUtils.isEmpty(intent.getAction())) {
				Log.e(TAG, "Not found Main Service on bindService, Please check AndroidMainifest.xml!");
				return false;
			} else {
				return context.bindService(intent, connection, flags);
			}
		}	
		Class<?> relatedServiceClass = getRelateServiceClassByPluginServiceClassName(dexPath, serviceClassName);
		Intent pluginIntent = new Intent(context, relatedServiceClass);
		pluginIntent.putExtra("extra.dex.path", dexPath);
		pluginIntent.putExtra("extra.dex.optpath", dexOptPath);
		pluginIntent.putExtra("extra.lib.path", libPath);
		pluginIntent.putExtra("extra.package", packageName);
		pluginIntent.putExtra("extra.class", serviceClassName);
		
		if (intent != null) {
			pluginIntent.putExtras(intent);
			String actionName = intent.getAction();
			if (!CocosPlayHostUtils.isEmpty(actionName)) {
				pluginIntent.putExtra("extra.intent.action", actionName);
			}
		}
		// The system is bound with the manager's connection for this caller connection, not the
		// caller's own; unBindService later finds that record through the caller's connection.
		ServiceConnection serviceConnection = CocosPlayPluginBindingServiceMgr.getOrCreatePluginServiceConnection(connection, dexPath, packageName, serviceClassName);
		return context.bindService(pluginIntent, serviceConnection, flags);
	}

	/**
	 * Returns false, with no system call, when the connection is unknown to the manager or the
	 * manager declines to unbind it; otherwise unbinds the proxy connection and returns true.
	 */
	public static boolean unBindService(Context context, ServiceConnection connection) {
		CocosPlayPluginServiceConnectionInfo pluginServiceInfo = CocosPlayPluginBindingServiceMgr.getPluginServiceInfo(connection);
		if (pluginServiceInfo == null) {
			return false;
		}
		
		if (!CocosPlayPluginBindingServiceMgr.unBindPluginServiceConnection(context, connection)) {
			return false;
		}
		// The manager leaves the system binding of the proxy connection to this caller.
		context.unbindService(pluginServiceInfo.mConnection);
		
		// A service that was also started with startService keeps running after unbinding, so no
		// stop request is sent.
		if (CocosPlayPluginBindingServiceMgr.isServiceStartByStartService(pluginServiceInfo.mClassName)) {
			return true;
		}
		// 服务未通过startService启动，解绑后通知代理服务停止该服务
		Class<?> relatedServiceClass = getRelateServiceClassByPluginServiceClassName(pluginServiceInfo.mDexPath, pluginServiceInfo.mClassName);
		
		// The stop request carries only the dex path, package, class and the extra.stopservice
		// flag, and goes to the proxy through startService rather than stopService.
		Intent pluginIntent = new Intent(context, relatedServiceClass);
		pluginIntent.putExtra("extra.dex.path", pluginServiceInfo.mDexPath);
		pluginIntent.putExtra("extra.package", pluginServiceInfo.mPackageName);
		pluginIntent.putExtra("extra.class", pluginServiceInfo.mClassName);
		pluginIntent.putExtra("extra.stopservice", true);
		context.startService(pluginIntent);
		return true;		
	}
	
	/**
	 * Stops a plugin service by sending the proxy a start request flagged extra.stopservice.
	 * Unlike the other entries, an empty plugin class name returns false even when the intent has
	 * an action.
	 */
	public static boolean stopService(Context context, String dexPath, String dexOptPath, String libPath, String packageName, Intent intent) {
		String serviceClassName = CocosPlayHostUtils.getIntentPluginComponentClassName(dexPath, intent);
		if (CocosPlayHostUtils.isEmpty(serviceClassName)) {
			Log.e(TAG, "Not found Main Activity, Please check AndroidMainifest.xml!");
			return false;
		}
		// Clearing the start registration first means that, while bindings remain, this returns
		// true without sending anything; a later unBindService, no longer finding the name
		// registered, sends the stop itself.
		CocosPlayPluginBindingServiceMgr.unRegisterStartServiceName(serviceClassName);
		if (CocosPlayPluginBindingServiceMgr.checkServiceExistBinded(dexPath, serviceClassName)) {
			return true;
		}
		Class<?> relatedServiceClass = getRelateServiceClassByPluginServiceClassName(dexPath, serviceClassName);

		Intent pluginIntent = new Intent(context, relatedServiceClass);
		pluginIntent.putExtra("extra.dex.path", dexPath);
		pluginIntent.putExtra("extra.dex.optpath", dexOptPath);
		pluginIntent.putExtra("extra.lib.path", libPath);
		pluginIntent.putExtra("extra.package", packageName);
		pluginIntent.putExtra("extra.class", serviceClassName);
		pluginIntent.putExtra("extra.stopservice", true);
		
		context.startService(pluginIntent);
		return true;
	}

	/**
	 * Launches a plugin activity in the proxy activity that matches its base class and process. If
	 * the intent names no plugin activity but has an action, it goes straight to the system.
	 */
	public static void startActivity(Context context, String dexPath, String dexOptPath, String libPath, String packageName, Intent intent,
			int requestCode, boolean isStartActivityForResult) {
		String activityClassName = CocosPlayHostUtils.getIntentPluginComponentClassName(dexPath, intent);
		if (CocosPlayHostUtils.isEmpty(activityClassName)) {
			if (CocosPlayHostUtils.isEmpty(intent.getAction())) {
				Log.e(TAG, "Not found Main Activity, Please check AndroidMainifest.xml!");
				return;
			} else {
				context.startActivity(intent);
				return;
			}
		}
		
		// An activity absent from the package metadata gets a null info and so defaults to the
		// local, non-remote proxy.
		CocosPlayPluginActivityMetaInfo activityMetaInfo = CocosPlayPluginContext.getPluginPackage(dexPath).getPluginActivityInfo(activityClassName);
		boolean remoteProcess = false;
		if (activityMetaInfo != null)
			remoteProcess = activityMetaInfo.isRemoteProcess;
		Intent pluginIntent = createIntentForPluginComponent(context, dexPath, dexOptPath, libPath, packageName, activityClassName, remoteProcess);
		// When the plugin class cannot be loaded, createIntentForPluginComponent returns null and
		// the caller's intent is launched unchanged.
		if (pluginIntent == null) pluginIntent = intent;
		else if (intent != null) {
			intent.putExtras(pluginIntent);
			pluginIntent.putExtra("extra.plugin.intent", intent);
		}

		// A non-activity context has no task to launch into, and Android rejects such a start
		// without FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			pluginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Precondition: the context must be an Activity on this path, or the cast throws
		// ClassCastException.
		if (isStartActivityForResult) {
			((Activity) context).startActivityForResult(pluginIntent, requestCode);
		}
		else {
			// A host base activity can claim the intent through isCocos2dxActivity; when that
			// returns true, nothing is started here.
			if (context instanceof CocosPlayHostBaseActivity) {
				if (((CocosPlayHostBaseActivity)context).isCocos2dxActivity(pluginIntent)){
					return;
				}
			}
			context.startActivity(pluginIntent);
		}
	}

	/**
	 * Launches a plugin without a caller intent. With no class name given, the package's main
	 * activity is mapped to a proxy by its base class; with a name given, that class is loaded
	 * from the plugin and used directly as the intent target. In both branches extra.class names
	 * the main activity, and no extra.package is set.
	 */
	public static void startPluginApp(Context context, String mainActivityClassName, String dexPath, String dexOptPath, String libPath) {
		DexClassLoader classLoader = CocosPlayPluginContext.getClassLoader(dexPath, dexOptPath, libPath, context.getClassLoader());
		CocosPlayPluginPackage pluginPackage = CocosPlayPluginContext.getPluginPackage(dexPath);
		
		try {
			String mainActivityName = CocosPlayHostUtils.getMainActivityName(pluginPackage.getPackage());
			Class<?> proxyClass = null;
			if (CocosPlayHostUtils.isEmpty(mainActivityClassName)) {
				CocosPlayPluginActivityMetaInfo activityMetaInfo = pluginPackage.getPluginActivityInfo(mainActivityName);
				boolean remoteProcess = false;
				if (activityMetaInfo != null)
					remoteProcess = activityMetaInfo.isRemoteProcess;
				// A ClassNotFoundException from either load is printed and nothing is started.
				proxyClass = getHostComponentClassByPluginComponentClass(classLoader.loadClass(mainActivityName), remoteProcess);
			}
			else {
				proxyClass = classLoader.loadClass(mainActivityClassName);
			}
			
			Intent intent = new Intent(context, proxyClass);
			intent.putExtra("extra.dex.path", dexPath);
			intent.putExtra("extra.dex.optpath", dexOptPath);
			intent.putExtra("extra.lib.path", libPath);
			intent.putExtra("extra.class", mainActivityName);
			context.startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an intent for the proxy activity matching a plugin class, or returns null when that
	 * class is not found through the plugin's class loader.
	 */
	public static Intent createIntentForPluginComponent(Context context, String dexPath, String dexOptPath, String libPath, String packageName, String pluginActivityClassName, boolean remoteProcess) {
		DexClassLoader classLoader = CocosPlayPluginContext.getClassLoader(dexPath, dexOptPath, libPath, context.getClassLoader());
		try {
			Class<?> activityClass = getHostComponentClassByPluginComponentClass(classLoader.loadClass(pluginActivityClassName), remoteProcess);
			
			Intent intent = new Intent(context, activityClass);
			intent.putExtra("extra.dex.path", dexPath);
			intent.putExtra("extra.dex.optpath", dexOptPath);
			intent.putExtra("extra.lib.path", libPath);
			intent.putExtra("extra.class", pluginActivityClassName);
			return intent;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void notifyBootReceiverOnSystemBootCompleted(Context context, String dexPath, String dexOptPath, String libPath) {
		try {
			File[] files = getAllDexFiles(dexPath);
			for (File file : files) {
				try {
					Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
					String fullPath = file.getAbsolutePath();
					String apkName = CocosPlayHostUtils.getFileSimpleName(file.getName());
					String receiverClassName = CocosPlayHostUtils.getIntentClassName(intent, CocosPlayHostUtils.getPackageInfos(fullPath));
					DexClassLoader classLoader = CocosPlayPluginContext.getClassLoader(fullPath, dexOptPath, libPath, context.getClassLoader());
					Class receiverClass = classLoader.loadClass(receiverClassName);
					Object receiver = receiverClass.getConstructor().newInstance();
					// The receiver gets this plugin context instead of the host context, built on
					// the same archive path and class loader that loaded the receiver class.
					CocosPlayPluginContext pluginContext = new CocosPlayPluginContext(context, 0, fullPath, dexOptPath, libPath, apkName, classLoader);
					Method onReceiveMethod = receiverClass.getMethod("onReceive", Context.class, Intent.class);
					onReceiveMethod.setAccessible(true);
					onReceiveMethod.invoke(receiver, pluginContext, intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a plugin activity class to a proxy activity by walking its superclass chain. Order
	 * matters: TabActivity extends ActivityGroup, so the tab check must precede the group check.
	 * Each earlier type also extends Activity, so the plain Activity check comes last. Example: a
	 * TabActivity subclass with remoteProcess true yields CocosPlayHostRemoteTabActivity. A null
	 * class or a non-activity falls back to the plain proxy.
	 */
	public static Class<?> getHostComponentClassByPluginComponentClass(Class<?> pluginActivityClass, boolean remoteProcess) {
		if (pluginActivityClass == null) {
			return remoteProcess ? CocosPlayHostRemoteActivity.class : CocosPlayHostActivity.class;
		}
		
		if (isListActivityClass(pluginActivityClass)) {
			return remoteProcess ? CocosPlayHostRemoteListActivity.class : CocosPlayHostListActivity.class;
		}
		else if (isTabActivityClass(pluginActivityClass)) {
			return remoteProcess ? CocosPlayHostRemoteTabActivity.class : CocosPlayHostTabActivity.class;
		}
		else if (isActivityGroupClass(pluginActivityClass)) {
			return remoteProcess ? CocosPlayHostRemoteActivityGroup.class : CocosPlayHostActivityGroup.class;
		}
		else if (isFragmentActivityClass(pluginActivityClass)) {
			return remoteProcess ? CocosPlayHostRemoteFragmentActivity.class : CocosPlayHostFragmentActivity.class;
		}
		else if (isActivityClass(pluginActivityClass)) {
			return remoteProcess ? CocosPlayHostRemoteActivity.class : CocosPlayHostActivity.class;
		}
		else {
			return remoteProcess ? CocosPlayHostRemoteActivity.class : CocosPlayHostActivity.class;
		}
	}

	/**
	 * Compares names rather than Class objects, so a match does not depend on which loader defined
	 * the framework class. Recursion ends past Object, whose superclass is null.
	 */
	private static boolean isActivityClass(Class<?> pluginActivityClass) {
		if (pluginActivityClass == null) return false;
		else if (pluginActivityClass.getName().equals("android.app.Activity")) {
			return true;
		}
		else {
			return isActivityClass(pluginActivityClass.getSuperclass());
		}
	}

	private static boolean isListActivityClass(Class<?> pluginActivityClass) {
		if (pluginActivityClass == null) return false;
		else if (pluginActivityClass.getName().equals("android.app.ListActivity")) {
			return true;
		}
		else {
			return isListActivityClass(pluginActivityClass.getSuperclass());
		}
	}
	
	private static boolean isActivityGroupClass(Class<?> pluginActivityClass) {
		if (pluginActivityClass == null) return false;
		else if (pluginActivityClass.getName().equals("android.app.ActivityGroup")) {
			return true;
		}
		else {
			return isActivityGroupClass(pluginActivityClass.getSuperclass());
		}
	}
	
	private static boolean isTabActivityClass(Class<?> pluginActivityClass) {
		if (pluginActivityClass == null) return false;
		else if (pluginActivityClass.getName().equals("android.app.TabActivity")) {
			return true;
		}
		else {
			return isTabActivityClass(pluginActivityClass.getSuperclass());
		}
	}
	
	/**
	 * Only the support-library FragmentActivity name matches; a class built on another
	 * FragmentActivity falls through to the plain Activity check.
	 */
	private static boolean isFragmentActivityClass(Class<?> pluginActivityClass) {
		if (pluginActivityClass == null) return false;
		else if (pluginActivityClass.getName().equals("android.support.v4.app.FragmentActivity")) {
			return true;
		}
		else {
			return isFragmentActivityClass(pluginActivityClass.getSuperclass());
		}		
	}
	
	/**
	 * Selects archives by case-sensitive suffix, so a name ending in .APK is skipped. Returns null
	 * when the path is not a directory or cannot be read.
	 */
	private static File[] getAllDexFiles(String filePath) {
		return new File(filePath).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename == null) {
					return false;
				}
				if (filename.endsWith(".jar") || filename.endsWith(".apk")) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Picks the proxy service from the plugin's declared process. Example: a service whose
	 * metadata sets isRemoteProcess maps to CocosPlayHostRemoteService.
	 */
	private static Class<?> getRelateServiceClassByPluginServiceClassName(String dexPath, String serviceClassName) {
		CocosPlayPluginServiceMetaInfo serviceInfo = CocosPlayPluginContext.getPluginPackage(dexPath).getPluginServiceInfo(serviceClassName);
		if (serviceInfo.isRemoteProcess) {
			return CocosPlayHostRemoteService.class; 
		}
		else {
			return CocosPlayHostService.class;
		}
	}
}
