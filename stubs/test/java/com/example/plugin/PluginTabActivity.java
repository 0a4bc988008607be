package com.example.plugin;

import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Stand-in for a plugin TabActivity: one tab with a text view.
 */
@SuppressWarnings("deprecation")
public class PluginTabActivity extends TabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("a").setIndicator("A").setContent(new TabHost.TabContentFactory() {
            public android.view.View createTabContent(String tag) {
                return new TextView(PluginTabActivity.this);
            }
        }));
        PluginLog.add(this, "onCreate");
    }
}
