/*
 * Runs a plugin activity inside a fragment-capable host. startPluginActivity gets or creates the
 * plugin Application and loads the activity class through the plugin class loader. It instantiates
 * that class and sets the instance's framework fields by reflection, then calls the plugin's
 * onCreate. Some fields are named and passed to CocosPlayHostInvoke with this host. The window and
 * instrumentation are wrappers around the host's own objects, built with a CocosPlayPluginContext
 * that also becomes the base context. Plugin activity and service requests go to
 * CocosPlayHostDispatcher with this host's three paths and the plugin package name.
 */
package com.cyledor.cocosplay.host;

import static com.cyledor.cocosplay.host.CocosPlayHostConstants.EXTRA_PLUGIN_INTENT;
import static com.cyledor.cocosplay.host.CocosPlayHostConstants.EXTRA_PLUGIN_MODE;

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

public class CocosPlayHostFragmentActivity extends CocosPlayHostBaseFragmentActivity {
  /**
   * Static, so every instance shares one manager for theme and orientation lookups.
   */
  private static CocosPlayPluginPackageInfoMgr sProxyPackageInfoMgr = new CocosPlayPluginPackageInfoMgr();

  /**
   * Set only after the plugin class is instantiated and cast; it stays null if startPluginActivity
   * fails before that point. injectParent reads it through getPluginActivity.
   */
  private Activity mPluginActivity;

  @Override
  public void injectApplication(Activity activity, Application application) {
    CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mApplication", application);
  }

  /**
   * The method is searched in superclasses too, because attachBaseContext is inherited rather than
   * declared on the plugin class. Any failure is only logged, which leaves the plugin without a
   * base context.
   */
  @Override
  public void injectBaseContext(Activity activity, Context context) {
    Method method = CocosPlayHostUtils.safeGetSelfOrSuperMethod(activity.getClass(), "attachBaseContext",
      Context.class);
    if (method != null) {
      method.setAccessible(true);
      try {
        method.invoke(activity, context);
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
    // Activity's own mFragments; looked up from the plugin class it would find FragmentActivity's,
    // already attached to this proxy.
    CocosPlayHostInvoke.injectPluginActivityField(this, Activity.class, activity, "mFragments");
  }

  /**
   * Reads the host's mWindow through the Activity class and stores a CocosPlayPluginWindow, built
   * from the plugin context and that host window, into the plugin's mWindow. If the field is not
   * found, nothing is set.
   */
  @Override
  public void injectWindow(Activity activity, CocosPlayPluginContext context) {
    Field field = CocosPlayHostUtils.safeGetField(Activity.class, "mWindow");
    if (field != null) {
      field.setAccessible(true);
      try {
        Window hostWindow = (Window) field.get(this);
        Window pluginWindow = new CocosPlayPluginWindow(context, hostWindow);
        field.set(activity, pluginWindow);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The plugin gets a CocosPlayPluginInstrumentation built from this host, the plugin context and
   * the host's current instrumentation.
   */
  @Override
  public void injectInstrumentation(Activity activity, CocosPlayPluginContext context) {
    Field field = CocosPlayHostUtils.safeGetField(Activity.class, "mInstrumentation");
    if (field != null) {
      field.setAccessible(true);
      try {
        Instrumentation oldInstrumentation = (Instrumentation) field.get(this);
        CocosPlayPluginInstrumentation instrument = new CocosPlayPluginInstrumentation(this,
          context, oldInstrumentation);
        field.set(activity, instrument);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Three optional hooks, each skipped when absent and each with its own error handling, so one
   * failing does not stop the rest. setParentContext receives this host, initContext receives the
   * plugin context, and mPluginPackageName is set from this host's field.
   */
  @Override
  public void injectV2Context(Activity activity, CocosPlayPluginContext context) {

    Method setParentContext = CocosPlayHostUtils.safeGetMethod(activity.getClass(), "setParentContext", Activity.class);
    if (setParentContext != null) {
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

    Method initContext = CocosPlayHostUtils.safeGetMethod(activity.getClass(), "initContext", Context.class);
    if (initContext != null) {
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
    Field field = CocosPlayHostUtils.safeGetField(activity.getClass(), "mPluginPackageName");
    if (field != null) {
      field.setAccessible(true);
      try {
        field.set(activity, mPluginPackageName);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void injectComponentName(Activity activity) {
    // Pairs this host's package with the plugin class name. The plugin's component therefore names
    // a class in the host package even though that class comes from the plugin dex.
    ComponentName componentName = new ComponentName(this, activity.getClass().getName());
    CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mComponent", componentName);
  }

  /**
   * getParent is null when this activity is not embedded, and then nothing is set. When a parent
   * exists it must implement CocosPlayHostActivityControlInterface or the cast throws, and the
   * plugin's mParent becomes the parent's plugin activity rather than the parent host.
   */
  @Override
  public void injectParent(Activity activity) {
    CocosPlayHostActivityControlInterface parent = (CocosPlayHostActivityControlInterface) this.getParent();
    if (parent != null) {
      CocosPlayHostInvoke.injectPluginActivityField(this, activity.getClass(), activity, "mParent",
        parent.getPluginActivity());
    }
  }

  @Override
  public Activity getPluginActivity() {
    return mPluginActivity;
  }

  @Override
  public int getPluginActivityTheme() {
    return sProxyPackageInfoMgr
            .getActivityTheme(mHostActivity, mDexPath, mPluginActivityClassName);
  }

  @Override
  public ComponentName startPluginService(Intent intent) {

    // The intent is changed in place: with the flag cleared, it is not treated as a plugin request
    // again if it comes back through an overridden startService.
    intent.putExtra(EXTRA_PLUGIN_MODE, false);
    return CocosPlayHostDispatcher.startService(this, mDexPath,
            mDexOptPath, mLibPath, mPluginPackageName, intent);
  }

  @Override
  public boolean stopPluginService(Intent intent) {

    intent.putExtra(EXTRA_PLUGIN_MODE, false);
    return CocosPlayHostDispatcher.stopService(this, mDexPath,
            mDexOptPath, mLibPath, mPluginPackageName, intent);
  }

  @Override
  public void startPluginActivityForResult(Intent intent, int requestCode, boolean isForResult) {

    // The same in-place clearing as for services; the requestCode and isForResult arguments go to
    // the dispatcher unchanged.
    intent.putExtra(EXTRA_PLUGIN_MODE, false);
    CocosPlayHostDispatcher.startActivity(this, mDexPath, mDexOptPath, mLibPath,
       mPluginPackageName, intent, requestCode, isForResult);
  }

  @Override
  public boolean bindPluginService(Intent service, ServiceConnection conn, int flags) {

    service.putExtra(EXTRA_PLUGIN_MODE, false);
    return CocosPlayHostDispatcher.bindService(this, mDexPath, mDexOptPath,
          mLibPath, mPluginPackageName, service, conn, flags);
  }

  @Override
  public boolean unBindPluginService(ServiceConnection conn) {
    // Unbinding needs only the connection, not the plugin paths or package name.
    return CocosPlayHostDispatcher.unBindService(this, conn);
  }
  
  @Override
  public void startPluginActivity(String applicationName, String activityName, Intent intent) {
    // With no activity name to load, the host finishes at once instead of showing an empty screen.
    if (CocosPlayHostUtils.isEmpty(activityName)) {
      finish();
      return;
    }
    CocosPlayPluginContext context = new CocosPlayPluginContext(this, 0, mDexPath,
      mDexOptPath, mLibPath, mPluginPackageName, mDexClassLoader);
    // The plugin Application is cached per dex path. It is created only on the first launch for
    // that path, using the plugin context and the declared application class name.
    Application application = CocosPlayHostApplication.getPluginApplication(mDexPath);
    try {
      if (application == null) {
        application = CocosPlayHostApplication.initAndGetPluginApplication(context, applicationName,
          mDexPath);
      }
      Class pluginActivityClass = mDexClassLoader.loadClass(activityName);
      // Needs a public no-argument constructor. Any exception from here through onCreate is logged
      // and finishes the host.
      Object pluginActivityObject = pluginActivityClass.getConstructor().newInstance();
      mCocosProxyResolveInfo.setPluginClass(pluginActivityClass);
      mCocosProxyResolveInfo.setPluginObject(pluginActivityObject);
      // The class must extend Activity, or the cast throws and the host finishes. The resolve info
      // already holds the class and object at this point.
      mPluginActivity = (Activity) pluginActivityObject;
      // The wrapper-based inject* calls and the attachBaseContext call each catch their own
      // reflection errors, so a missing field or method skips only that step.
      injectApplication(mPluginActivity, application);
      injectActivityInfo(mPluginActivity);
      injectBaseContext(mPluginActivity, context);
      injectWindow(mPluginActivity, context);
      injectWindowManager(mPluginActivity);
      injectParent(mPluginActivity);
      injectComponentName(mPluginActivity);
      injectCurrentConfig(mPluginActivity);
      injectFragments(mPluginActivity);
      injectIndent(mPluginActivity);
      injectInstrumentation(mPluginActivity, context);
      injectMainThread(mPluginActivity);
      injectToken(mPluginActivity);
      injectUiThread(mPluginActivity);
      injectV2Context(mPluginActivity, context);
      Intent pluginIntent = null;
      // When the launching intent wraps an inner intent, the plugin sees the inner one; otherwise
      // it sees the launching intent itself. An inner Parcelable that is not an Intent makes the
      // cast fail, and the host finishes.
      Parcelable innerIntent = intent.getParcelableExtra(EXTRA_PLUGIN_INTENT);
      if (innerIntent != null) {
        pluginIntent = (Intent) innerIntent;
      } else {
        pluginIntent = intent;
      }
      pluginIntent.setExtrasClassLoader(mDexClassLoader);
      mPluginActivity.setIntent(pluginIntent);
      // The orientation is looked up from the plugin package for this activity name and applied to
      // the host before the plugin's onCreate runs.
      setRequestedOrientation(sProxyPackageInfoMgr.getActivityScreenOrientation(this, mDexPath,
        activityName));
      // A null Bundle is passed, so the plugin's onCreate always receives null for the saved
      // state, even when the host is being recreated.
      CocosPlayHostInvoke.invokeOnCreate(mCocosProxyResolveInfo, null);
    } catch (Exception e) {
      e.printStackTrace();
      finish();
    }
  }
}
