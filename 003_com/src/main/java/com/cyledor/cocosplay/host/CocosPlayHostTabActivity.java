/*
 * Hosts a plugin activity inside a tab activity. startPluginActivity loads the plugin class
 * through mDexClassLoader and builds a plugin context and Application. It then wires framework
 * state into the new instance with the inject methods and runs its onCreate through
 * CocosPlayHostInvoke. Most inject methods pass an Activity field name to
 * CocosPlayHostInvoke.injectPluginActivityField, while window, instrumentation, local activity
 * manager and V2 context are built here by reflection. Service and activity requests set
 * "extra.is.plugin.mode" to false and go to CocosPlayHostDispatcher with the host's dex,
 * optimized-dex and library paths and plugin package name. Reflection failures in inject methods
 * are printed and skipped, leaving that field as it was.
 */
package com.cyledor.cocosplay.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Parcelable;
import android.view.Window;

import com.cyledor.cocosplay.host.activitygroup.CocosPlayHostLocalActivityManager;
import com.cyledor.cocosplay.host.invocation.CocosPlayHostDispatcher;
import com.cyledor.cocosplay.host.invocation.CocosPlayHostInvoke;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginInstrumentation;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginWindow;
import com.cyledor.cocosplay.host.plugin.metadata.CocosPlayPluginPackageInfoMgr;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CocosPlayHostTabActivity extends CocosPlayHostBaseTabActivity {
	
	/**
	 * Plugin instance created by startPluginActivity; null until that call gets past construction,
	 * and exposed through getPluginActivity, which injectParent reads on the parent host.
	 */
	private Activity mPluginActivity;
	
	/**
	 * Static, so every instance shares one manager; only getPluginActivityTheme uses it.
	 */
	private static CocosPlayPluginPackageInfoMgr sProxyPackageInfoMgr = new CocosPlayPluginPackageInfoMgr();
	
	@SuppressWarnings("unchecked")
	@Override
	public void injectTabHost(Activity activity)
	{
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		// Only the field name is passed, so the value written is chosen inside
		// injectPluginActivityField, unlike injectApplication, which supplies its own value.
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mTabHost");
	}
	
	@Override
	public void injectLocalActivityManager(Activity activity)
	{
		// The field is looked up on ActivityGroup, so setting it on a plugin that is not an
		// ActivityGroup throws IllegalArgumentException, which is caught and printed.
		Field f = CocosPlayHostUtils.safeGetField(ActivityGroup.class, "mLocalActivityManager");
		if (f != null)
		{
			f.setAccessible(true);
			// Each call builds a new manager tied to this host and the plugin's dex, optimized-dex
			// and library paths and package name, replacing the manager the plugin built for
			// itself.
			CocosPlayHostLocalActivityManager lam = new CocosPlayHostLocalActivityManager(this, activity, true,
					mDexPath,mDexOptPath,mLibPath, mPluginPackageName);
			try {
				f.set(activity, lam);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void injectApplication(Activity activity, Application application) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mApplication", application);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void injectBaseContext(Activity activity, Context context) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		// attachBaseContext is searched on the plugin class and its superclasses; invoking it with
		// the plugin context makes that the plugin's base Context, and if it is not found the
		// plugin keeps none.
		Method attachBaseContext = CocosPlayHostUtils.safeGetSelfOrSuperMethod(c, "attachBaseContext", Context.class);
		if(attachBaseContext != null){
			attachBaseContext.setAccessible(true);
			try {
				attachBaseContext.invoke(activity, context);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void injectActivityInfo(Activity activity) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mActivityInfo");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void injectMainThread(Activity activity) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mMainThread");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void injectWindowManager(Activity activity) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mWindowManager");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void injectToken(Activity activity) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mToken");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void injectIndent(Activity activity) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		// The field written is mIdent, whatever the method name says.
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mIdent");
	}
	@SuppressWarnings("unchecked")
	@Override
	public void injectCurrentConfig(Activity activity) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mCurrentConfig");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void injectUiThread(Activity activity) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mUiThread");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void injectFragments(Activity activity) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mFragments");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void injectParent(Activity activity) {
		// The parent must implement CocosPlayHostActivityControlInterface or this cast throws;
		// with no parent, the plugin's mParent is left untouched.
		CocosPlayHostActivityControlInterface parent = (CocosPlayHostActivityControlInterface) this.getParent();
		if(parent != null){
			@SuppressWarnings("rawtypes")
			Class c = activity.getClass();
			// mParent becomes the parent host's plugin activity, not the parent host, so plugin
			// code walking up its parents sees plugin activities.
			CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mParent", parent.getPluginActivity());
		}
	}
	

	@Override
	public Activity getPluginActivity() {
		return mPluginActivity;
	}
	

	@Override
	public void injectWindow(Activity activity,CocosPlayPluginContext context) {
		Field f = CocosPlayHostUtils.safeGetField(Activity.class, "mWindow");
		if(f != null){
			f.setAccessible(true);
			try {
				// The window is read from this host, so the host needs its own window before the
				// call; the plugin gets a CocosPlayPluginWindow wrapping it with the plugin
				// context.
				Window window = (Window) f.get(this);
				CocosPlayPluginWindow pluginWindow = new CocosPlayPluginWindow(context,window);
				f.set(activity, pluginWindow);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void injectInstrumentation(Activity activity, CocosPlayPluginContext context) {
		Field f = CocosPlayHostUtils.safeGetField(Activity.class, "mInstrumentation");
		if(f != null){
			f.setAccessible(true);
			try {
				// As in injectWindow, the host's Instrumentation is wrapped, here together with
				// this host and the plugin context, and the wrapper replaces the plugin's
				// mInstrumentation.
				Instrumentation instrumentation = (Instrumentation) f.get(this);
				CocosPlayPluginInstrumentation cocosInstrumentation = new CocosPlayPluginInstrumentation(this, context,instrumentation);
				f.set(activity, cocosInstrumentation);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void injectV2Context(Activity activity,
			CocosPlayPluginContext context) {
		@SuppressWarnings("rawtypes")
		Class c = activity.getClass();
		// Optional hooks: a setParentContext(Activity) method on the plugin receives this host and
		// an initContext(Context) method receives the plugin context; each is skipped when not
		// found.
		Method setParentContext = CocosPlayHostUtils.safeGetMethod(c,"setParentContext",Activity.class);
		if(setParentContext != null){
			try {
				setParentContext.invoke(activity, this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		Method initContext = CocosPlayHostUtils.safeGetMethod(c,"initContext",Context.class);
		if(initContext != null){
			try {
				initContext.invoke(activity, context);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// When the plugin class has a field named mPluginPackageName, it is set to this host's
		// plugin package name.
		Field packageNameField = CocosPlayHostUtils.safeGetField(c, "mPluginPackageName");
		if(packageNameField != null){
			packageNameField.setAccessible(true);
			try {
				packageNameField.set(activity, mPluginPackageName);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void injectComponentName(Activity activity) {
		// Pairs this host's package, taken from this as the Context, with the plugin class name,
		// so getComponentName on the plugin reports its own class under the host package.
		ComponentName componentName = new ComponentName(this, activity.getClass().getName());
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Class c = activity.getClass();
		CocosPlayHostInvoke.injectPluginActivityField(this, c, activity, "mComponent", componentName);
	}
	
	@Override
	public int getPluginActivityTheme() {
		// The theme is looked up from the plugin package info by host activity, dex path and
		// plugin class name.
		return sProxyPackageInfoMgr.getActivityTheme(mHostActivity, mDexPath, mPluginActivityClassName);
	}

	@Override
	public ComponentName startPluginService(Intent service) {
		// Each forwarding call writes "extra.is.plugin.mode" into the caller's own intent before
		// dispatch, so the intent passed in is changed.
		service.putExtra("extra.is.plugin.mode", false);
		
		return CocosPlayHostDispatcher.startService(this,
				mDexPath,mDexOptPath,mLibPath, 
				mPluginPackageName, service);
	}

	@Override
	public boolean stopPluginService(Intent name) {
		name.putExtra("extra.is.plugin.mode", false);

		return CocosPlayHostDispatcher.stopService(this,
				mDexPath,mDexOptPath,mLibPath, 
				mPluginPackageName, name);
	}

	@Override
	public void startPluginActivityForResult(Intent intent, int requestCode,
			boolean isForResult) {
		intent.putExtra("extra.is.plugin.mode", false);
		CocosPlayHostDispatcher.startActivity(this,
				mDexPath,mDexOptPath,mLibPath, 
				mPluginPackageName, intent, 
				requestCode, isForResult);
	}

	@Override
	public boolean bindPluginService(Intent service, ServiceConnection conn,
			int flags) {
		service.putExtra("extra.is.plugin.mode", false);
		return CocosPlayHostDispatcher.bindService(this,
				mDexPath,mDexOptPath,mLibPath, 
				mPluginPackageName, service, conn, flags);
	}

	@Override
	public boolean unBindPluginService(ServiceConnection conn) {
		// Unbinding passes only the connection; no paths or package name are needed.
		return CocosPlayHostDispatcher.unBindService(this, conn);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startPluginActivity(String applicationClassName, String activityClassName, Intent launchIntent) {
		// An empty activity class name finishes the host at once, since there is nothing to load.
		if(CocosPlayHostUtils.isEmpty(activityClassName)){
			finish();
			return; 
		}
		
		// One plugin context, built on the shared dex class loader, is reused below for base
		// context, window, instrumentation and V2 context.
		CocosPlayPluginContext context = new CocosPlayPluginContext(this, 0,
				mDexPath,mDexOptPath,mLibPath, 
				mPluginPackageName, mDexClassLoader);
		
		// Plugin Applications are looked up by mDexPath; only when that lookup returns null is one
		// initialized from applicationClassName.
		Application application = CocosPlayHostApplication.getPluginApplication(mDexPath);
		try {
			if(application == null){
				application = CocosPlayHostApplication.initAndGetPluginApplication(context,applicationClassName, mDexPath);
			}
			
			@SuppressWarnings("rawtypes")
			Class pluginActivityClass = mDexClassLoader.loadClass(activityClassName);
			// The plugin activity needs a public no-argument constructor; otherwise the exception
			// reaches the catch below and the host finishes.
			Object pluginActivityObject = pluginActivityClass.getConstructor().newInstance();
			
			// The resolve info is filled before injection because invokeOnCreate below is driven
			// by it.
			mCocosProxyResolveInfo.setPluginClass(pluginActivityClass);	
			mCocosProxyResolveInfo.setPluginObject(pluginActivityObject);
			
			mPluginActivity = (Activity)pluginActivityObject;
			
			// All injection happens before setIntent and onCreate, so the plugin's onCreate
			// already finds these fields filled.
			injectTabHost(mPluginActivity);
			injectApplication(mPluginActivity, application);
			injectActivityInfo(mPluginActivity);
			injectBaseContext(mPluginActivity,context);
			injectWindow(mPluginActivity,context);
			injectWindowManager(mPluginActivity);
			injectParent(mPluginActivity);
			injectComponentName(mPluginActivity);
			injectCurrentConfig(mPluginActivity);
			injectFragments(mPluginActivity);
			injectIndent(mPluginActivity);
			injectInstrumentation(mPluginActivity,context);
			injectMainThread(mPluginActivity);
			injectToken(mPluginActivity);
			injectUiThread(mPluginActivity);
			injectLocalActivityManager(mPluginActivity);
			injectV2Context(mPluginActivity,context);
			
			Intent intent;
			// When the launch intent carries a nested intent under "extra.plugin.intent", the
			// plugin receives that inner intent; otherwise it receives the launch intent itself.
			Parcelable innerIntent = launchIntent.getParcelableExtra("extra.plugin.intent");
			if (innerIntent != null) {
				intent = (Intent) innerIntent;
			} else {
				intent = launchIntent;
			}
			// Extras are unparcelled with the plugin class loader so Parcelable classes defined in
			// the plugin can be resolved.
			intent.setExtrasClassLoader(mDexClassLoader);
			mPluginActivity.setIntent(intent);

			CocosPlayHostInvoke.invokeOnCreate(mCocosProxyResolveInfo,null);
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}
	}
}
