/*
 * Runs a plugin Activity inside this host proxy Activity. startPluginActivity loads the plugin
 * class through mDexClassLoader and builds it with its no-argument constructor. The inject methods
 * then copy or wrap the proxy's framework fields into that instance, and CocosPlayHostInvoke calls
 * its onCreate. Service and activity requests from the plugin go on to CocosPlayHostDispatcher
 * along with this proxy's dex, optimized-dex and native-lib paths and its package name. The static
 * package-info manager is shared by all instances and supplies the plugin activity's theme and
 * screen orientation.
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

/**
 * 启动插件的本质：
 * 		1.引入了一个关键类mPluginActivity
 * 		2.宿主和插件的映射关系mCocosProxyResolveInfo的参数设置(class、object)
 */

public class CocosPlayHostActivity extends CocosPlayHostBaseActivity {
    // 获取插件APK信息管理者
    private static CocosPlayPluginPackageInfoMgr sProxyPackageInfoMgr = new CocosPlayPluginPackageInfoMgr();
    /**
     * The plugin instance this proxy hosts. It stays null until startPluginActivity has finished
     * every injection, and a child proxy's injectParent reads it through getPluginActivity.
     */
    private Activity mPluginActivity;

    @Override
    public void injectApplication(Activity target, Application application) {
        // Unlike most injectors, this one passes an explicit value: the plugin Application that
        // startPluginActivity looked up or created.
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mApplication", application);
    }

    @Override
    public void injectBaseContext(Activity target, Context context) {
        // attachBaseContext is a protected method declared on ContextWrapper, not on the plugin
        // class. The lookup therefore has to search superclasses, and setAccessible is needed
        // before invoking it. If no method is found, the plugin gets no base context.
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
        // No value is passed, so injectPluginActivityField decides what goes into mActivityInfo.
        // The other single-argument field injectors below use the same form.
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
                // The proxy's own window is read and wrapped, so the plugin draws into the proxy's
                // real window while the wrapper carries the plugin context. The field is looked up
                // on Activity.class, where mWindow is declared, so it can be set on any Activity
                // subclass.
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
                // The wrapper receives this proxy, the plugin context and the host's original
                // Instrumentation, so instrumentation calls made by the plugin pass through the
                // proxy.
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
        // Builds the component from the host package (taken from this) and the plugin's class
        // name, so the plugin sees its own class in its component name.
        CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mComponent", new ComponentName(this, target.getClass().getName()));
    }

    @Override
    public void injectParent(Activity target) {
        // 获取化身代理类，如果是最先启动的activity，则parent的值是null。
        CocosPlayHostActivityControlInterface parent = (CocosPlayHostActivityControlInterface) this.getParent();
        if (parent != null) {
            // The cast assumes any parent activity is itself a proxy implementing the control
            // interface. The plugin's mParent becomes the parent proxy's plugin activity, not the
            // proxy, so plugins see other plugins as their parents.
            CocosPlayHostInvoke.injectPluginActivityField(this, target.getClass(), target, "mParent", parent.getPluginActivity());
        }
    }

    @Override
    public Activity getPluginActivity() {
        return mPluginActivity;
    }

    @Override
    public void injectV2Context(Activity target, CocosPlayPluginContext pluginContext) {
        // setParentContext, initContext and the mPluginPackageName field are optional hooks. Each
        // is applied only if the plugin class has it, and a failure in one does not stop the next.
        // safeGetMethod is used here without setAccessible.
        Method method = CocosPlayHostUtils.safeGetMethod(target.getClass(), "setParentContext", Activity.class);
        if (method != null) {
            try {
                //setParentContext
                method.invoke(target, this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        //initContext
        method = CocosPlayHostUtils.safeGetMethod(target.getClass(), "initContext", Context.class);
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

        // 给插件设置包名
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
    public ComponentName startPluginService(Intent service) {
        // The intent's "extra.is.plugin.mode" extra is set to false before dispatching. The
        // dispatcher gets this proxy with its paths and package name, so the target is resolved
        // within the same plugin.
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
        intent.putExtra("extra.is.plugin.mode", false);
        CocosPlayHostDispatcher.startActivity(this, mDexPath, mDexOptPath, mLibPath, mPluginPackageName,
                intent, requestCode, isForResult);
    }

    @Override
    public void startPluginActivity(String pluginApplicationClassName, String pluginActivityName, Intent intent) {
        // An empty activity name closes the proxy at once, because there is nothing to load.
        if (CocosPlayHostUtils.isEmpty(pluginActivityName)) {
            finish();
            return;
        }

        // The plugin context is built from this proxy with mode 0, using the same paths and class
        // loader as the rest of this proxy.
        CocosPlayPluginContext pluginContext = new CocosPlayPluginContext(this, 0, mDexPath, mDexOptPath, mLibPath, mPluginPackageName, mDexClassLoader);
        // Plugin Applications are cached by dex path, so all proxies for the same plugin APK share
        // one Application. It is created only when the lookup returns null.
        Application pluginApplication = CocosPlayHostApplication.getPluginApplication(mDexPath);

        // The application may be new.
        try {
            if (pluginApplication == null) {
                pluginApplication = CocosPlayHostApplication.initAndGetPluginApplication(pluginContext, pluginApplicationClassName, mDexPath);
            }

            //根据activityclasspath获取activity实例
            @SuppressWarnings("unchecked")
            Class<Activity> pluginClass = (Class<Activity>) mDexClassLoader.loadClass(pluginActivityName);
            // Needs a public no-argument constructor. A missing class or constructor falls into
            // the catch below, which finishes the proxy.
            Object pluginObject = pluginClass.getConstructor().newInstance();

            // The resolve info holds the class and the instance, so lifecycle calls, starting with
            // invokeOnCreate below, reach the plugin object.
            mCocosProxyResolveInfo.setPluginClass(pluginClass);
            mCocosProxyResolveInfo.setPluginObject(pluginObject);

            Activity pluginActivity = (Activity) pluginObject;
            // Every injection completes before onCreate runs. Here the base context is attached
            // after window, window manager and parent, and instrumentation is installed last.
            injectApplication(pluginActivity, pluginApplication);
            injectActivityInfo(pluginActivity);
            injectWindow(pluginActivity, pluginContext);
            injectWindowManager(pluginActivity);
            injectParent(pluginActivity);
            injectBaseContext(pluginActivity, pluginContext);
            injectComponentName(pluginActivity);
            injectCurrentConfig(pluginActivity);
            injectFragments(pluginActivity);
            injectIndent(pluginActivity);
            injectMainThread(pluginActivity);
            injectToken(pluginActivity);
            injectUiThread(pluginActivity);
            injectV2Context(pluginActivity, pluginContext);
            injectInstrumentation(pluginActivity, pluginContext);

            //插件内activity跳转时使用，目标activity放在extra.plugin.intent中
            Parcelable innerIntent = intent.getParcelableExtra("extra.plugin.intent");

            // A nested intent, used when one plugin activity starts another, replaces the outer
            // one entirely. Setting the extras class loader lets Parcelable types defined in the
            // plugin unparcel.
            intent = (innerIntent != null) ? (Intent) innerIntent : intent;
            intent.setExtrasClassLoader(mDexClassLoader);
            pluginActivity.setIntent(intent);
            // This is assigned only after all injections, so getPluginActivity still returns null
            // while they run.
            mPluginActivity = pluginActivity;

            // 设置屏幕方向
            setRequestedOrientation(sProxyPackageInfoMgr.getActivityScreenOrientation(this, mDexPath, pluginActivityName));

            // Passing null means the plugin's onCreate receives no saved-instance Bundle.
            CocosPlayHostInvoke.invokeOnCreate(mCocosProxyResolveInfo, null);
        } catch (Exception e) {
            // Any failure in loading, constructing, injecting or onCreate is logged, and the proxy
            // is finished rather than left showing a half-initialised plugin.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean bindPluginService(Intent service, ServiceConnection conn, int flags) {
        // Marks the intent the same way as startPluginService before binding through the
        // dispatcher.
        service.putExtra("extra.is.plugin.mode", false);
        return CocosPlayHostDispatcher.bindService(this, mDexPath, mDexOptPath, mLibPath, mPluginPackageName, service, conn, flags);
    }

    @Override
    public boolean unBindPluginService(ServiceConnection conn) {
        // Only the connection is forwarded; no intent or paths are needed to unbind.
        return CocosPlayHostDispatcher.unBindService(this, conn);
    }

    @Override
    public int getPluginActivityTheme() {
        // The theme comes from mHostActivity, mDexPath and mPluginActivityClassName in the base
        // class, not from the name passed to startPluginActivity.
        return sProxyPackageInfoMgr.getActivityTheme(mHostActivity, mDexPath, mPluginActivityClassName);
    }

    @Override
    public ClassLoader getPluginClassLoader() {
        // This is the loader that loaded the plugin activity class and that unparcels its intent
        // extras.
        return mDexClassLoader;
    }
}
