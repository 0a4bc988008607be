/*
 * Hosts a plugin ActivityGroup inside this proxy in the same way as the plain activity proxy,
 * using field injection, plugin context wrappers and dispatcher forwarding. The difference is
 * injectLocalActivityManager, which installs a CocosPlayHostLocalActivityManager in the plugin so
 * the group's embedded activities are also run from the plugin's paths and package. Here
 * mPluginActivity is set before the injections. The static package-info manager provides theme and
 * orientation.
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

public class CocosPlayHostActivityGroup extends CocosPlayHostBaseActivityGroup {
    // 获取插件apk信息管理者
    private static CocosPlayPluginPackageInfoMgr sProxyPackageInfoMgr = new CocosPlayPluginPackageInfoMgr();
    /**
     * Set at the start of injection in startPluginActivity, so getPluginActivity already returns
     * the plugin while the injectors run.
     */
    private Activity mPluginActivity;

    @Override
    public void injectLocalActivityManager(Activity target) {
        // The field is declared on ActivityGroup, so the plugin target has to be an ActivityGroup
        // subclass. Otherwise Field.set throws IllegalArgumentException, which is caught and
        // logged.
        Field localActivityManagerField = CocosPlayHostUtils.safeGetField(ActivityGroup.class, "mLocalActivityManager");
        if (localActivityManagerField != null) {
            localActivityManagerField.setAccessible(true);
            // The manager gets this proxy, the plugin, the flag true, and this proxy's dex,
            // optimized-dex and lib paths plus its package name, so the group's child activities
            // load from the same plugin.
            CocosPlayHostLocalActivityManager localActivityManager = new CocosPlayHostLocalActivityManager(this, target, true, mDexPath, mDexOptPath, mLibPath, mPluginPackageName);
            try {
                localActivityManagerField.set(target, localActivityManager);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void injectApplication(Activity target, Application application) {
        // Writes the plugin Application that startPluginActivity looked up or created.
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mApplication", application);
    }

    @Override
    public void injectBaseContext(Activity target, Context context) {
        // attachBaseContext is protected and declared on ContextWrapper, so the lookup searches
        // superclasses and access must be granted before calling it.
        Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(target.getClass(), "attachBaseContext", Context.class);
        if (method != null) {
            method.setAccessible(true);

            try {
                method.invoke(target, context);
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
    public void injectActivityInfo(Activity target) {
        // The helper chooses the value for mActivityInfo. The later single-argument injectors work
        // the same way for their own field names.
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mActivityInfo");
    }

    @Override
    public void injectMainThread(Activity target) {
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mMainThread");
    }

    @Override
    public void injectWindowManager(Activity target) {
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mWindowManager");
    }

    @Override
    public void injectToken(Activity target) {
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mToken");
    }

    @Override
    public void injectIndent(Activity target) {
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mIdent");
    }

    @Override
    public void injectCurrentConfig(Activity target) {
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mCurrentConfig");
    }

    @Override
    public void injectUiThread(Activity target) {
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mUiThread");
    }

    @Override
    public void injectFragments(Activity target) {
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mFragments");
    }

    @Override
    public void injectWindow(Activity target, CocosPlayPluginContext pluginContext) {
        // 通过反射获取宿主的mWindow域，然后生成pluginwindow插件对象，然后赋值给插件的这个域
        Field windowField = CocosPlayHostUtils.safeGetField(Activity.class, "mWindow");
        if (windowField != null) {
            windowField.setAccessible(true);
            try {
                // Wraps the proxy's own Window with the plugin context, so the plugin renders into
                // the proxy's window.
                Window windowObject = (Window) windowField.get(this);
                windowField.set(target, new CocosPlayPluginWindow(pluginContext, windowObject));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void injectInstrumentation(Activity target, CocosPlayPluginContext pluginContext) {
        // 通过反射获取宿主的mInstrumentation域，然后生成插件对象，并赋值给插件这个域
        Field instrumentationField = CocosPlayHostUtils.safeGetField(Activity.class, "mInstrumentation");
        if (instrumentationField != null) {
            instrumentationField.setAccessible(true);
            try {
                Instrumentation instrumentationObject = (Instrumentation) instrumentationField.get(this);
                // The wrapper holds this proxy, the plugin context and the host's original
                // Instrumentation, so the plugin's instrumentation calls go through the proxy.
                instrumentationField.set(target, new CocosPlayPluginInstrumentation(this, pluginContext, instrumentationObject));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void injectComponentName(Activity target) {
        // Uses the host package together with the plugin class name.
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mComponent", new ComponentName(this, target.getClass().getName()));
    }

    @Override
    public void injectV2Context(Activity target, CocosPlayPluginContext pluginContext) {
        // This hook is optional. If the plugin class has no setParentContext(Activity), the step
        // is skipped and injection goes on.
        Method method = CocosPlayHostUtils.safeGetMethod(target.getClass(), "setParentContext",
                Activity.class);
        if (method != null) {
            try {
                method.invoke(target, this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // initContext is optional too and receives the plugin context rather than the proxy.
        method = CocosPlayHostUtils.safeGetMethod(target.getClass(), "initContext",
                Context.class);
        if (method != null) {
            try {
                method.invoke(target, pluginContext);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // The plugin's mPluginPackageName is written only if its class declares that field.
        Field pluginPackageNameField = CocosPlayHostUtils.safeGetField(target.getClass(), "mPluginPackageName");
        if (pluginPackageNameField != null) {
            pluginPackageNameField.setAccessible(true);
            try {
                pluginPackageNameField.set(target, mPluginPackageName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getPluginActivityTheme() {
        // Looks up the theme using base-class fields rather than the name passed to
        // startPluginActivity.
        return sProxyPackageInfoMgr.getActivityTheme(mHostActivity, mDexPath, mPluginActivityClassName);
    }

    @Override
    public void injectParent(Activity target) {
        // Any parent activity is assumed to be a proxy implementing the control interface. The
        // plugin's mParent is set to that parent's plugin activity.
        CocosPlayHostActivityControlInterface parent = (CocosPlayHostActivityControlInterface) this.getParent();
        if (parent != null) {
            CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mParent", parent.getPluginActivity());
        }
    }

    @Override
    public Activity getPluginActivity() {
        return mPluginActivity;
    }

    @Override
    public ComponentName startPluginService(Intent service) {
        // Sets "extra.is.plugin.mode" to false and hands the intent to the dispatcher with this
        // proxy's paths and package name.
        service.putExtra("extra.is.plugin.mode", false);
        return CocosPlayHostDispatcher.startService(this, mDexPath, mDexOptPath, mLibPath, mPluginPackageName, service);
    }

    @Override
    public boolean stopPluginService(Intent service) {
        service.putExtra("extra.is.plugin.mode", false);
        return CocosPlayHostDispatcher.stopService(this, mDexPath, mDexOptPath, mLibPath, mPluginPackageName, service);
    }

    @Override
    public void startPluginActivityForResult(Intent intent, int requestCode, boolean isForResult) {
        // The request code and isForResult flag are passed to the dispatcher unchanged.
        intent.putExtra("extra.is.plugin.mode", false);
        CocosPlayHostDispatcher.startActivity(this, mDexPath, mDexOptPath, mLibPath, mPluginPackageName,
                intent, requestCode, isForResult);
    }

    @Override
    public boolean bindPluginService(Intent service, ServiceConnection conn, int flags) {
        service.putExtra("extra.is.plugin.mode", false);
        return CocosPlayHostDispatcher.bindService(this, mDexPath, mDexOptPath, mLibPath, mPluginPackageName, service, conn, flags);
    }

    @Override
    public boolean unBindPluginService(ServiceConnection conn) {
        // Unbinding needs only the connection.
        return CocosPlayHostDispatcher.unBindService(this, conn);
    }

    @Override
    public void startPluginActivity(String pluginApplicationClassName, String pluginActivityName, Intent intent) {
        // An empty activity name finishes the proxy without loading anything.
        if (CocosPlayHostUtils.isEmpty(pluginActivityName)) {
            finish();
            return;
        }

        CocosPlayPluginContext pluginContext = new CocosPlayPluginContext(this, 0, mDexPath, mDexOptPath, mLibPath,
                mPluginPackageName, this.mDexClassLoader);
        // The plugin Application is shared per dex path and created only if none is cached yet.
        Application pluginApplication = CocosPlayHostApplication.getPluginApplication(mDexPath);

        // The application may be new.
        try {
            if (pluginApplication == null) {
                pluginApplication = CocosPlayHostApplication.initAndGetPluginApplication(pluginContext, pluginApplicationClassName, mDexPath);
            }

            @SuppressWarnings("unchecked")
            Class<Activity> pluginClass = (Class<Activity>) mDexClassLoader.loadClass(pluginActivityName);
            // Needs a public no-argument constructor; if it is missing, the catch below finishes
            // the proxy.
            Object pluginObject = pluginClass.getConstructor().newInstance();

            // The resolve info records class and instance so invokeOnCreate reaches the plugin
            // object.
            mCocosProxyResolveInfo.setPluginClass(pluginClass);
            mCocosProxyResolveInfo.setPluginObject(pluginObject);

            Activity pluginActivity = (Activity) pluginObject;
            mPluginActivity = pluginActivity;
            // Compared with CocosPlayHostActivity, the base context is attached before the window
            // and instrumentation is installed mid-sequence. The local activity manager and the
            // optional V2 hooks come last, after all framework fields are in place.
            injectApplication(pluginActivity, pluginApplication);
            injectActivityInfo(pluginActivity);
            injectBaseContext(pluginActivity, pluginContext);
            injectWindow(pluginActivity, pluginContext);
            injectWindowManager(pluginActivity);
            injectParent(pluginActivity);
            injectComponentName(pluginActivity);
            injectCurrentConfig(pluginActivity);
            injectFragments(pluginActivity);
            injectIndent(pluginActivity);
            injectInstrumentation(pluginActivity, pluginContext);
            injectMainThread(pluginActivity);
            injectToken(pluginActivity);
            injectUiThread(pluginActivity);
            injectLocalActivityManager(pluginActivity);
            injectV2Context(pluginActivity, pluginContext);

            // 插件内activity跳转时使用，目标activity放在extra.plugin.intent中
            Parcelable innerIntent = intent.getParcelableExtra("extra.plugin.intent");

            // An inner intent replaces the outer one entirely. Extras are unparcelled with the
            // plugin class loader so Parcelable types defined in the plugin resolve.
            intent = (innerIntent != null) ? (Intent) innerIntent : intent;
            // If the extras carry types from the plugin APK, they cannot be read until this loader
            // is set.
            intent.setExtrasClassLoader(mDexClassLoader);
            mPluginActivity.setIntent(intent);

            // 设置屏幕方向
            setRequestedOrientation(sProxyPackageInfoMgr.getActivityScreenOrientation(this, mDexPath, pluginActivityName));

            // Passes no saved-instance Bundle to the plugin's onCreate.
            CocosPlayHostInvoke.invokeOnCreate(mCocosProxyResolveInfo, null);
        } catch (Exception e) {
            // Any failure while loading, injecting or creating the plugin is logged, and the proxy
            // finishes.
            e.printStackTrace();
            finish();
        }
    }
}
