package com.example.plugin;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/**
 * Stand-in for a plugin ListActivity: lists two rows.
 */
public class PluginListActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[] {"one", "two"}));
        PluginLog.add(this, "onCreate");
    }
}
