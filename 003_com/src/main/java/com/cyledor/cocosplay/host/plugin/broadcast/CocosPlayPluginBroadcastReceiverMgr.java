package com.cyledor.cocosplay.host.plugin.broadcast;

import android.content.IntentFilter;

import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the wrapper receivers registered for each plugin package, so they can be unregistered
 * together. The static map has no synchronization.
 */
public final class CocosPlayPluginBroadcastReceiverMgr {

    /**
     * 所有的插件的Receiver
     * <p>Map<插件包名, 该插件中所有的Receiver>
     * </p>
     */
    private static Map<String, List<CocosPlayPluginBroadcastReceiver>> sReceivers = new HashMap<String, List<CocosPlayPluginBroadcastReceiver>>();

    /**
     * 加载并注册插件中所有的BroadcastReceiver
     * 
     * @param hostContext 插件的宿主上下文
     * @param pluginPackageName 插件包名
     */
    public static void loadAndRegisterAllPluginReceivers(CocosPlayPluginContext hostContext,
            String pluginPackageName) {
        // The package lookup result is dereferenced directly, so it must be non-null here.
        List<CocosPlayPluginBroadcastReceiverMetaInfo> pluginReceivers = CocosPlayPluginContext
                .getPluginPackage(pluginPackageName).getAllPluginBroadcastReceivers();

        List<CocosPlayPluginBroadcastReceiver> receivers = sReceivers.get(pluginPackageName);
        // The list goes into the map before registration starts. Loading the same package again
        // adds to the earlier list, so unregistering still sees every receiver.
        if (receivers == null) {
            receivers = new ArrayList<CocosPlayPluginBroadcastReceiver>();
            sReceivers.put(pluginPackageName, receivers);
        }
        for(CocosPlayPluginBroadcastReceiverMetaInfo receiverInfo : pluginReceivers) {
            String receiverClassName = receiverInfo.getReceiverClassName();

            CocosPlayPluginBroadcastReceiver receiver = new CocosPlayPluginBroadcastReceiver(
                    hostContext.getClassLoader(), receiverClassName);
            // One receiver, registered once for each filter the plugin declared for it.
            for (IntentFilter intentFilter : receiverInfo.getPluginReceiverIntentFilter()) {
                hostContext.registerReceiver(receiver, intentFilter);
            }
            receivers.add(receiver);
        }
    }

    /**
     * 注销插件中的所有BroadcastReceiver
     * 
     * @param hostContext 插件的宿主上下文
     * @param pluginPackageName 插件包名
     */
    public static void unRegisterAllPluginReceivers(CocosPlayPluginContext hostContext,
            String pluginPackageName) {
        List<CocosPlayPluginBroadcastReceiver> receivers = sReceivers.get(pluginPackageName);
        if(receivers != null) {
            for(CocosPlayPluginBroadcastReceiver receiver : receivers) {
                hostContext.unregisterReceiver(receiver);
            }
        }
        // The entry is removed even when no list was stored, so calling this twice is harmless.
        sReceivers.remove(pluginPackageName);
    }
}
