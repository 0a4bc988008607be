/*
 * Intercepts LocalActivityManager.startActivity so that an intent aimed at a plugin activity is
 * replaced by a host-side intent built by CocosPlayHostDispatcher. Any other intent passes through
 * unchanged. The plugin's paths and package name, given once at construction, are reused for every
 * start.
 */
package com.cyledor.cocosplay.host.activitygroup;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import com.cyledor.cocosplay.host.invocation.CocosPlayHostDispatcher;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

/**
 * 插件ActivityGroup的LocalActivityManager：插件的子Activity由宿主代理作为子Activity启动，
 * 代理的父Activity是宿主的ActivityGroup代理
 */
@SuppressWarnings("deprecation")
public class CocosPlayHostLocalActivityManager extends LocalActivityManager {

    private Activity mHostActivity;
    private String   mDexPath, mDexOptPath, mLibPath, mPluginPackageName;

    public CocosPlayHostLocalActivityManager(Activity hostActivity, Activity pluginActivity, boolean singleMode,
            String dexPath, String dexOptPath, String libPath, String pluginPackageName) {
        super(hostActivity, singleMode);
        mHostActivity = hostActivity;
        mDexPath = dexPath;
        mDexOptPath = dexOptPath;
        mLibPath = libPath;
        mPluginPackageName = pluginPackageName;
    }

    @Override
    public Window startActivity(String id, Intent intent) {
        // Looks up the intent's target class within the plugin at mDexPath; an empty result means
        // the intent is not aimed at the plugin.
        String className = CocosPlayHostUtils.getIntentPluginComponentClassName(mDexPath, intent);
        // The intent is rewritten only if the parsed plugin package declares that class as an
        // activity.
        if (!CocosPlayHostUtils.isEmpty(className)
                && CocosPlayPluginContext.getPluginPackage(mDexPath).getPluginActivityInfo(className) != null) {
            Intent pluginIntent = CocosPlayHostDispatcher.createIntentForPluginComponent(mHostActivity, mDexPath,
                    mDexOptPath, mLibPath, mPluginPackageName, className, false);
            if (pluginIntent != null) {
                // The host intent's extras are copied into the original intent before the original
                // is nested under extra.plugin.intent, so the nested intent carries both sets of
                // extras.
                intent.putExtras(pluginIntent);
                pluginIntent.putExtra("extra.plugin.intent", intent);
                // From here on, the host-side intent is what gets started; if the dispatcher
                // returned null, the original intent is started as it is.
                intent = pluginIntent;
            }
        }
        return super.startActivity(id, intent);
    }
}
