package com.example.plugin;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

/**
 * Stand-in for a plugin support-library FragmentActivity.
 */
public class PluginFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new TextView(this));
        PluginLog.add(this, "onCreate");
    }
}
