/*
 * Builds an Application for a plugin on top of the plugin context. It copies the hidden mLoadedApk
 * value from the Application behind that context, and reports itself as its own application
 * context.
 */
package com.cyledor.cocosplay.host.plugin.context;

import android.app.Application;
import android.content.Context;

import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.lang.reflect.Field;

public class CocosPlayPluginApplication extends Application {

    /**
     * 根据插件的Context创建一个插件的Application
     * 
     * @param pluginContext 插件的Context
     */
    public CocosPlayPluginApplication(CocosPlayPluginContext pluginContext) {
        attachBaseContext(pluginContext);

        // If the field lookup gives null, the copy is skipped and mLoadedApk stays unset on this
        // object.
        Field field = CocosPlayHostUtils.safeGetField(Application.class, "mLoadedApk");
        if(field != null) {
            try {
                field.setAccessible(true);
                // The base context must be an Application, or this cast throws ClassCastException.
                Object info = field.get((Application) pluginContext.getBaseContext());
                field.set(this, info);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Context getApplicationContext() {
        // Plugin code asking for the application context gets this object rather than the base
        // context's.
        return this;
    }
}
