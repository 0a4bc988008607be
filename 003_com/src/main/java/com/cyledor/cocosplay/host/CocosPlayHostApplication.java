/*
 * Keeps one Application object per plugin package in a static map and passes the host's onCreate,
 * onLowMemory and onTerminate on to each of them. initAndGetPluginApplication is the entry point.
 * It first swaps the host Application's base context for a mock context, which happens once per
 * process, and stops running plugin services. It then returns the cached plugin Application, or
 * builds one through the plugin's class loader. A new application is cached before the plugin's
 * content providers and global broadcast receivers are registered, so later calls for the same
 * package skip that registration.
 */
package com.cyledor.cocosplay.host;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageParser;

import com.cyledor.cocosplay.host.invocation.CocosPlayHostInvoke;
import com.cyledor.cocosplay.host.plugin.broadcast.CocosPlayPluginBroadcastReceiverMgr;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayHostMockContextImpl;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginApplication;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.provider.CocosPlayPluginProvider;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class CocosPlayHostApplication extends Application {
    /**
     * Keyed by plugin package name; a put for a name already present replaces the earlier
     * application, and the static map is shared by every caller in the process.
     */
    private static Map<String, Application> sPluginApplications = new HashMap<String, Application>();
    /**
     * The host Application's base context as read from its mBase field before the mock replaced
     * it; a non-null value is what marks the swap as done.
     */
    private static Context mOriginalContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs after the host's own onCreate and reaches only the applications already in the map
        // at that moment.
        for (Application application : sPluginApplications.values()) {
            application.onCreate();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (Application application : sPluginApplications.values()) {
            application.onLowMemory();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (Application application : sPluginApplications.values()) {
            application.onTerminate();
        }
    }
    /**
     * 设置包名，和对应的application
     */
    public static void setPluginApplication(String packageName, Application application) {
        sPluginApplications.put(packageName, application);
    }

    /**
     * 通过包名，获得对应的application
     */
    public static Application getPluginApplication(String packageName) {
        return sPluginApplications.get(packageName);
    }

    /**
     * The context swap and the service stop run on every call, even when a cached application is
     * returned; the provider and receiver registration below runs only for a package seen for the
     * first time.
     */
    public static Application initAndGetPluginApplication(CocosPlayPluginContext context, String className, String packageName) {
        checkUpdateHostApplicationContext(context);
        checkStopPluginServices(context.getBaseContext());
        // 先在老的里面找一找看有没有现成的
        Application application = sPluginApplications.get(packageName);

        if (application != null) {
            return application;
        }

        // The first plugin to get this far supplies CocosPlayHost.sContext, and later plugins
        // leave it unchanged.
        checkSetContext(context);

        ClassLoader classLoader = context.getClassLoader();
        Application pluginApplication = null;
        // 如果没有本地application类名参数 走默认的application
        if (CocosPlayHostUtils.isEmpty(className)) {
            // With no application class name in the manifest, a default CocosPlayPluginApplication
            // wraps the plugin context.
            pluginApplication = new CocosPlayPluginApplication(context);
        } else {
            // 获得插件的application,并初始化
            pluginApplication = CocosPlayHostInvoke.initAndGetPluginApplication(classLoader, className, packageName, context);
        }

        sPluginApplications.put(packageName, pluginApplication);

        loadPluginPackageProvider(context, classLoader, packageName);
        loadPluginPackageGlobalBroadcastReceiver(context, packageName);
        return pluginApplication;
    }

    private static void checkSetContext(CocosPlayPluginContext context) {
        if (CocosPlayHost.sContext == null) {
            CocosPlayHost.sContext = context.getBaseContext();
        } else {
            return;
        }

    }

    /**
     * 为了统一管理，让所有触发BaseContext的地方，全部指向Host的BaseContext
     */
    private static void checkUpdateHostApplicationContext(CocosPlayPluginContext context) {
        // Returns at once once mOriginalContext is set. Otherwise it reads mBase from the host
        // Application by reflection, wraps it together with the plugin context in a
        // CocosPlayHostMockContextImpl, and writes the wrapper back into mBase, so base-context
        // lookups on the host Application reach the mock.
        Context newContext = null;

        if (mOriginalContext == null) {
            // 恢复宿主mBase
            Field baseField = CocosPlayHostUtils.safeGetField(Application.class, "mBase");
            if (baseField != null) {
                Application hostApplication = (Application) context.getBaseContext().getApplicationContext();

                try {
                    baseField.setAccessible(true);
                    mOriginalContext = (Context) baseField.get(hostApplication);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            // If the reflective read failed, mOriginalContext is still null, so the next call
            // repeats the whole swap.
            newContext = new CocosPlayHostMockContextImpl(mOriginalContext, context);
        } else {
            return;
        }
        Field baseField = CocosPlayHostUtils.safeGetField(Application.class, "mBase");
        if (baseField != null) {
            Application hostApplication = (Application) context.getBaseContext().getApplicationContext();
            try {
                baseField.setAccessible(true);
                // Reflection errors are only printed, and in that case the host keeps its original
                // base context.
                baseField.set(hostApplication, newContext);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private static void checkStopPluginServices(Context ctx) {
        // Both the local and the remote plugin service are stopped before any plugin application
        // is handed out.
        CocosPlayHostService.stopPluginService(ctx);
        CocosPlayHostRemoteService.stopPluginRemoteService(ctx);
    }

    private static void loadPluginPackageProvider(CocosPlayPluginContext context, ClassLoader classLoader, String packageName) {
        // Uses the parsed package that CocosPlayPluginContext holds for this name; each declared
        // provider is wrapped in a CocosPlayPluginProvider built with the plugin class loader and
        // registered with CocosPlayHostProvider under its manifest authority.
        Map<String, PackageParser.Provider> providers = CocosPlayPluginContext.getPluginPackage(packageName).getProviders();

        for (String name : providers.keySet()) {
            PackageParser.Provider provider = providers.get(name);
            CocosPlayPluginProvider cocosProxyProvider = new CocosPlayPluginProvider(classLoader, provider, context);
            CocosPlayHostProvider.registerContentProvider(provider.info.authority, cocosProxyProvider);
        }
    }

    private static void loadPluginPackageGlobalBroadcastReceiver(CocosPlayPluginContext context, String packageName) {
        // Every receiver declared by the plugin package is loaded and registered by
        // CocosPlayPluginBroadcastReceiverMgr.
        CocosPlayPluginBroadcastReceiverMgr.loadAndRegisterAllPluginReceivers(context, packageName);
    }
}
