/*
 * Loads an activity class from a plugin dex file and forwards the lifecycle to it by reflection,
 * like CocosProxyActivity but built on ActivityGroup, so the plugin gets an ActivityGroup in
 * setProxy. onCreate reads the dex path and target class from the intent, sets up CocosProxyApp,
 * builds the plugin activity, caches its lifecycle methods and calls its onCreate. Each host
 * callback then invokes the cached method when present. Unlike CocosProxyActivity, it never checks
 * that the dex file exists and searches lifecycle methods on the plugin class alone. It also adds
 * no extra steps to onResume, onPause or onBackPressed.
 */
package com.cyledor.cocosplay;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;

import com.cyledor.cocosplay.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class CocosProxyActivityGroup extends ActivityGroup{
	
	/**
	 * Null until initOnce returns; the overridden getters fall back to the host's values while it
	 * is null.
	 */
	private CocosProxyApp mProxyApp;
	private String mClass;
	// 主程序代理类的生命周期函数名和对应Method实例的缓存集合，避免在反射调用时重复获取。
	private HashMap<String, Method> mActivityLifeCircleMethods
		= new HashMap<String, Method>();
	// 插件程序被代理的类，即代理类调用的实际类对象。
	private Activity mRemoteActivity; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		String dexPath = getIntent().getStringExtra("extra.dex.path");
		mClass = getIntent().getStringExtra("extra.class");
		// dexPath is passed on without checking that the file exists, and the host's own loader is
		// given through super.
		mProxyApp = CocosProxyApp.initOnce(this, dexPath, super.getClassLoader());
		if (mClass == null) {
			launchTargetActivity(); // just launch the default activity for cpk plugin
		}else {
			launchTargetActivity(mClass); // launch the specific activity for cpk plugin
		}
	}
	
	protected void launchTargetActivity() {
		launchTargetActivity(mProxyApp.getLaunchActivityClassName());
	}
	
	protected void launchTargetActivity(String className) {
		try {
			Class<?> activityClass = mProxyApp.getActivityClass(className);
			Constructor<?> constructor = activityClass.getConstructor();
			Object instance = constructor.newInstance();
			setRemoteActivity(instance);
			initLifeCircleMethods(activityClass);

			// The plugin class needs a public setProxy(ActivityGroup, String); a class that only
			// has the Activity signature fails here, and the proxy shows the toast and finishes.
			Method setProxy = activityClass.getMethod("setProxy",
					new Class[] { ActivityGroup.class, String.class });
			setProxy.setAccessible(true);
			setProxy.invoke(instance, new Object[] { this,mProxyApp.getDexPath()});

			// The plugin's declared orientation is set before its onCreate builds views.
			int screenOrientation = mProxyApp.getActivityScreenOrientation(className);
			setRequestedOrientation(screenOrientation);

			// A plugin class that doesn't declare onCreate(Bundle) leaves null here, so invoke
			// throws inside the try and the proxy finishes.
			Method onCreate = mActivityLifeCircleMethods.get("onCreate");
			Bundle args = new Bundle();
			args.putInt("extra.from", CocosConstants.TYPE_PLUGIN);
			args.putString("extra.package", mProxyApp.getPackageName());
			onCreate.invoke(instance, new Object[]{args});
			
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(this, "未找到游戏资源");
			finish();
		}
	}
	
	protected void initLifeCircleMethods(Class<?> remoteActivityClass) {
		String[] methodNames = new String[]{
				"onRestart",
				"onStart",
				"onResume",
				"onPause",
				"onStop",
				"onDestroy",
				"onBackPressed"
		};
		for (String methodName : methodNames) {
			Method method = null;
			try {
				// Only methods the plugin class declares itself are found; an inherited override
				// stays null, and that callback is not forwarded.
				method = remoteActivityClass.getDeclaredMethod(methodName);
				method.setAccessible(true);
			} catch (NoSuchMethodException e) {
				// don't care of the exception here, for the life cycle method
				// is not require to declared
			}
			mActivityLifeCircleMethods.put(methodName, method);
		}
		Method method = null;
		try {
			method = remoteActivityClass.getDeclaredMethod("onCreate",
					new Class[] { Bundle.class });
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		mActivityLifeCircleMethods.put("onCreate", method);
		method = null;
		try {
			// onActivityResult is cached only when the plugin class declares it itself.
			method = remoteActivityClass.getDeclaredMethod("onActivityResult",
					new Class[] { int.class, int.class, Intent.class });
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			
		}
		//由于onActivityResult()是程序运行后才需要响应使用到的事件，其存在与否并不是决定activity是否能正常使用的因素，所以进行null判断
		if (method != null) {
			mActivityLifeCircleMethods.put("onActivityResult", method);
		}
	}
	
	protected void setRemoteActivity(Object remoteActivity) {
		try {
			mRemoteActivity = (Activity) remoteActivity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public AssetManager getAssets() {
		// Plugin assets win once mProxyApp exists and supplies them; otherwise the host's are
		// used.
		AssetManager ret = mProxyApp == null ? null : mProxyApp.getAssets();
		return ret == null ? super.getAssets() : ret;
	}
	
	@Override
	public Resources getResources() {
		Resources ret = mProxyApp == null ? null : mProxyApp.getResources();
		return ret == null ? super.getResources() : ret;
	}
	
	/**
	 * Returns the host package's own assets, skipping the plugin override.
	 */
	public AssetManager getParentAssets(){
		return super.getAssets();
	}
	
	public Resources getParentResources(){
		return super.getResources();
	}
	
	@Override
	public Resources.Theme getTheme() {
		Resources.Theme ret = mProxyApp == null ? null : mProxyApp.getTheme();
		return ret == null ? super.getTheme() : ret;
	}
	
	@Override
	public ApplicationInfo getApplicationInfo() {
		ApplicationInfo ret = mProxyApp == null ? null : mProxyApp.getApplicationInfo();
		return ret == null ? super.getApplicationInfo() : ret;
	}
	
	@Override
	public ClassLoader getClassLoader() {
		// After onCreate sets mProxyApp, classes load through the plugin dex loader.
		return mProxyApp == null ? super.getClassLoader() : mProxyApp.getDexClassLoader();
	}
	
	@Override
	public String getPackageName() {
		PackageInfo info = mProxyApp == null ? null : mProxyApp.getPackageInfo();
		// Reports the plugin's package name only off the main thread and only for one specific
		// plugin package; otherwise it reports the host's.
		if(info != null && Looper.myLooper() != Looper.getMainLooper()){
			if(info.packageName.equals("com.hz.game.cd")){
				return info.packageName;
			}else{
				return super.getPackageName();
			}
		}else{
			return super.getPackageName();
		}
	}
	
	public String getPluginPackageName(){
		return mProxyApp.getPackageName();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Method onActivityResult = mActivityLifeCircleMethods.get("onActivityResult");
		if(onActivityResult != null){
			try {
				// The plugin handles the result before super does.
				onActivityResult.invoke(mRemoteActivity, new Object[]{requestCode, resultCode, data});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		// The host's super runs before the plugin's onStart, onRestart and onResume, and after its
		// onPause, onStop and onDestroy.
		super.onStart();
		Method onStart = mActivityLifeCircleMethods.get("onStart");
		if(onStart != null){
			try {
				onStart.invoke(mRemoteActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Method onRestart = mActivityLifeCircleMethods.get("onRestart");
		if(onRestart != null){
			try {
				onRestart.invoke(mRemoteActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No delayed redraw follows here, unlike CocosProxyActivity.onResume.
		Method onResume = mActivityLifeCircleMethods.get("onResume");
		if(onResume != null){
			try {
				onResume.invoke(mRemoteActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		Method onPause = mActivityLifeCircleMethods.get("onPause");
		if(onPause != null){
			try {
				onPause.invoke(mRemoteActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		Method onStop = mActivityLifeCircleMethods.get("onStop");
		if(onStop != null){
			try {
				onStop.invoke(mRemoteActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Method onDestroy = mActivityLifeCircleMethods.get("onDestroy");
		if(onDestroy != null){
			try {
				onDestroy.invoke(mRemoteActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The host's super.onBackPressed always runs after the plugin's handler, with no package
		// exception.
		Method onBackPressed = mActivityLifeCircleMethods.get("onBackPressed");
		if(onBackPressed != null){
			try {
				onBackPressed.invoke(mRemoteActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onBackPressed();
	}
}
