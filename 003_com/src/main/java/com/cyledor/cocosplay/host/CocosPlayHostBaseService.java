/*
 * Runs plugin Service objects inside one shell service. Each start or bind intent carries dex,
 * optimized-dex and library paths, which parseRequest turns into a class loader and a package
 * name. The request then goes to the subclass's onPluginStartCommand or onPluginBind. Plugin
 * services are kept in mPluginServices under a key built from the dex path, package and class
 * extras. A "extra.stopservice" request or stopService calls that plugin's onDestroy and drops its
 * entry, and the shell's own onDestroy tears down all entries. A start intent with
 * "extra.kill.my.process" instead schedules a process kill half a second later.
 */
package com.cyledor.cocosplay.host;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.metadata.CocosPlayPluginMetaInfo;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import dalvik.system.DexClassLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Service基类
 * 
 */

public abstract class CocosPlayHostBaseService extends Service implements CocosPlayHostServiceControlInterface {

    protected DexClassLoader mClassLoader   = null;

    protected String         mDexPath       = null;

    protected String         mOptPath       = null;

    protected String         mLibPath       = null;

    protected String         mPluginPackageName = null;

    protected String         mPluginAction  = null;

    protected String         mIntentAction  = null;

    /**
     * Registry of plugin services, keyed by the format from createPluginServiceId. This class only
     * looks up, destroys and removes entries.
     */
    protected Map<String, CocosPlayPluginMetaInfo> mPluginServices = new HashMap<String, CocosPlayPluginMetaInfo>();
    
    /**
     * Bound to the main looper, so the delayed kill runs on the main thread whichever thread posts
     * it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public abstract void requestDestroyService();           //to realize by it's subclass
    
    /**
     * Posted with a 500 ms delay, so onStartCommand returns START_NOT_STICKY before the process
     * ends.
     */
    Runnable killProcessRunnable = new Runnable() {         //延时杀死进程
        @Override
        public void run() {
            CocosPlayHostUtils.killMyProcess();
        }
    };
    
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            parseRequest(intent);

            // The stop check runs after parseRequest has refreshed the fields. Returning null
            // gives the binding client no interface.
            boolean isStopService = intent.getBooleanExtra("extra.stopservice", false);
            if (isStopService) {
                destroyPluginService(intent);
                return null;
            }

            IBinder ibinder = onPluginBind(intent);
            // Restores the action captured by parseRequest, replacing any action onPluginBind set
            // on the intent.
            intent.setAction(mIntentAction);
            return ibinder;
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Kill requests are checked before parsing, so they need no dex path.
            if (intent.getBooleanExtra("extra.kill.my.process", false)) { //杀死进程
                mHandler.postDelayed(killProcessRunnable, 500); 
                return START_NOT_STICKY;
            }
            
            parseRequest(intent);
            // parseRequest overwrites mDexPath on every call, so a missing "extra.dex.path" makes
            // it null and the request is dropped.
            if (mDexPath == null) {         //未提供dex路径
                return START_NOT_STICKY;
            }
            
            boolean isStopService = intent.getBooleanExtra("extra.stopservice", false);
            if (isStopService) {
                destroyPluginService(intent);
                return START_NOT_STICKY;
            }

            onPluginStartCommand(intent);
            intent.setAction(mIntentAction);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts every fresh instance with an empty registry.
        if (mPluginServices.isEmpty()) {
            return;
        }
        mPluginServices.clear();
    }

    @Override
    public boolean stopService(Intent intent) {
        if (intent == null) {
            return false;
        }

        // Reports whether the id was registered before destruction. Example: an intent whose three
        // extras match a registered service returns true and removes it; any other intent returns
        // false and changes nothing.
        boolean running = mPluginServices.containsKey(createPluginServiceId(intent));
        destroyPluginService(intent);
        return running;
    }

    @Override
    public void onDestroy() {
        destroyPluginServices();
        super.onDestroy();
    }

    /**
     * Paths and actions are refreshed on every request. An empty dex path returns before the
     * loader is rebuilt, so mClassLoader and mPluginPackageName keep their values from earlier
     * requests.
     */
    private void parseRequest(final Intent intent) {
        mDexPath = intent.getStringExtra("extra.dex.path");
        mOptPath = intent.getStringExtra("extra.dex.optpath");
        mLibPath = intent.getStringExtra("extra.lib.path");

        mPluginAction = intent.getStringExtra("extra.intent.action");
        mIntentAction = intent.getAction();
        if (CocosPlayHostUtils.isEmpty(mDexPath)) {
            return;
        }

        mClassLoader = CocosPlayPluginContext.getClassLoader(mDexPath, mOptPath, mLibPath, getClassLoader());

        PackageParser.Package pkg = CocosPlayPluginContext.getPluginPackage(mDexPath).getPackage();
        if (pkg == null) {
            return;
        }

        mPluginPackageName = pkg.packageName;
    }

    /**
     * Plain concatenation of three extras, with a missing extra appended as "null". Example: dex
     * "/a.apk", package "p" and no class give "/a.apkpnull". A null intent gives "".
     */
    private String createPluginServiceId(Intent service) {
        if (service == null) {
            return "";
        }

        String dexPath = service.getStringExtra("extra.dex.path");
        String packageName = service.getStringExtra("extra.package");
        String className = service.getStringExtra("extra.class");

        StringBuilder sb = new StringBuilder();
        sb.append(dexPath).append(packageName).append(className);

        return sb.toString();
    }

    private void destroyPluginService(Intent service) {
        String serviceId = createPluginServiceId(service);
        if (mPluginServices.isEmpty()) {
            return;
        }
        
        if (!mPluginServices.containsKey(serviceId)) {
            return;
        }
        
        // The plugin object is cast to Service and its onDestroy runs before the entry is removed.
        // An exception here propagates and leaves the entry in place.
        Service s = (Service)mPluginServices.get(serviceId).getPluginObject();
        s.onDestroy();
        mPluginServices.remove(serviceId);
    }
    
    private void destroyPluginServices() {
        if (mPluginServices.isEmpty()) {
            return;
        }
        
        // Each plugin is destroyed through the overload that ignores exceptions, so one failing
        // plugin does not stop the rest. The map is cleared after the loop rather than during it,
        // which avoids a ConcurrentModificationException.
        for (CocosPlayPluginMetaInfo p : mPluginServices.values()) {
            destroyPluginService(p);
        }
        
        mPluginServices.clear();
    }
    
    
    /**
     * Ignores any failure, including a plugin object that is not a Service, and does not touch the
     * registry.
     */
    private void destroyPluginService(CocosPlayPluginMetaInfo p) {
        try {
            Service s = (Service)p.getPluginObject();
            s.onDestroy();        
        } catch (Exception e) {
        }
    }
}
