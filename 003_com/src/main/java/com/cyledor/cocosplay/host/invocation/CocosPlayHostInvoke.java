/*
 * Sets up plugin Application, Activity and Service objects from a separate class loader so they
 * can run inside host components, then forwards host lifecycle and input callbacks to them by
 * reflection. initAndGetPluginApplication builds and starts the plugin application.
 * initPluginActivity and initPluginService copy framework fields from the running host Activity or
 * Service into the plugin instance and attach the plugin context; for activities they also wrap
 * the host window and instrumentation. The invoke methods look up the named callback on the plugin
 * class and call it on the plugin object, doing nothing when no method is found.
 */
package com.cyledor.cocosplay.host.invocation;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.cyledor.cocosplay.host.CocosPlayHostApplication;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginInstrumentation;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginWindow;
import com.cyledor.cocosplay.host.plugin.metadata.CocosPlayPluginMetaInfo;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * All members are static and the class has no fields; plugin state lives in the objects passed in
 * and in whatever setPluginApplication stores.
 */
public final class CocosPlayHostInvoke {

	/**
	 * Creates the plugin Application through its public no-arg constructor, then attaches the base
	 * context before calling onCreate. Returns null if any step throws, for example when the class
	 * cannot be loaded or has no public no-arg constructor.
	 */
	public static Application initAndGetPluginApplication(
			ClassLoader pluginClassLoader, String pluginApplicationName, String pluginName,
			CocosPlayPluginContext pluginContext) {
		try {
			Class<?> pluginClass = pluginClassLoader.loadClass(pluginApplicationName);
			Application pluginApplication = (Application) pluginClass.getConstructor().newInstance();
			// Registration happens before attach and onCreate, so if a later step throws, the
			// method returns null even though the instance has already been passed to
			// setPluginApplication.
			CocosPlayHostApplication.setPluginApplication(pluginName, pluginApplication);

			// Share the host application's loaded APK with the plugin application
			Field loadedApkField = CocosPlayHostUtils.safeGetField(Application.class, "mLoadedApk");
			if (loadedApkField != null) {
				loadedApkField.setAccessible(true);
				// The plugin context's base context is cast to Application, so it must be one;
				// otherwise the ClassCastException is caught and the method returns null. After
				// the set, the plugin application refers to the same mLoadedApk object as the
				// host.
				Object value = loadedApkField.get((Application) pluginContext.getBaseContext());
				loadedApkField.set(pluginApplication, value);
			}

			// The plugin context, not the host context, is passed as the base context.
			Method baseContext = CocosPlayHostUtils.safeGetSelfOrSuperMethod(pluginClass, "attachBaseContext", Context.class);
			if (baseContext != null) {
				baseContext.setAccessible(true);
				baseContext.invoke(pluginApplication, pluginContext);
			}

			// onCreate is found with safeGetMethod, while attachBaseContext uses
			// safeGetSelfOrSuperMethod. When no onCreate is found, the application is returned
			// without onCreate having run.
			Method onCreate = CocosPlayHostUtils.safeGetMethod(pluginClass, "onCreate");
			if (onCreate != null) {
				onCreate.setAccessible(true);
				onCreate.invoke(pluginApplication);
			}

			return pluginApplication;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Makes a plugin Activity instance usable by giving it the plugin Application, attaching the
	 * plugin context, and then copying the host activity's framework fields onto it. If any step
	 * throws, the exception is printed and the remaining steps are skipped, which leaves the
	 * plugin partly initialised.
	 */
	public static void initPluginActivity(Activity activity, Class<?> clazz, Object pluginObject,
			Object pluginApplication, CocosPlayPluginContext pluginContext) {
		try {
			// mApplication is written first, so it is already set when the plugin's
			// attachBaseContext runs.
			injectPluginActivityField(activity, clazz, pluginObject, "mApplication", pluginApplication);

			Method baseContext = CocosPlayHostUtils.safeGetSelfOrSuperMethod(clazz, "attachBaseContext", Context.class);
			if (baseContext != null) {
				baseContext.setAccessible(true);
				baseContext.invoke(pluginObject, pluginContext);
			}

			// Each call reads the field from the host activity and writes the same reference into
			// the plugin object, so both share the host's token, window manager, threads,
			// configuration and fragment state. A name for which no Field is found is skipped.
			injectPluginActivityField(activity, clazz, pluginObject, "mActivityInfo");
			injectPluginActivityField(activity, clazz, pluginObject, "mMainThread");
			injectPluginActivityField(activity, clazz, pluginObject, "mWindowManager");
			injectPluginActivityField(activity, clazz, pluginObject, "mToken");
			injectPluginActivityField(activity, clazz, pluginObject, "mIdent");
			injectPluginActivityField(activity, clazz, pluginObject, "mCurrentConfig");
			injectPluginActivityField(activity, clazz, pluginObject, "mUiThread");
			injectPluginActivityField(activity, clazz, pluginObject, "mFragments");
			// mComponent is not copied from the host. It gets a ComponentName built from the
			// plugin context's package name and the plugin class name: a plugin class com.a.Game
			// yields (context package, "com.a.Game").
			injectPluginActivityField(activity, clazz, pluginObject, "mComponent",
					new ComponentName(pluginContext, clazz.getName()));

			// The window is replaced before the instrumentation. If injectWindow throws, the catch
			// below runs and the instrumentation is never wrapped.
			injectWindow(activity, pluginObject, pluginContext);
			injectInstrumentation(activity, pluginObject, pluginContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for a plugin Service: mApplication is set to the plugin application, and
	 * mClassName, mActivityManager and mToken are copied from the host service before the plugin
	 * context is attached.
	 */
	public static void initPluginService(Service service, Class<?> clazz, Object pluginObject,
			Object pluginApplication, CocosPlayPluginContext pluginContext) {
		try {
			injectPluginServiceField(service, clazz, pluginObject, "mApplication", pluginApplication);
			injectPluginServiceField(service, clazz, pluginObject, "mClassName");
			injectPluginServiceField(service, clazz, pluginObject, "mActivityManager");
			injectPluginServiceField(service, clazz, pluginObject, "mToken");

			Method baseContext = CocosPlayHostUtils.safeGetSelfOrSuperMethod(clazz, "attachBaseContext", Context.class);
			if (baseContext != null) {
				baseContext.setAccessible(true);
				baseContext.invoke(pluginObject, pluginContext);
			}

			// mToken is copied from the host service a second time, after attachBaseContext has
			// run.
			injectPluginServiceField(service, clazz, pluginObject, "mToken");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * mList is copied from the host ListActivity before the shared Activity setup.
	 * initPluginActivity catches its own exceptions, so they do not reach this catch.
	 */
	public static void initPluginListActivity(ListActivity activity, Class<?> clazz, Object pluginObject,
			Object pluginApplication, CocosPlayPluginContext pluginContext) {
		try {
			injectPluginActivityField(activity, clazz, pluginObject, "mList");
			initPluginActivity(activity, clazz, pluginObject, pluginApplication, pluginContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the list variant, except that mTabHost is copied from the host TabActivity first.
	 */
	public static void initTabPluginListActivity(TabActivity activity, Class<?> clazz, Object pluginObject,
			Object pluginApplication, CocosPlayPluginContext pluginContext) {
		try {
			injectPluginActivityField(activity, clazz, pluginObject, "mTabHost");
			initPluginActivity(activity, clazz, pluginObject, pluginApplication, pluginContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each invoke method resolves the callback by name and parameter types on every call, with no
	 * caching, and returns quietly when none is found. The Bundle is passed through unchanged and
	 * may be null, as in the host's own onCreate on a fresh start.
	 */
	public static void invokeOnCreate(CocosPlayPluginMetaInfo pluginMetaInfo, Bundle savedInstanceState) {
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(
				pluginMetaInfo.getPluginClass(), "onCreate", Bundle.class);
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method, savedInstanceState);
	}

	public static void invokeOnPostCreate(CocosPlayPluginMetaInfo pluginMetaInfo, Bundle savedInstanceState) {
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(
				pluginMetaInfo.getPluginClass(), "onPostCreate", Bundle.class);
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method, savedInstanceState);
	}

	public static void invokeOnStart(CocosPlayPluginMetaInfo pluginMetaInfo) {
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(pluginMetaInfo.getPluginClass(), "onStart");
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method);
	}

	public static void invokeOnReStart(CocosPlayPluginMetaInfo pluginMetaInfo) {
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(pluginMetaInfo.getPluginClass(), "onRestart");
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method);
	}

	public static void invokeOnResume(CocosPlayPluginMetaInfo pluginMetaInfo) {
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(pluginMetaInfo.getPluginClass(), "onResume");
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method);
	}

	public static void invokeOnPause(CocosPlayPluginMetaInfo pluginMetaInfo) {
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(pluginMetaInfo.getPluginClass(), "onPause");
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method);
	}

	public static void invokeOnStop(CocosPlayPluginMetaInfo pluginMetaInfo) {
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(pluginMetaInfo.getPluginClass(), "onStop");
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method);
	}

	public static void invokeOnDestory(CocosPlayPluginMetaInfo pluginMetaInfo) {
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(pluginMetaInfo.getPluginClass(), "onDestroy");
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method);
	}

	public static void invokeOnActivityResult(CocosPlayPluginMetaInfo pluginMetaInfo,
			int requestCode, int resultCode, Intent data) {
		// Reflection matches parameter types exactly, so the lookup uses int.class rather than
		// Integer.class, in the order int, int, Intent. The arguments are boxed when invoked.
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(pluginMetaInfo.getPluginClass(),
				"onActivityResult", int.class, int.class, Intent.class);
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method, requestCode, resultCode, data);
	}

	public static void invokeOnWindowFocusChanged(CocosPlayPluginMetaInfo pluginMetaInfo,
			boolean hasFocus) {
		Method method = CocosPlayHostUtils.safeGetMethod(pluginMetaInfo.getPluginClass(),
				"onWindowFocusChanged", boolean.class);
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method, hasFocus);
	}

	public static boolean invokeOnKeyDown(CocosPlayPluginMetaInfo pluginMetaInfo,
			int keyCode, KeyEvent event) {
		Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(pluginMetaInfo.getPluginClass(),
				"onKeyDown", int.class, KeyEvent.class);
		// A missing or failing onKeyDown reports the key as not handled.
		if (method == null) return false;
		// A null or non-Boolean result also counts as not handled, because only Boolean.TRUE
		// compares equal.
		return Boolean.TRUE.equals(CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method, keyCode, event));
	}

	public static void invokeOnSaveInstanceState(CocosPlayPluginMetaInfo pluginMetaInfo,
			Bundle outState) {
		Method method = CocosPlayHostUtils.safeGetMethod(pluginMetaInfo.getPluginClass(),
				"onSaveInstanceState", Bundle.class);
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method, outState);
	}

	public static void invokeOnRestoreInstanceState(CocosPlayPluginMetaInfo pluginMetaInfo,
			Bundle savedInstanceState) {
		Method method = CocosPlayHostUtils.safeGetMethod(pluginMetaInfo.getPluginClass(),
				"onRestoreInstanceState", Bundle.class);
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method, savedInstanceState);
	}

	public static void invokeOnNewIntent(CocosPlayPluginMetaInfo pluginMetaInfo, Intent intent) {
		Method method = CocosPlayHostUtils.safeGetMethod(pluginMetaInfo.getPluginClass(),
				"onNewIntent", Intent.class);
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method, intent);
	}

	public static void invokeOnResumeFragments(CocosPlayPluginMetaInfo pluginMetaInfo) {
		Method method = CocosPlayHostUtils.safeGetMethod(pluginMetaInfo.getPluginClass(),
				"onResumeFragments");
		if (method == null) return;
		CocosPlayHostUtils.safeInvokeMethod(pluginMetaInfo.getPluginObject(), method);
	}

	/**
	 * Builds a CocosPlayPluginInstrumentation from the host activity, the plugin context and the
	 * host's original Instrumentation, and stores it in the plugin's mInstrumentation. The field
	 * is resolved on Activity.class, so pluginObject must be an Activity. Otherwise set throws an
	 * unchecked IllegalArgumentException, which propagates to initPluginActivity.
	 */
	private static void injectInstrumentation(Activity activity, Object pluginObject,
			CocosPlayPluginContext pluginContext) throws IllegalAccessException {
		Field instrumentationField = CocosPlayHostUtils.safeGetField(Activity.class, "mInstrumentation");
		if (instrumentationField != null) {
			instrumentationField.setAccessible(true);
			Instrumentation value = (Instrumentation) instrumentationField.get(activity);
			instrumentationField.set(pluginObject, new CocosPlayPluginInstrumentation(activity, pluginContext, value));
		}
	}

	/**
	 * Gives the plugin a CocosPlayPluginWindow built from the plugin context and the host's
	 * Window. The host keeps its own mWindow, while the plugin's field holds the wrapper.
	 */
	private static void injectWindow(Activity activity, Object pluginObject,
			CocosPlayPluginContext pluginContext) throws IllegalAccessException {
		Field windowField = CocosPlayHostUtils.safeGetField(Activity.class, "mWindow");
		if (windowField != null) {
			windowField.setAccessible(true);
			Window value = (Window) windowField.get(activity);
			windowField.set(pluginObject, new CocosPlayPluginWindow(pluginContext, value));
		}
	}

	/**
	 * The field is resolved on the plugin class but read from the host activity, so it must be
	 * declared in a class that both objects extend. A field declared only in the plugin class
	 * makes get throw IllegalArgumentException, which is printed and ignored so the caller
	 * continues with the next field.
	 */
	public static void injectPluginActivityField(Activity activity, Class<?> clazz, Object pluginObject,
			String name) {
		Field field = CocosPlayHostUtils.safeGetField(clazz, name);
		if (field != null) {
			field.setAccessible(true);
			try {
				field.set(pluginObject, field.get(activity));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Service counterpart of the copying helper. It resolves the field on the plugin class and
	 * reads the value from the host service, with the same rule and the same error handling.
	 */
	public static void injectPluginServiceField(Service service, Class<?> clazz, Object pluginObject,
			String name) {
		Field field = CocosPlayHostUtils.safeGetField(clazz, name);
		if (field != null) {
			field.setAccessible(true);
			try {
				field.set(pluginObject, field.get(service));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This overload writes a supplied value instead of copying the host's. initPluginActivity uses
	 * it for mApplication and mComponent.
	 */
	public static void injectPluginActivityField(Activity activity, Class<?> clazz, Object pluginObject,
			String name, Object value) {
		Field field = CocosPlayHostUtils.safeGetField(clazz, name);
		if (field != null) {
			field.setAccessible(true);
			try {
				field.set(pluginObject, value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This service overload writes a supplied value. initPluginService uses it for mApplication.
	 */
	public static void injectPluginServiceField(Service service, Class<?> clazz, Object pluginObject,
			String name, Object value) {
		Field field = CocosPlayHostUtils.safeGetField(clazz, name);
		if (field != null) {
			field.setAccessible(true);
			try {
				field.set(pluginObject, value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

}
