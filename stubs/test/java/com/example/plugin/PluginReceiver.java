package com.example.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for a plugin broadcast receiver declared in the plugin manifest.
 */
public class PluginReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PluginLog.add(this, "onReceive " + intent.getAction());
    }
}
