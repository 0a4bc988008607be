/*
 * Holds the one shared state for running a game packaged as an archive file inside a host
 * activity. It keeps a class loader for the archive's code, an asset manager, resources and theme
 * built from the archive, and the package and application info parsed from it. initOnce is the
 * entry point and rebuilds all of this only when the archive path changes. It loads resources and
 * theme first, which needs the calling activity, and then builds the class loader. The proxy
 * activity reads the results through the package-private getters to stand in for the archive's own
 * context.
 */
package com.cyledor.cocosplay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.cyledor.cocosplay.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;

import dalvik.system.DexClassLoader;

public class CocosProxyApp {

    private String mDexPath;
    /**
     * Set only while _init runs, because setActivityTheme needs the calling activity's component
     * name; it is cleared afterwards.
     */
    private Activity mProxyActivity;
    private Context gContext;
    private ClassLoader mClassLoader;
    private ClassLoader mParentClassLoader;
    private AssetManager mAssetManager;
    private Resources mResources;
    private Resources.Theme mTheme;
    private PackageInfo mPackageInfo;
    private ApplicationInfo mApplicationInfo;

    /**
     * Single.
     */
    private static CocosProxyApp _instance;

    private CocosProxyApp() {
    }

    private static CocosProxyApp instance() {
        if (_instance == null) {
            _instance = new CocosProxyApp();
        }
        return _instance;
    }

    /**
     * Returns the shared instance after pointing it at dexPath; a repeat call with the same path
     * keeps the loader, resources and theme already built.
     */
    static CocosProxyApp initOnce(Activity activity, String dexPath, ClassLoader classLoader) {
        instance()._init(activity, dexPath, classLoader);
        return _instance;
    }

    AssetManager getAssets() {
        return mAssetManager;
    }

    String getPackageName() {
        return mPackageInfo.packageName;
    }

    Resources getResources() {
        return mResources;
    }

    Resources.Theme getTheme() {
        return mTheme;
    }

    ApplicationInfo getApplicationInfo() {
        return mApplicationInfo;
    }

    PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    String getDexPath() {
        return mDexPath;
    }

    ClassLoader getDexClassLoader() {
        return mClassLoader;
    }

    /**
     * Loads the class through the archive's loader; when the class cannot be found it prints the
     * stack trace and returns null.
     */
    Class<?> getActivityClass(String className) {
        Class<?> clazz = null;
        try {
            clazz = mClassLoader.loadClass(className);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clazz;
    }

    /**
     * Prefers the launcher activity that Utils finds in the archive, and falls back to the first
     * activity declared in the parsed package info.
     */
    String getLaunchActivityClassName() {
        String launcherActivityClassName = Utils.getMainActivityFromArchivePackage(mDexPath);
        if (launcherActivityClassName == null) {
            launcherActivityClassName = mPackageInfo.activities[0].name;
        }
        return launcherActivityClassName;
    }

    /**
     * Matches class names ignoring case and returns -1 when no activity matches; -1 is Android's
     * value for an unspecified orientation.
     */
    int getActivityScreenOrientation(String className) {
        int screenOrientation = -1;
        ActivityInfo[] infos = mPackageInfo.activities;
        for (ActivityInfo info : infos) {
            if (info.name.equalsIgnoreCase(className)) {
                screenOrientation = info.screenOrientation;
                break;
            }
        }
        return screenOrientation;
    }

    private void _init(Activity activity, String dexPath, ClassLoader classLoader) {
        // An unchanged path skips all setup, so the first caller's activity theme stays in effect
        // for later proxy activities.
        if (dexPath.equals(mDexPath)) {
            return;
        }
        mProxyActivity = activity;
        gContext = activity.getApplicationContext();
        mDexPath = dexPath;
        mParentClassLoader = classLoader;
		
        loadProxyAppResources();
        initProxyAppClassLoader();
        // The activity is needed only for its theme here; the singleton does not keep it.
        mProxyActivity = null;
    }

    private void initProxyAppClassLoader() {
        File dexOutputDir = gContext.getDir("dex", Context.MODE_PRIVATE);
        String dexOutputPath = dexOutputDir.getAbsolutePath();
        // Optimized code goes to the app-private dex directory and no native library path is
        // given; with the host loader as parent, the archive's classes resolve shared classes
        // through the host by normal parent delegation.
        mClassLoader = new DexClassLoader(mDexPath, dexOutputPath, null, mParentClassLoader);
    }

    private void loadProxyAppResources() {
        try {
            // The asset manager is created by reflection and pointed at the archive through
            // addAssetPath; if any step throws, mAssetManager keeps its earlier value.
            AssetManager asset = AssetManager.class.newInstance();
            Method addAssetPath = asset.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.invoke(asset, mDexPath);
            mAssetManager = asset;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without the plugin's assets, the proxy activities keep the host's resources and theme.
        if (mAssetManager != null) {
            Resources res = gContext.getResources();
            // Uses the host's display metrics and configuration, so the archive's resources
            // resolve for the current screen.
            mResources = new Resources(mAssetManager, res.getDisplayMetrics(), res.getConfiguration());
            mTheme = mResources.newTheme();
            mTheme.setTo(gContext.getTheme());

            setActivityTheme();
        }

        int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                | PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES;
        mPackageInfo = gContext.getPackageManager().getPackageArchiveInfo(mDexPath, flags);
        if (mPackageInfo != null) {
            mApplicationInfo = mPackageInfo.applicationInfo;
            // The application info comes from the archive but carries the host's package name,
            // with both source paths set to the archive; if parsing returns null, the earlier
            // values stay.
            mApplicationInfo.packageName = gContext.getPackageName();
            mApplicationInfo.sourceDir = mDexPath;
            mApplicationInfo.publicSourceDir = mDexPath;
        }
    }

    private void setActivityTheme() {
        // Theme precedence is the proxy activity's declared theme, then the host application's,
        // then android.R.style.Theme, where 0 means none is declared; applyStyle with force true
        // overrides attributes copied from the host theme.
        int themeResource = android.R.style.Theme;
        PackageManager packageManager = gContext.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(gContext.getPackageName(), 0);
            if (appInfo.theme > 0) {
                themeResource = appInfo.theme;
            }
            ActivityInfo activityInfo = packageManager.getActivityInfo(mProxyActivity.getComponentName(), 0);
            if (activityInfo.theme > 0) {
                themeResource = activityInfo.theme;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mTheme.applyStyle(themeResource, true);
    }
}
