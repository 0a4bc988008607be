/*
 * Starts and stops plugin apps from the host side and looks up a plugin's dex and native-lib paths
 * by package name. Starting goes through CocosPlayHostDispatcher. Closing stops the plugin
 * services and then every cocosplay process.
 */
package com.cyledor.cocosplay.host;

import android.content.Context;

import com.cyledor.cocosplay.host.invocation.CocosPlayHostDispatcher;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

/**
 * 启用插件参数：插件位置，插件优化过后dex输出地址，插件的原生lib目录，插件的包名
 */
public final class CocosPlayHost {
    /**
     * Context used by closePluginApp; while it is null, closing does nothing.
     */
    static Context sContext;

    public static void startPluginApp(Context context, String dexPath,
                                      String dexOptPath, String libPath, String pluginPackageName) {
        // Passes null where a second context argument would go, and does not forward
        // pluginPackageName.
        CocosPlayHostDispatcher.startPluginApp(context, null, dexPath, dexOptPath, libPath);
    }

    // 关闭插件应用
    public static void closePluginApp() {
        Context context = sContext;
        if(context == null) return;

        // Stops the local plugin service, then the remote one, before ending the processes.
        CocosPlayHostService.stopPluginService(context);
        CocosPlayHostRemoteService.stopPluginRemoteService(context);
        CocosPlayHostUtils.stopAllCocosplayProcesses(context);
    }

    // 根据packageName获取插件dex路径
    public static String getPluginDexOutpath(Context context, String pluginPackageName) {
        return CocosPlayHostUtils.safeGetPluginAppPath(context, pluginPackageName);
    }

    // 根据packageName获取lib真实路径
    public static String getPluginLibPath(Context context, String pluginPackageName) {
        return CocosPlayHostUtils.safeGetPluginLibPath(context, pluginPackageName);
    }
}
