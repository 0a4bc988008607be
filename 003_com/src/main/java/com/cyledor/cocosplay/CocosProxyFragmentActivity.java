/*
 * Hosts an activity class loaded from a game archive. It builds the shared CocosProxyApp for the
 * archive path in its intent and creates the target class by reflection. It then hands the target
 * this activity through setProxy and calls the target's onCreate. After that, each lifecycle
 * callback is forwarded by reflection to the target's own methods. Asset, resource, theme,
 * application-info and class-loader lookups answer from the archive once it is loaded and fall
 * back to the host's otherwise.
 */
package com.cyledor.cocosplay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.cyledor.cocosplay.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class CocosProxyFragmentActivity extends FragmentActivity {

	private CocosProxyApp mProxyApp;
	private Activity mRemoteActivity;
	/**
	 * Keyed by callback name; a null value means the target class does not declare that method
	 * itself, and the matching forwarder skips it.
	 */
	private HashMap<String, Method> mActivityLifeCircleMethods = new HashMap<String, Method>();
	private String mClass;

	protected void onCreate(Bundle savedInstanceState) {
		// Requested before any content is set, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		String dexPath = getIntent().getStringExtra("extra.dex.path");
		mClass = getIntent().getStringExtra("extra.class");
		// super.getClassLoader is the host's loader, and it becomes the parent of the archive's
		// loader.
		mProxyApp = CocosProxyApp.initOnce(this, dexPath, super.getClassLoader());
		// Without extra.class, the archive's launcher activity is started.
		if (mClass == null) {
			launchTargetActivity();
		} else {
			launchTargetActivity(mClass);
		}
	}

	protected void launchTargetActivity() {
		launchTargetActivity(mProxyApp.getLaunchActivityClassName());
	}

	/**
	 * The steps run in order: construct through the public no-argument constructor, record the
	 * instance, collect its callbacks, call setProxy, apply the orientation, then call the
	 * target's onCreate. Any failure shows a toast and finishes this activity, including a null
	 * class from getActivityClass or a target that does not declare its own onCreate.
	 */
	protected void launchTargetActivity(String className) {
		try {
			Class<?> clazz = mProxyApp.getActivityClass(className);
			Constructor<?> constructor = clazz.getConstructor();
			Object instance = constructor.newInstance();
			setRemoteActivity(instance);
			initLifeCircleMethods(clazz);

			Method setProxy = clazz.getMethod("setProxy", new Class<?>[] { Activity.class, String.class });
			setProxy.setAccessible(true);
			setProxy.invoke(instance, new Object[] { this, mProxyApp.getDexPath() });

			setRequestedOrientation(mProxyApp.getActivityScreenOrientation(className));

			Method onCreate = mActivityLifeCircleMethods.get("onCreate");

			Bundle extras = new Bundle();
			extras.putInt("extra.from", CocosConstants.TYPE_PLUGIN);
			extras.putString("extra.package", mProxyApp.getPackageName());
			// The target's onCreate receives a new bundle naming the plugin origin and the
			// package, not this activity's saved state.
			onCreate.invoke(instance, new Object[] { extras });
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(this, "未找到游戏资源");
			finish();
		}
	}

	/**
	 * getDeclaredMethod sees only methods the class itself declares, so callbacks inherited from a
	 * superclass are not forwarded.
	 */
	protected void initLifeCircleMethods(Class<?> clazz) {
		String[] names = { "onRestart", "onStart", "onResume", "onResumeFragments", "onPause", "onStop", "onDestroy" };

		Method method = null;
		for (String methodName : names) {
			method = null;
			try {
				method = clazz.getDeclaredMethod(methodName);
				method.setAccessible(true);
			} catch (NoSuchMethodException e) {

			}
			mActivityLifeCircleMethods.put(methodName, method);
		}

		method = null;
		try {
			method = clazz.getDeclaredMethod("onCreate", new Class[] { Bundle.class });
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		mActivityLifeCircleMethods.put("onCreate", method);

		method = null;
		try {
			method = clazz.getDeclaredMethod("onActivityResult", new Class[] { int.class, int.class, Intent.class });
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}
		if (method != null) {
			mActivityLifeCircleMethods.put("onActivityResult", method);
		}
	}

	/**
	 * An instance that is not an Activity leaves mRemoteActivity null; forwarded calls then throw
	 * inside their try blocks and are only logged.
	 */
	protected void setRemoteActivity(Object instance) {
		try {
			mRemoteActivity = (Activity) instance;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public AssetManager getAssets() {
		// Falls back to the host in two cases: mProxyApp is still null before onCreate assigns it,
		// or the archive's assets failed to load.
		AssetManager asset = mProxyApp == null ? null : mProxyApp.getAssets();
		return asset == null ? super.getAssets() : asset;
	}

	@Override
	public Resources getResources() {
		Resources resources = mProxyApp == null ? null : mProxyApp.getResources();
		return resources == null ? super.getResources() : resources;
	}

	/**
	 * Give plugin code access to the host's own assets and resources, which the overrides hide.
	 */
	public AssetManager getParentAssets() {
		return super.getAssets();
	}

	public Resources getParentResources() {
		return super.getResources();
	}

	@Override
	public Resources.Theme getTheme() {
		Resources.Theme theme = mProxyApp == null ? null : mProxyApp.getTheme();
		return theme == null ? super.getTheme() : theme;
	}

	@Override
	public ApplicationInfo getApplicationInfo() {
		ApplicationInfo appInfo = mProxyApp == null ? null : mProxyApp.getApplicationInfo();
		return appInfo == null ? super.getApplicationInfo() : appInfo;
	}

	@Override
	public ClassLoader getClassLoader() {
		// Once initialized, classes resolve through the archive's loader, whose parent is the host
		// loader.
		return mProxyApp == null ? super.getClassLoader() : mProxyApp.getDexClassLoader();
	}

	@Override
	public String getPackageName() {
		PackageInfo packageInfo = mProxyApp == null ? null : mProxyApp.getPackageInfo();
		// Returns the host's name on the main thread and whenever the archive was not parsed; off
		// the main thread it returns the archive's name only when that name equals the one literal
		// below.
		if (packageInfo == null || Looper.myLooper() == Looper.getMainLooper()) {
			return super.getPackageName();
		}
		String packageName = packageInfo.packageName;
		if (packageName.equals("com.hz.game.cd")) {
			return packageInfo.packageName;
		}

		return super.getPackageName();
	}

	/**
	 * 获取插件的包名
	 * 
	 * @return
	 */
	public String getPluginPackageName() {
		return mProxyApp.getPackageName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded before super, so the target sees the result first.
		Method onActivityResult = mActivityLifeCircleMethods.get("onActivityResult");
		if (onActivityResult != null) {
			try {
				onActivityResult.invoke(mRemoteActivity, requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	};

	@Override
	protected void onStart() {
		// Start-side callbacks run super first and then the target; the stop-side callbacks below
		// run the target first and then super.
		super.onStart();
		Method onStart = mActivityLifeCircleMethods.get("onStart");
		if (onStart != null) {
			try {
				onStart.invoke(mRemoteActivity, new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Method onRestart = mActivityLifeCircleMethods.get("onRestart");
		if (onRestart != null) {
			try {
				onRestart.invoke(mRemoteActivity, new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Method onResume = mActivityLifeCircleMethods.get("onResume");
		if (onResume != null) {
			try {
				onResume.invoke(mRemoteActivity, new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		Method onResumeFragments = mActivityLifeCircleMethods.get("onResumeFragments");
		if (onResumeFragments != null) {
			try {
				onResumeFragments.invoke(mRemoteActivity, new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		Method onPause = mActivityLifeCircleMethods.get("onPause");
		if (onPause != null) {
			try {
				onPause.invoke(mRemoteActivity, new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		Method onStop = mActivityLifeCircleMethods.get("onStop");
		if (onStop != null) {
			try {
				onStop.invoke(mRemoteActivity, new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Method onDestroy = mActivityLifeCircleMethods.get("onDestroy");
		if (onDestroy != null) {
			try {
				onDestroy.invoke(mRemoteActivity, new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
}
