/*
 * Lets the host register a receiver class that lives in a plugin. The constructor loads and
 * instantiates that class through the given class loader, and onReceive hands each broadcast to
 * the instance.
 */
package com.cyledor.cocosplay.host.plugin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 插件中的BroadcastReceiver，在宿主中为 {@link com.cyledor.cocosplay.host.plugin.broadcast.CocosPlayPluginBroadcastReceiver}
 */
public class CocosPlayPluginBroadcastReceiver extends BroadcastReceiver {

    /**
     * 真正的插件BroadcastReceiver
     */
    private BroadcastReceiver   mReceiver;

    /**
     * 构造函数
     * 
     * @param classLoader 插件载入器
     * @param broadcastReceiverClassName 插件中的BroadcastReceiver类名
     */
    public CocosPlayPluginBroadcastReceiver(ClassLoader classLoader, String broadcastReceiverClassName) {
        // Loading happens once, here; if it fails the field stays null for the life of this
        // wrapper.
        this.mReceiver = loadPluginReceiver(classLoader, broadcastReceiverClassName);
    }

    /** {@inheritDoc} */
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no loaded receiver, broadcasts are dropped quietly instead of throwing.
        if(mReceiver != null) {
            mReceiver.onReceive(context, intent);
        }
    }

    /**
     * 载入真正的插件中的BroadcastReceiver
     * 
     * @param classLoader 插件载入器
     * @param broadcastReceiverClassName 插件中的BroadcastReceiver类名
     * @return 插件的BroadcastReceiver，载入失败时为null
     */
    private BroadcastReceiver loadPluginReceiver(ClassLoader classLoader, 
                                                String broadcastReceiverClassName) {
        try {
            // The class must be reachable through this loader and have an accessible no-argument
            // constructor, which newInstance calls.
            Class<?> clz = classLoader.loadClass(broadcastReceiverClassName);
            // ClassCastException is not among the caught types, so it reaches the constructor's
            // caller.
            return (BroadcastReceiver) clz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only after one of the three caught exceptions.
        return null;
    }
}
