/*
 * Hosts a plugin activity inside a TabActivity. onCreate reads the dex, optimized-dex and
 * native-library paths and an optional activity class name from the launching intent, builds a
 * DexClassLoader over them, applies the plugin activity's theme, and then calls the subclass's
 * startPluginActivity. Later lifecycle, key, result and new-intent callbacks go through
 * CocosPlayHostInvoke to the plugin held in mCocosProxyResolveInfo. startActivity,
 * startActivityForResult, startService and stopService check the plugin-mode extra: when it is
 * true they call the plugin routines of the control interface, and otherwise they take the normal
 * framework path.
 */
package com.cyledor.cocosplay.host;

import static com.cyledor.cocosplay.host.CocosPlayHostConstants.EXTRA_CLASS;
import static com.cyledor.cocosplay.host.CocosPlayHostConstants.EXTRA_DEX_OPTPATH;
import static com.cyledor.cocosplay.host.CocosPlayHostConstants.EXTRA_DEX_PATH;
import static com.cyledor.cocosplay.host.CocosPlayHostConstants.EXTRA_LIB_PATH;
import static com.cyledor.cocosplay.host.CocosPlayHostConstants.EXTRA_PLUGIN_MODE;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyledor.cocosplay.host.invocation.CocosPlayHostInvoke;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.metadata.CocosPlayPluginMetaInfo;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

public abstract class CocosPlayHostBaseTabActivity extends TabActivity implements
  CocosPlayHostTabActivityControlInterface {
  protected CocosPlayHostApplication mHostApplication;
  protected Context                  mHostActivity;
  protected int                      mTheme;
  protected String                   mDexPath;
  protected String                   mDexOptPath;
  protected String                   mLibPath;
  /**
   * Built in parseRequest with this activity's class loader as parent, and set as the extras class
   * loader on result intents so that Parcelables defined by the plugin can be unmarshalled.
   */
  protected DexClassLoader           mDexClassLoader;
  protected String                   mPluginPackageName;
  /**
   * Taken from EXTRA_CLASS when given; when that is empty it is replaced by the plugin package's
   * main activity.
   */
  protected String                   mPluginActivityClassName;
  protected String                   mPluginApplicationClassName;

  /**
   * Holds the plugin activity's class and instance, and every forwarded callback goes through it;
   * it is created anew at the start of each onCreate.
   */
  protected CocosPlayPluginMetaInfo  mCocosProxyResolveInfo;

  /**
   * parseRequest must run before getPluginActivityTheme, because subclasses look the theme up from
   * mDexPath and the activity class name. startPluginActivity comes last so that every field is
   * set first. With a null intent the paths stay null.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mHostActivity = this;
    mCocosProxyResolveInfo = new CocosPlayPluginMetaInfo();
    Intent intent = getIntent();
    if (intent != null) {
      parseRequest(intent);
    }
    mTheme = getPluginActivityTheme();
    setTheme(mTheme);
    getTabHost();
    // The cast requires the process Application to be a CocosPlayHostApplication and throws
    // otherwise.
    mHostApplication = (CocosPlayHostApplication) getApplication();
    startPluginActivity(mPluginApplicationClassName, mPluginActivityClassName, intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data != null) {
      // The extras class loader is swapped before forwarding so the plugin can read extras whose
      // classes exist only in its dex.
      data.setExtrasClassLoader(mDexClassLoader);
    }
    CocosPlayHostInvoke.invokeOnActivityResult(mCocosProxyResolveInfo, requestCode, resultCode,
      data);
  }

  /**
   * getDeclaredMethod finds only an onBackPressed declared on the plugin class itself, not an
   * inherited one. When there is none, the host's default back handling runs. When the plugin's
   * method runs, the host's super is not called. Any other reflection failure is logged and falls
   * back to the default.
   */
  @Override
  public void onBackPressed() {
    try {
      Method method = mCocosProxyResolveInfo.getPluginClass().getDeclaredMethod("onBackPressed");
      method.setAccessible(true);
      method.invoke(mCocosProxyResolveInfo.getPluginObject());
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
    // Only BACK and MENU are offered to the plugin first; a true result consumes the event, and
    // any other key goes straight to the host.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
      boolean handled = CocosPlayHostInvoke.invokeOnKeyDown(mCocosProxyResolveInfo, keyCode, event);
      if (handled) {
        return handled;
      } else {
        return super.onKeyDown(keyCode, event);
      }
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
  public void onWindowFocusChanged(boolean hasFocus) {
    CocosPlayHostInvoke.invokeOnWindowFocusChanged(mCocosProxyResolveInfo, hasFocus);
  }

  @Override
  public void startActivity(Intent intent) {
    // The extra defaults to false, so ordinary intents are never diverted. A plugin launch here
    // uses request code 0 with isForResult false.
    boolean isPluginMode = intent.getBooleanExtra(EXTRA_PLUGIN_MODE, false);
    if (isPluginMode) {
      startPluginActivityForResult(intent, 0, false);
    } else {
      super.startActivity(intent);
    }
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // Same routing as startActivity, but the caller's request code is kept and isForResult is
    // true.
    boolean isPluginMode = intent.getBooleanExtra(EXTRA_PLUGIN_MODE, false);
    if (isPluginMode) {
      startPluginActivityForResult(intent, requestCode, true);
    } else {
      super.startActivityForResult(intent, requestCode);
    }
  }

  @Override
  public ComponentName startService(Intent intent) {
    // A true plugin-mode flag returns the ComponentName given back by the plugin service routine
    // instead of the framework's.
    boolean isPluginMode = intent.getBooleanExtra(EXTRA_PLUGIN_MODE, false);
    if (isPluginMode) {
      return startPluginService(intent);
    } else {
      return super.startService(intent);
    }
  }

  @Override
  public boolean stopService(Intent name) {
    boolean isPluginMode = name.getBooleanExtra(EXTRA_PLUGIN_MODE, false);
    if (isPluginMode) {
      return stopPluginService(name);
    } else {
      return super.stopService(name);
    }
  }

  /**
   * The plugin package is parsed from the dex path. If that yields no package, the package name
   * and application class stay null and the activity name stays whatever EXTRA_CLASS gave. An
   * explicit EXTRA_CLASS wins over the main activity; for example, an intent without it falls
   * through to getMainActivityName.
   */
  private void parseRequest(Intent intent) {
    mDexPath = intent.getStringExtra(EXTRA_DEX_PATH);
    mDexOptPath = intent.getStringExtra(EXTRA_DEX_OPTPATH);
    mLibPath = intent.getStringExtra(EXTRA_LIB_PATH);
    mPluginActivityClassName = intent.getStringExtra(EXTRA_CLASS);
    mDexClassLoader = CocosPlayPluginContext.getClassLoader(mDexPath, mDexOptPath, mLibPath,
      getClassLoader());
    PackageParser.Package pluginPackage = CocosPlayPluginContext.getPluginPackage(mDexPath).getPackage();
    if (pluginPackage == null) {
      return;
    }
    mPluginPackageName = pluginPackage.packageName;
    mPluginApplicationClassName = pluginPackage.applicationInfo.className;
    if (!CocosPlayHostUtils.isEmpty(mPluginActivityClassName)) {
      return;
    }
    mPluginActivityClassName = CocosPlayHostUtils.getMainActivityName(pluginPackage);
  }
}
