/*
 * Runs a plugin activity inside this FragmentActivity shell. onCreate reads the dex path,
 * optimized-dex path, native-library path and target class from the launching intent, builds a
 * DexClassLoader and reads the plugin package. It then applies the plugin theme and calls
 * startPluginActivity. Each later lifecycle callback first runs the framework's own handling and
 * then forwards to CocosPlayHostInvoke with the shared mCocosProxyResolveInfo. Back, touch and key
 * events are offered to the plugin object first, with the host's default as the fallback. Outgoing
 * activity and service intents that carry "extra.is.plugin.mode" go to the plugin launch methods
 * that subclasses implement, not to the system.
 */
package com.cyledor.cocosplay.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyledor.cocosplay.host.invocation.CocosPlayHostInvoke;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.metadata.CocosPlayPluginMetaInfo;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

/**
 * Activtity基类
 * 
 */

public abstract class CocosPlayHostBaseFragmentActivity extends FragmentActivity implements CocosPlayHostActivityControlInterface {
    
    /**
     * Set to this activity at the start of onCreate, so subclasses have a Context reference
     * without passing one around.
     */
    protected Context             mHostActivity               = null;
    
    protected CocosPlayHostApplication      mHostApplication            = null;

    /**
     * Built in parseRequest with this activity's loader as parent, so plugin code still resolves
     * host classes through delegation. onActivityResult reuses it to read result extras.
     */
    protected DexClassLoader      mDexClassLoader             = null;

    /**
     * Shared plugin descriptor, created empty in onCreate before any relay runs. Every lifecycle
     * forward and both reflective calls read its plugin class and plugin object from it.
     */
    protected CocosPlayPluginMetaInfo       mCocosProxyResolveInfo      = null;

    protected String              mDexPath                    = null;

    protected String              mPluginPackageName          = null;

    /**
     * Comes from "extra.class". When that extra is empty, parseRequest fills in the main activity
     * name derived from the parsed package.
     */
    protected String              mPluginActivityClassName    = null;

    protected String              mDexOptPath                 = null;

    protected String              mLibPath                    = null;

    /**
     * Application class name from the parsed plugin package. It stays null if parseRequest never
     * runs or finds no package.
     */
    protected String              mPluginApplicationClassName = null;

    /**
     * Set from getPluginActivityTheme and applied with setTheme before startPluginActivity, so the
     * plugin's views are inflated under that theme.
     */
    protected int                 mTheme                      = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHostActivity = this;
        
        mCocosProxyResolveInfo = new CocosPlayPluginMetaInfo();
        
        // parseRequest runs only when a launching intent exists. Otherwise every path and class
        // name stays null and startPluginActivity receives nulls.
        Intent intent = getIntent();
        if (intent != null) {
            parseRequest(intent);
        }
        
        // The theme is fetched after parseRequest, so an implementation that reads the parsed
        // package or class fields sees them filled in.
        mTheme = getPluginActivityTheme();
        setTheme(mTheme);
        
        // The app's Application must be a CocosPlayHostApplication. Any other Application class
        // throws ClassCastException here, before the plugin starts.
        mHostApplication = (CocosPlayHostApplication) getApplication();
        // Hands the resolved application and activity class names, plus the original intent with
        // its extras, to the subclass's startPluginActivity.
        startPluginActivity(mPluginApplicationClassName, mPluginActivityClassName, intent);
    }
    
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        CocosPlayHostInvoke.invokeOnResumeFragments(mCocosProxyResolveInfo);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result extras may hold Parcelable types that only the plugin dex defines. Setting the
        // plugin loader lets them be unmarshalled. With null data the step is skipped, but the
        // result is still forwarded.
        if (data != null) {
            data.setExtrasClassLoader(mDexClassLoader);
        }
        CocosPlayHostInvoke.invokeOnActivityResult(mCocosProxyResolveInfo, requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // getDeclaredMethod finds only an onBackPressed declared directly on the plugin class, not
        // an inherited one. setAccessible also lets protected or private declarations be called.
        // If no such method exists, or the call throws, the host's default back handling runs.
        try {
            Method m = mCocosProxyResolveInfo.getPluginClass().getDeclaredMethod("onBackPressed");
            m.setAccessible(true);
            m.invoke(mCocosProxyResolveInfo.getPluginObject());
        } catch (NoSuchMethodException e) {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CocosPlayHostInvoke.invokeOnDestory(mCocosProxyResolveInfo);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back and menu keys are offered to the plugin relay. A true result consumes the key.
        // A false result, or any other key, falls through to the framework's handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            boolean ret = CocosPlayHostInvoke.invokeOnKeyDown(mCocosProxyResolveInfo, keyCode, event);
            if (ret) {
                return ret;
            }
        }
        return super.onKeyDown(keyCode, event);
        
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CocosPlayHostInvoke.invokeOnNewIntent(mCocosProxyResolveInfo, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CocosPlayHostInvoke.invokeOnPause(mCocosProxyResolveInfo);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        CocosPlayHostInvoke.invokeOnPostCreate(mCocosProxyResolveInfo, savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CocosPlayHostInvoke.invokeOnReStart(mCocosProxyResolveInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CocosPlayHostInvoke.invokeOnRestoreInstanceState(mCocosProxyResolveInfo, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CocosPlayHostInvoke.invokeOnResume(mCocosProxyResolveInfo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CocosPlayHostInvoke.invokeOnSaveInstanceState(mCocosProxyResolveInfo, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CocosPlayHostInvoke.invokeOnStart(mCocosProxyResolveInfo);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CocosPlayHostInvoke.invokeOnStop(mCocosProxyResolveInfo);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Same reflective lookup as onBackPressed, taking a MotionEvent. True means the plugin
            // consumed the touch; false passes it to the host. A null return fails the unboxing,
            // so it lands in the generic catch, which also falls back to the host.
            Method m = mCocosProxyResolveInfo.getPluginClass().getDeclaredMethod("onTouchEvent", MotionEvent.class);
            m.setAccessible(true);
            boolean result = (Boolean) m.invoke(mCocosProxyResolveInfo.getPluginObject(), event);
            if (result) {
                return result;
            } else {
                return super.onTouchEvent(event);
            }
        } catch (NoSuchMethodException e) {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return super.onTouchEvent(event);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        CocosPlayHostInvoke.invokeOnWindowFocusChanged(mCocosProxyResolveInfo, hasFocus);
    }
    
    @Override
    public void startActivity(Intent intent) {
        // Plugin-mode launches use request code 0 and false as the third argument, which marks
        // them apart from real for-result launches. Intents without the extra reach the system
        // unchanged.
        boolean isPlugin = intent.getBooleanExtra("extra.is.plugin.mode", false);
        if (isPlugin) {
            startPluginActivityForResult(intent, 0, false);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same routing as startActivity, except the caller's request code is kept and the third
        // argument is true.
        boolean isPlugin = intent.getBooleanExtra("extra.is.plugin.mode", false);
        if (isPlugin) {
            startPluginActivityForResult(intent, requestCode, true);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }
    
    @Override
    public ComponentName startService(Intent service) {
        // Plugin-mode service intents go to the subclass's startPluginService, and its
        // ComponentName is returned in place of the system's.
        boolean isPlugin = service.getBooleanExtra("extra.is.plugin.mode", false);
        if (isPlugin) {
            return startPluginService(service);
        } else {
            return super.startService(service);
        }
    }

    @Override
    public boolean stopService(Intent service) {
        // Mirrors startService. The boolean from stopPluginService is returned as if the system
        // had stopped the service.
        boolean isPlugin = service.getBooleanExtra("extra.is.plugin.mode", false);
        if (isPlugin) {
            return stopPluginService(service);
        } else {
            return super.stopService(service);
        }
    }

    /**
     * The class loader is built from the raw extras before the package is parsed. If no package is
     * found, the package and application fields keep their earlier values and the activity name
     * stays whatever "extra.class" gave.
     */
    private void parseRequest(final Intent intent) {
        mDexPath = intent.getStringExtra("extra.dex.path");
        mDexOptPath = intent.getStringExtra("extra.dex.optpath");
        mLibPath = intent.getStringExtra("extra.lib.path");
        mPluginActivityClassName = intent.getStringExtra("extra.class");

        mDexClassLoader = CocosPlayPluginContext.getClassLoader(mDexPath, mDexOptPath, mLibPath, getClassLoader());

        PackageParser.Package pkg = CocosPlayPluginContext.getPluginPackage(mDexPath).getPackage();
        if (pkg == null) {
            return;
        }

        mPluginPackageName = pkg.packageName;
        mPluginApplicationClassName = pkg.applicationInfo.className;
        // Example: with no "extra.class" extra, the field is null, isEmpty returns true, and the
        // name CocosPlayHostUtils.getMainActivityName derives from pkg is used instead.
        if (CocosPlayHostUtils.isEmpty(mPluginActivityClassName)) {
            mPluginActivityClassName = CocosPlayHostUtils.getMainActivityName(pkg);
        }
    }
}
