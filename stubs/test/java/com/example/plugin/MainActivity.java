package com.example.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for a plugin game's main activity, a plain Activity (stubs/plugins/game and
 * stubs/plugins/remote): shows a text view, asks another plugin activity for a result.
 */
public class MainActivity extends Activity {
    public TextView content;
    public Intent result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new TextView(this);
        content.setText("plugin main");
        setContentView(content);
        PluginLog.add(this, "onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginLog.add(this, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginLog.add(this, "onPause");
    }

    @Override
    public void onBackPressed() {
        PluginLog.add(this, "onBackPressed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PluginLog.add(this, "onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        result = data;
        PluginLog.add(this, "onActivityResult " + requestCode + " " + resultCode);
    }
}
