/*
 * A Context for code loaded from a plugin APK. It wraps the host's application context, answers
 * getClassLoader with the loader passed in, and builds Resources, Theme, ApplicationInfo and
 * ContentResolver lazily from the file at mDexPath. Each of these is built on first access and
 * then kept. Starting activities and starting, stopping, binding and unbinding services all go to
 * CocosPlayHostDispatcher, along with the host base context and the plugin's paths. Two static
 * maps, keyed by dexPath, let every context and activity manager of one plugin share a single
 * class loader and a single parsed package.
 */
package com.cyledor.cocosplay.host.plugin.context;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageParser;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.cyledor.cocosplay.host.HostContentResolver;
import com.cyledor.cocosplay.host.invocation.CocosPlayHostDispatcher;
import com.cyledor.cocosplay.host.plugin.metadata.CocosPlayPluginPackage;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 插件的Context：基础Context为宿主Application，类载入器、资源、主题来自插件APK，
 * 启动Activity和Service经由CocosPlayHostDispatcher转给宿主代理组件
 */
public class CocosPlayPluginContext extends ContextWrapper {
    /** 每个dexPath一个类载入器 */
    private static Map<String, DexClassLoader> sClassLoaders = new HashMap<String, DexClassLoader>();
    /** 每个dexPath一份解析结果 */
    private static Map<String, CocosPlayPluginPackage> sPluginPackages = new HashMap<String, CocosPlayPluginPackage>();

    /**
     * These are fixed at construction and passed unchanged to every dispatcher call.
     */
    protected String mDexPath, mDexOptPath, mLibPath, mPluginPackageName;
    private ClassLoader mClassLoader;
    private Resources mResources;
    private Resources.Theme mTheme;
    private ApplicationInfo mApplicationInfo;
    private ContentResolver mContentResolver;

    public CocosPlayPluginContext(Context base, int type, String dexPath, String dexOptPath, String libPath,
            String pluginPackageName, ClassLoader classLoader) {
        // The application context is stored even when an activity is passed in, so this wrapper
        // never holds an activity.
        super(base.getApplicationContext());
        mDexPath = dexPath;
        mDexOptPath = dexOptPath;
        mLibPath = libPath;
        mPluginPackageName = pluginPackageName;
        // The loader is taken as given rather than from the static cache; the caller decides which
        // loader this context reports.
        mClassLoader = classLoader;
    }

    /**
     * Synchronized, so two callers for the same dexPath get one loader. Once a loader exists, the
     * dexOptPath, libPath and parent of later calls are ignored.
     */
    public static synchronized DexClassLoader getClassLoader(String dexPath, String dexOptPath, String libPath,
            ClassLoader parent) {
        DexClassLoader classLoader = sClassLoaders.get(dexPath);
        if (classLoader == null) {
            classLoader = new CocosPlayPluginClassLoader(dexPath, dexOptPath, libPath, parent);
            sClassLoaders.put(dexPath, classLoader);
        }
        return classLoader;
    }

    /**
     * Uses the same caching pattern: each dexPath is parsed once and then shared, for example with
     * CocosPlayHostLocalActivityManager when it checks activity classes.
     */
    public static synchronized CocosPlayPluginPackage getPluginPackage(String dexPath) {
        CocosPlayPluginPackage pluginPackage = sPluginPackages.get(dexPath);
        if (pluginPackage == null) {
            pluginPackage = new CocosPlayPluginPackage(dexPath);
            sPluginPackages.put(dexPath, pluginPackage);
        }
        return pluginPackage;
    }

    @Override
    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    @Override
    public AssetManager getAssets() {
        // Goes through getResources, so the plugin's assets are loaded first if they are not
        // loaded yet.
        return getResources().getAssets();
    }

    @Override
    public Resources getResources() {
        // If the plugin assets fail to load, the host's Resources are cached in their place for
        // good, because the field is then non-null and loading is never tried again.
        if (mResources == null) {
            loadPluginResources();
        }
        return mResources;
    }

    @Override
    public Resources.Theme getTheme() {
        if (mTheme == null) {
            // The new theme is made from the plugin's resources and seeded with the host's theme
            // attributes through setTo.
            mTheme = getResources().newTheme();
            mTheme.setTo(getBaseContext().getTheme());
        }
        return mTheme;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        // When the parsed package is null, the host's info is returned without caching it, so each
        // later call tries again.
        if (mApplicationInfo == null) {
            PackageParser.Package pkg = getPluginPackage(mDexPath).getPackage();
            if (pkg == null) {
                return super.getApplicationInfo();
            }
            mApplicationInfo = new CocosPlayPluginApplicationInfo(this, pkg.applicationInfo, mDexPath, mLibPath);
        }
        return mApplicationInfo;
    }

    @Override
    public ContentResolver getContentResolver() {
        // Built on first use and kept, so every caller shares one resolver per context.
        if (mContentResolver == null) {
            mContentResolver = createContentResolver();
        }
        return mContentResolver;
    }

    /**
     * Subclasses can override this to supply another resolver; getContentResolver caches whatever
     * this returns.
     */
    protected ContentResolver createContentResolver() {
        return new HostContentResolver(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every component call hands the dispatcher the host application context plus the plugin's
        // paths, never this wrapper.
        CocosPlayHostDispatcher.startActivity(getBaseContext(), mDexPath, mDexOptPath, mLibPath, mPluginPackageName,
                intent, -1, false);
    }

    @Override
    public ComponentName startService(Intent service) {
        return CocosPlayHostDispatcher.startService(getBaseContext(), mDexPath, mDexOptPath, mLibPath,
                mPluginPackageName, service);
    }

    @Override
    public boolean stopService(Intent service) {
        return CocosPlayHostDispatcher.stopService(getBaseContext(), mDexPath, mDexOptPath, mLibPath,
                mPluginPackageName, service);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return CocosPlayHostDispatcher.bindService(getBaseContext(), mDexPath, mDexOptPath, mLibPath,
                mPluginPackageName, service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Unbinding needs only the connection; no plugin paths are passed.
        CocosPlayHostDispatcher.unBindService(getBaseContext(), conn);
    }

    /**
     * 与CocosProxyApp.loadProxyAppResources相同：用插件APK建AssetManager和Resources
     */
    private void loadPluginResources() {
        AssetManager assetManager = null;
        try {
            // AssetManager's no-argument constructor and addAssetPath are hidden platform API, so
            // they are reached by reflection; any failure falls through to the host fallback
            // below.
            assetManager = AssetManager.class.newInstance();
            Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, mDexPath);
        } catch (Exception e) {
            e.printStackTrace();
            assetManager = null;
        }
        // Display metrics and configuration come from the host, so plugin resources resolve for
        // the same screen and locale as the host's.
        Resources res = getBaseContext().getResources();
        // Without the plugin's assets, the host's resources stand in.
        mResources = assetManager == null ? res : new Resources(assetManager, res.getDisplayMetrics(), res.getConfiguration());
    }
}
