package com.example.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for a plugin service: keeps the intents it is started with and hands out a binder
 * that leads back to it.
 */
public class PluginService extends Service {
    public Intent started;

    public class LocalBinder extends Binder {
        public PluginService getService() {
            return PluginService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PluginLog.add(this, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = intent;
        PluginLog.add(this, "onStartCommand " + intent.getStringExtra("job"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        PluginLog.add(this, "onBind");
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        PluginLog.add(this, "onDestroy");
        super.onDestroy();
    }
}
