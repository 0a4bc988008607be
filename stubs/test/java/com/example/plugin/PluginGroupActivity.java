package com.example.plugin;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Stand-in for a plugin ActivityGroup: shows the layout from the plugin APK's own resources; its
 * key handling fails.
 */
@SuppressWarnings("deprecation")
public class PluginGroupActivity extends ActivityGroup {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("group", "layout", "com.example.plugin.game"));
        PluginLog.add(this, "onCreate");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        throw new IllegalStateException("no key handling yet");
    }
}
