package com.example.plugin;

import android.app.Application;

/**
 * Stand-in for a plugin game's own Application class (declared by stubs/plugins/game).
 */
public class PluginApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PluginLog.add(this, "onCreate");
    }
}
