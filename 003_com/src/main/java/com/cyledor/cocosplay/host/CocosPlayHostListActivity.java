/*
 * Runs a plugin ListActivity inside this host list activity. startPluginActivity loads the plugin
 * class through mDexClassLoader, creates an instance and fills its framework fields by reflection,
 * so it can work without being created by the system. Most fields are handed to
 * CocosPlayHostInvoke by name. The window and instrumentation are taken from this host and wrapped
 * in plugin-aware versions built on the plugin context. After injection, the launch intent is
 * unwrapped, the plugin's orientation is applied to the host and the plugin's onCreate is invoked.
 * Service and activity requests from the plugin go back through CocosPlayHostDispatcher with this
 * host's dex, opt and lib paths.
 */
package com.cyledor.cocosplay.host;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Parcelable;
import android.view.Window;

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

public class CocosPlayHostListActivity extends CocosPlayHostBaseListActivity {
    /**
     * Static, so one package-info manager serves every instance of this class and its subclasses
     * for theme and orientation lookups.
     */
    private static CocosPlayPluginPackageInfoMgr sProxyPackageInfoMgr= new CocosPlayPluginPackageInfoMgr();

    /**
     * Set by startPluginActivity once the plugin class has been instantiated and before any field
     * is injected; null until then. It is what getPluginActivity returns to a child's
     * injectParent.
     */
    private Activity mPluginActivity;

    @Override
    public void injectList(Activity activity) {
        // No explicit value is passed here, unlike mApplication, mParent and mComponent, which
        // pass the value to store.
        CocosPlayHostInvoke.injectPluginActivityField(this,activity.getClass(), activity, "mList");
    }

    @Override
    public void injectApplication(Activity activity, Application application) {
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mApplication",application);
    }

    @Override
    public void injectBaseContext(Activity activity, Context context) {
        // The lookup also searches superclasses, because the plugin class need not override
        // attachBaseContext itself. setAccessible is required because the method is protected.
        // Reflection failures are only printed, so a plugin left without a base context fails
        // later, on first use, not here.
        final Method attachBaseContextMethod = CocosPlayHostUtils.safeGetSelfOrSuperMethod(activity.getClass(), "attachBaseContext", Context.class);
        if (attachBaseContextMethod != null) {
            attachBaseContextMethod.setAccessible(true);
            try {
                attachBaseContextMethod.invoke(activity, context);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void injectActivityInfo(Activity activity) {
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mActivityInfo");
    }

    @Override
    public void injectMainThread(Activity activity) {
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mMainThread");
    }

    @Override
    public void injectWindowManager(Activity activity) {
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mWindowManager");
    }

    @Override
    public void injectToken(Activity activity) {
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mToken");
    }

    @Override
    public void injectIndent(Activity activity) {
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mIdent");
    }

    @Override
    public void injectCurrentConfig(Activity activity) {
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mCurrentConfig");
    }

    @Override
    public void injectUiThread(Activity activity) {
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mUiThread");
    }

    @Override
    public void injectFragments(Activity activity) {
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mFragments");
    }

    @Override
    public void injectParent(Activity activity) {
        // getParent() is null when this activity is not embedded in a group, and then mParent is
        // left as it is. When there is a parent, the plugin's mParent becomes the parent's plugin
        // activity, not the host group, so the plugins see each other as parent and child.
        final CocosPlayHostActivityControlInterface proxyActivity = (CocosPlayHostActivityControlInterface) getParent();
        if (proxyActivity != null){
            final Activity parent = proxyActivity.getPluginActivity();
            CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mParent",parent);
        }
    }

    @Override
    public Activity getPluginActivity() {
        return mPluginActivity;
    }

    @Override
    public void injectWindow(Activity activity,CocosPlayPluginContext context) {
        // mWindow is looked up on Activity.class, where it is declared. The host's own window is
        // read from this and wrapped, so the plugin draws into the host's real window through the
        // plugin context.
        final Field windowField = CocosPlayHostUtils.safeGetField(Activity.class, "mWindow");

        if (windowField != null){
            windowField.setAccessible(true);
            try {
                final Window window =(Window) windowField.get(this);
                CocosPlayPluginWindow pluginWindow = new CocosPlayPluginWindow(context,window);
                windowField.set(activity, pluginWindow);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } // end try catch
        }
    }

    @Override
    public void injectV2Context(Activity activity,CocosPlayPluginContext context) {
        // Three optional hooks, each skipped when the plugin lacks it: setParentContext receives
        // this host, initContext receives the plugin context and mPluginPackageName receives the
        // host's package name. Each failure is printed and does not stop the next hook.
        final Method setParentContextMethod = CocosPlayHostUtils.safeGetMethod(activity.getClass(), "setParentContext", Activity.class);
        if(setParentContextMethod != null){
            try {
                setParentContextMethod.invoke(activity, this);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            } // end try catch
        }


        final Method initContextMethod = CocosPlayHostUtils.safeGetMethod(activity.getClass(), "initContext", Context.class);
        if(initContextMethod != null){
            try {
                initContextMethod.invoke(activity, context);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            } // end try catch
        }

        final Field pluginPackageNameField = CocosPlayHostUtils.safeGetField(activity.getClass(), "mPluginPackageName");
        if (pluginPackageNameField != null){
            pluginPackageNameField.setAccessible(true);
            try {
                pluginPackageNameField.set(activity, mPluginPackageName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } // end try catch
        }
    }

    @Override
    public void injectInstrumentation(Activity activity,CocosPlayPluginContext context) {
        // Like injectWindow: the host's Instrumentation is wrapped, so the plugin's lifecycle and
        // start calls pass through CocosPlayPluginInstrumentation, which also holds this host.
        final Field instrumentationField = CocosPlayHostUtils.safeGetField(Activity.class, "mInstrumentation");
        if (instrumentationField != null){
            instrumentationField.setAccessible(true);
            try {
                final Instrumentation instrumentation =(Instrumentation) instrumentationField.get(this);
                CocosPlayPluginInstrumentation pluginInstrumentation = new CocosPlayPluginInstrumentation(this, context, instrumentation);
                instrumentationField.set(activity, pluginInstrumentation);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } // end try catch
        }
    }

    @Override
    public void injectComponentName(Activity activity) {
        // The package comes from this host and the class name from the plugin. A plugin class
        // a.b.Main run in host package h gives component h/a.b.Main.
        final ComponentName componentName = new ComponentName(this, activity.getClass().getName());
        CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mComponent",componentName);
    }

    @Override
    public int getPluginActivityTheme() {
        // The theme is resolved from the plugin package at mDexPath for the plugin class name held
        // by the base class.
        return sProxyPackageInfoMgr.getActivityTheme(mHostActivity, mDexPath, mPluginActivityClassName);
    }

    @Override
    public ComponentName startPluginService(Intent intent) {
        // Each outgoing request sets extra.is.plugin.mode to false and passes this host's paths
        // and package name, so the dispatcher resolves the target within the same plugin package.
        // Unbinding takes no intent, so it sets no flag.
        intent.putExtra("extra.is.plugin.mode", false);
        return CocosPlayHostDispatcher.startService(this, mDexPath, mDexOptPath, mLibPath,mPluginPackageName, intent);
    }

    @Override
    public boolean stopPluginService(Intent intent) {
        intent.putExtra("extra.is.plugin.mode", false);
        return CocosPlayHostDispatcher.stopService(this, mDexPath, mDexOptPath, mLibPath,mPluginPackageName, intent);
    }

    @Override
    public void startPluginActivityForResult(Intent intent, int requestCode, boolean isForResult) {
        intent.putExtra("extra.is.plugin.mode", false);
        CocosPlayHostDispatcher.startActivity(this, mDexPath, mDexOptPath, mLibPath,mPluginPackageName, intent,requestCode,isForResult);
    }

    @Override
    public boolean bindPluginService(Intent intent, ServiceConnection conn, int flags){
        intent.putExtra("extra.is.plugin.mode", false);
        return CocosPlayHostDispatcher.bindService(this, mDexPath, mDexOptPath, mLibPath,mPluginPackageName, intent, conn, flags);
    }

    @Override
    public boolean unBindPluginService(ServiceConnection serviceConnection){
        return CocosPlayHostDispatcher.unBindService(this, serviceConnection);
    }

    @Override
    public void startPluginActivity(String appClassName, String className, Intent launchIntent){
        // Without a class name there is nothing to run, so the host closes at once.
        if(CocosPlayHostUtils.isEmpty(className)){
            finish();
            return;
        } // end if

        // This one context is shared by the Application setup, the base context, the window, the
        // instrumentation and the V2 hooks below.
        final CocosPlayPluginContext pluginContext = new CocosPlayPluginContext(CocosPlayHostListActivity.this,0, mDexPath, mDexOptPath, mLibPath,mPluginPackageName,mDexClassLoader);
        // The plugin Application is looked up by dex path. It is created from appClassName only
        // when no Application exists yet for that path.
        Application pluginApplication = CocosPlayHostApplication.getPluginApplication(mDexPath);

        try{
            if (pluginApplication == null){
                pluginApplication = CocosPlayHostApplication.initAndGetPluginApplication(pluginContext,appClassName, mDexPath);
            }
            final Class<?> activityClass = mDexClassLoader.loadClass(className);

            final Object instance = activityClass.getConstructor().newInstance();
            // The resolve info keeps the class and instance, which invokeOnCreate later receives
            // together with a null saved state.
            mCocosProxyResolveInfo.setPluginClass(activityClass);
            mCocosProxyResolveInfo.setPluginObject(instance);

            final Activity pluginActivity = (Activity) instance;
            mPluginActivity = pluginActivity;

            // injectV2Context runs last, so the plugin's initContext hook sees every other field
            // already set.
            injectList(pluginActivity);

            injectApplication(pluginActivity, pluginApplication);
            injectActivityInfo(pluginActivity);
            injectBaseContext(pluginActivity, pluginContext);
            injectWindow(pluginActivity,pluginContext);
            injectWindowManager(pluginActivity);
            injectParent(pluginActivity);
            injectComponentName(pluginActivity);
            injectCurrentConfig(pluginActivity);
            injectFragments(pluginActivity);
            injectIndent(pluginActivity);
            injectInstrumentation(pluginActivity,pluginContext);
            injectMainThread(pluginActivity);
            injectToken(pluginActivity);
            injectUiThread(pluginActivity);
            injectV2Context(pluginActivity,pluginContext);

            // A wrapped original intent under extra.plugin.intent takes precedence over the launch
            // intent. Setting the dex class loader on the extras lets Parcelable extras of plugin
            // classes be unmarshalled.
            final Parcelable targetIntent = launchIntent.getParcelableExtra("extra.plugin.intent");
            Intent intent = null;
            if (targetIntent != null){
                intent =(Intent)targetIntent;
            } else {
                intent =launchIntent;
            } // end if
            intent.setExtrasClassLoader(mDexClassLoader);
            mPluginActivity.setIntent(intent);

            // The orientation is read for the plugin class and set on the host, since the host
            // owns the real window.
            final int screenOrientation = sProxyPackageInfoMgr.getActivityScreenOrientation(this, mDexPath, className);
            this.setRequestedOrientation(screenOrientation);

            // call plugin activity's onCreate.
            CocosPlayHostInvoke.invokeOnCreate(mCocosProxyResolveInfo, null);
        }catch(Exception e){
            // Any failure, including a ClassCastException when the loaded class is not an
            // Activity, prints the trace and closes the host.
            e.printStackTrace();
            finish();
        } // end try catch
    }

}
