/*
 * Plugin context for a plugin that runs in its own process. It differs from its parent only in the
 * ContentResolver it creates, which is a RemoteHostContentResolver built around this context.
 */
package com.cyledor.cocosplay.host.plugin.context;

import android.content.ContentResolver;
import android.content.Context;

import com.cyledor.cocosplay.host.RemoteHostContentResolver;

/**
 * 运行在独立进程中的插件Context，ContentResolver指向远程进程的宿主Provider
 */
public class CocosPlayRemotePluginContext extends CocosPlayPluginContext {

    public CocosPlayRemotePluginContext(Context base, int type, String dexPath, String dexOptPath, String libPath,
            String pluginPackageName, ClassLoader classLoader) {
        super(base, type, dexPath, dexOptPath, libPath, pluginPackageName, classLoader);
    }

    @Override
    protected ContentResolver createContentResolver() {
        return new RemoteHostContentResolver(this);
    }
}
