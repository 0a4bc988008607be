/*
 * ActivityGroup-based host for a plugin activity that follows the same path as the plain host
 * activity. onCreate parses the launch extras, builds the plugin class loader, applies the plugin
 * theme and asks the subclass to start the plugin activity. Each later lifecycle callback calls
 * super and then forwards to the plugin through CocosPlayHostInvoke. Unlike the plain host, it
 * does not check the dex file first, and it handles back and key events itself instead of
 * deferring to a parent. Plugin-mode activity and service starts go to the subclass's plugin
 * methods.
 */
package com.cyledor.cocosplay.host;

import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyledor.cocosplay.host.invocation.CocosPlayHostInvoke;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.metadata.CocosPlayPluginMetaInfo;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

/**
 * ActivityGroup is deprecated in the Android SDK, so deprecation warnings are suppressed for the
 * whole class.
 */
@SuppressWarnings("deprecation")
public abstract class CocosPlayHostBaseActivityGroup extends ActivityGroup implements
        CocosPlayHostActivityGroupControlInterface {
    /**
     * Created once with the instance rather than in onCreate, and shared by every forwarding and
     * reflective call below.
     */
    protected CocosPlayPluginMetaInfo mCocosProxyResolveInfo = new CocosPlayPluginMetaInfo();

    protected DexClassLoader mDexClassLoader;
    protected CocosPlayHostApplication mHostApplication;
    protected Context mHostActivity;
    private int mTheme;

    protected String mDexPath,
            mDexOptPath,
            mLibPath,
            mPluginPackageName,
            mPluginApplicationClassName,
            mPluginActivityClassName;

    /** 生命周期相关开始 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHostActivity = this;
        Intent intent = getIntent();
        // The dex path is not checked for existence before parsing, unlike in the plain host
        // activity.
        parseRequest(intent);
        mTheme = getPluginActivityTheme();

        // 设置主题
        setTheme(mTheme);
        // The theme is set before the plugin activity is started, so it is already in place when
        // the plugin starts.
        startPluginActivity(mPluginApplicationClassName, mPluginActivityClassName, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Result extras may carry plugin-defined classes, so they are unparceled with the
            // plugin's class loader.
            data.setExtrasClassLoader(mDexClassLoader);
        }
        CocosPlayHostInvoke.invokeOnActivityResult(mCocosProxyResolveInfo,
                requestCode,
                resultCode,
                data);
    }

    @Override
    public void onBackPressed() {
        try {
            // Only an onBackPressed declared on the plugin class itself is found; a missing method
            // or any other failure falls back to the group's default handling.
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
        // There is no parent check here; BACK and MENU go to the plugin first, a true result
        // consumes the event, and all other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            boolean ret = CocosPlayHostInvoke.invokeOnKeyDown(mCocosProxyResolveInfo,
                    keyCode,
                    event);
            if (ret == true) {
                return ret;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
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
        // 注意：onRestoreInstanceState其实和oncreate是同样级别的；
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
            // A false result, a missing onTouchEvent on the plugin class or any reflective failure
            // ends in the default touch handler.
            Method m = mCocosProxyResolveInfo.getPluginClass().getDeclaredMethod("onTouchEvent", MotionEvent.class);
            m.setAccessible(true);
            boolean ret = ((Boolean) m.invoke(mCocosProxyResolveInfo.getPluginObject(), event)).booleanValue();
            if (ret) {
                return ret;
            } else {
                return super.onTouchEvent(event);
            }
        } catch (NoSuchMethodException e) {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onTouchEvent(event);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes are forwarded to the plugin through CocosPlayHostInvoke.
        CocosPlayHostInvoke.invokeOnWindowFocusChanged(mCocosProxyResolveInfo, hasFocus);
    }

    /** 生命周期相关结束 */

    /** 启动Activity相关开始 */
    @Override
    public void startActivity(Intent intent) {
        // A true plugin-mode flag routes the intent to the subclass with request code 0 and false
        // as the last argument.
        boolean isPlugin = intent.getBooleanExtra("extra.is.plugin.mode", false);

        if (isPlugin == true) {
            startPluginActivityForResult(intent, 0, false);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        boolean isPlugin = intent.getBooleanExtra("extra.is.plugin.mode", false);

        if (isPlugin == true) {
            // The caller's request code is passed through, with true as the last argument.
            startPluginActivityForResult(intent, requestCode, true);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public ComponentName startService(Intent service) {
        // Is the service inside the plugin itself?
        boolean isPlugin = service.getBooleanExtra("extra.is.plugin.mode", false);

        if (isPlugin == true) {
            // Plugin-mode services are started by the subclass, and its ComponentName is returned
            // unchanged.
            return startPluginService(service);
        } else {
            return super.startService(service);
        }
    }

    @Override
    public boolean stopService(Intent service) {
        // Is the service inside the plugin itself?
        boolean isPlugin = service.getBooleanExtra("extra.is.plugin.mode", false);

        if (isPlugin == true) {
            return stopPluginService(service);
        } else {
            return super.stopService(service);
        }
    }

    /** 启动Activity相关结束 */

    /** 工具方法开始 */
    private void parseRequest(Intent intent) {
        if (intent == null) {
            return;
        }

        mDexPath = intent.getStringExtra("extra.dex.path");
        mDexOptPath = intent.getStringExtra("extra.dex.optpath");
        mLibPath = intent.getStringExtra("extra.lib.path");
        mPluginActivityClassName = intent.getStringExtra("extra.class");

        // The plugin class loader comes from CocosPlayPluginContext, with this activity's own
        // class loader as the last argument.
        mDexClassLoader = CocosPlayPluginContext.getClassLoader(mDexPath,
                mDexOptPath,
                mLibPath,
                getClassLoader());

        // If the package lookup by dex path gives null, the package name, application class and
        // activity name from the manifest all stay unset.
        PackageParser.Package packageInfo = CocosPlayPluginContext.getPluginPackage(mDexPath).getPackage();
        if (packageInfo == null) {
            return;
        }
        mPluginPackageName = packageInfo.packageName;
        mPluginApplicationClassName = packageInfo.applicationInfo.className;

        // An explicit "extra.class" takes precedence; only an empty value falls back to the
        // manifest's main activity.
        if (CocosPlayHostUtils.isEmpty(mPluginActivityClassName) == false) {
            return;
        }
        mPluginActivityClassName = CocosPlayHostUtils.getMainActivityName(packageInfo);
    }
    /** 工具方法结束 */
}
