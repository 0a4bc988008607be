package com.example.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for a plugin activity started for a result: answers with the text it was given,
 * upper-cased, and finishes.
 */
public class ResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginLog.add(this, "onCreate");
        String question = getIntent().getStringExtra("question");
        setResult(RESULT_OK, new Intent().putExtra("answer", question.toUpperCase()));
        finish();
    }
}
