/*
 * Defines the contract a host proxy Activity keeps so it can run a plugin Activity. The inject
 * methods fill the plugin instance's framework fields from the proxy. startPluginActivity drives
 * those injections, and getPluginActivity exposes the hosted instance to child proxies.
 */
package com.cyledor.cocosplay.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;

public interface CocosPlayHostActivityControlInterface extends CocosPlayHostContextControlInterface{

    /**
     * The caller supplies the plugin Application; the implementations write it into the plugin's
     * mApplication field.
     */
    void injectApplication(Activity target, Application application);


    void injectBaseContext(Activity target, Context context);

    void injectActivityInfo(Activity target);

    void injectMainThread(Activity target);

    void injectWindowManager(Activity target);

    void injectParent(Activity target);

    void injectToken(Activity target);

    void injectIndent(Activity target);

    void injectCurrentConfig(Activity target);

    void injectUiThread(Activity target);

    void injectFragments(Activity target);

    /**
     * Takes the plugin context because the proxy's Window is wrapped with it rather than copied as
     * is.
     */
    void injectWindow(Activity target, CocosPlayPluginContext pluginContext);

    void injectInstrumentation(Activity target, CocosPlayPluginContext pluginContext);

    void injectComponentName(Activity target);

    void injectV2Context(Activity target, CocosPlayPluginContext pluginContext);

    @Override
    ComponentName startPluginService(Intent service);

    @Override
    boolean stopPluginService(Intent service);

    @Override
    void startPluginActivityForResult(Intent intent, int requestCode, boolean isForResult);

    /**
     * Implementations finish the proxy when the activity name is empty or when any step fails.
     */
    void startPluginActivity(String pluginApplicationClassName, String pluginActivityClass, Intent intent);

    int getPluginActivityTheme();

    /**
     * Returns null until the plugin instance has been assigned; child proxies read it to set the
     * plugin's mParent.
     */
    Activity getPluginActivity();
}
