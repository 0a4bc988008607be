/*
 * Works like CocosPlayHostService, but builds CocosPlayRemotePluginContext instances on the
 * application context, and a destroy request stops this remote service class.
 */
package com.cyledor.cocosplay.host;

import android.content.Context;
import android.content.Intent;

import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayRemotePluginContext;
import com.cyledor.cocosplay.host.plugin.service.CocosPlayPluginBindingServiceMgr;

public class CocosPlayHostRemoteService extends CocosPlayHostService {
    // 需要单独进程的插件ProxyService在AndroidManifest.xml中添加

    @Override
    protected CocosPlayPluginContext getPluginContext(String packageName) {
        // Built on the application context rather than on this service.
        return new CocosPlayRemotePluginContext(getApplicationContext(),0,mDexPath, mOptPath, mLibPath, packageName, mClassLoader);
    }

    @Override
    public void requestDestroyService() {
        this.stopPluginRemoteService(this);
    }

    public static void stopPluginRemoteService(Context context){
        CocosPlayPluginBindingServiceMgr.unBindAllServices(context);
        // All plugin bindings are released first, then only this remote service class is stopped.
        context.stopService(new Intent(context, CocosPlayHostRemoteService.class));
    }
}
