/*
 * Acts as a plugin Activity's Instrumentation and splits its activity starts in two. An intent
 * naming an Activity declared in the plugin APK at the context's dex path goes to the host proxy
 * Activity. Every other start goes to the Instrumentation this one replaced.
 */
package com.cyledor.cocosplay.host.plugin.context;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cyledor.cocosplay.host.CocosPlayHostContextControlInterface;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

/**
 * 插件Activity的mInstrumentation：插件启动自己的Activity时交给宿主代理，其余交给原来的Instrumentation
 */
public class CocosPlayPluginInstrumentation extends Instrumentation {

    private Activity               mHostProxy;
    private CocosPlayPluginContext mPluginContext;
    private Instrumentation        mOriginal;

    public CocosPlayPluginInstrumentation(Activity hostProxy, CocosPlayPluginContext pluginContext,
            Instrumentation original) {
        mHostProxy = hostProxy;
        mPluginContext = pluginContext;
        mOriginal = original;
    }

    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {
        // The intent's class name and the package lookup are both keyed by the plugin's dex path.
        // An intent for a class the plugin manifest does not declare falls through to the original
        // Instrumentation.
        String dexPath = mPluginContext.mDexPath;
        String className = CocosPlayHostUtils.getIntentPluginComponentClassName(dexPath, intent);
        if (!CocosPlayHostUtils.isEmpty(className)
                && CocosPlayPluginContext.getPluginPackage(dexPath).getPluginActivityInfo(className) != null) {
            ((CocosPlayHostContextControlInterface) mHostProxy).startPluginActivityForResult(intent, requestCode,
                    requestCode >= 0);
            // Null tells the caller there is no immediate result, and the host proxy's
            // startPluginActivityForResult takes over. Its third argument is true only when
            // requestCode >= 0; plain startActivity passes -1.
            return null;
        }
        return mOriginal.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }
}
