package com.cyledor.cocosplay.host.plugin.broadcast;

import android.content.IntentFilter;
import android.content.pm.PackageParser;
import android.os.PatternMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Cocos play 插件中的BroadcastReceiver的元信息
 */
public class CocosPlayPluginBroadcastReceiverMetaInfo {

    /** Receiver的类名 */
    private String                  receiverClassName;
    /** Receiver的Component */
    private PackageParser.Activity  component;
    /** 是否运行在远程进程中 */
    private boolean                 isRemoteProcess;
    /**
     * 插件中的BroadcastReceiver所注册的IntentFilter
     */
    private List<IntentFilter>      mIntentFilter;

    /**
     * 构造函数
     * 
     * @param receiver PackageParser.Activity
     */
    public CocosPlayPluginBroadcastReceiverMetaInfo(PackageParser.Activity receiver) {
        this.component = receiver;
        this.receiverClassName = receiver.className;
        this.isRemoteProcess = (receiver.info.processName != null);
    }

    /**
     * 获取插件中的BroadcastReceiver类名
     * 
     * @return 插件中的BroadcastReceiver类名
     */
    public String getReceiverClassName() {
        return receiverClassName;
    }

    /**
     * 获取插件中的BroadcastReceiver的Component
     * 
     * @return 插件中的BroadcastReceiver的Component
     */
    public PackageParser.Activity getComponent() {
        return component;
    }

    /**
     * 判断插件中的BroadcastReceiver是否运行在远程进程中
     * 
     * @return true插件中的BroadcastReceiver运行在远程进程中，否则运行在宿主进程中
     */
    public boolean isRemoteProcess() {
        return isRemoteProcess;
    }

    /**
     * 获取插件中的BroadcastReceiver所注册的IntentFilter
     * 
     * @return 插件中的BroadcastReceiver所注册的IntentFilter
     */
    public List<IntentFilter> getPluginReceiverIntentFilter() {
        // The filters are built on first call and cached. Later changes to component.intents are
        // not picked up.
        if(null != mIntentFilter) {
            return mIntentFilter;
        }

        ArrayList<PackageParser.ActivityIntentInfo> intents = component.intents;
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        // Each intent-info entry gets a filter of its own, so actions from one entry never combine
        // with the data of another.
        for (PackageParser.ActivityIntentInfo intentInfo : intents) {
            IntentFilter filter = new IntentFilter();
            registerActions(filter, intentInfo);
            registerCategories(filter, intentInfo);
            registerDataAuthorities(filter, intentInfo);
            registerDataPaths(filter, intentInfo);
            registerDataSchemes(filter, intentInfo);
            registerDataTypes(filter, intentInfo);
            filters.add(filter);
        }
        mIntentFilter = filters;
        return filters;
    }

    /**
     * 注册IntentFilter的Data的Type
     * 
     * @param filter 待注册的IntentFilter
     * @param intentInfo BroadcastReceiver中的IntentInfo 
     */
    private void registerDataTypes(IntentFilter filter, PackageParser.ActivityIntentInfo intentInfo) {
        int count = intentInfo.countDataTypes();
        for (int i = 0; i < count; i++) {
            try {
                // A malformed MIME type is logged and skipped, and the remaining types are still
                // added.
                filter.addDataType(intentInfo.getDataType(i));
            } catch (IntentFilter.MalformedMimeTypeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 注册IntentFilter的Category 
     * 
     * @param filter 待注册的IntentFilter
     * @param intentInfo BroadcastReceiver中的IntentInfo 
     */
    private void registerCategories(IntentFilter filter, PackageParser.ActivityIntentInfo intentInfo) {
        int count = intentInfo.countCategories();
        for (int i = 0; i < count; i++) {
            filter.addCategory(intentInfo.getCategory(i));
        }
    }

    /**
     * 注册IntentFilter的Data的Scheme
     * 
     * @param filter 待注册的IntentFilter
     * @param intentInfo BroadcastReceiver中的IntentInfo 
     */
    private void registerDataSchemes(IntentFilter filter, PackageParser.ActivityIntentInfo intentInfo) {
        int count = intentInfo.countDataSchemes();
        for (int i = 0; i < count; i++) {
            filter.addDataScheme(intentInfo.getDataScheme(i));
        }
    }

    /**
     * 注册IntentFilter的Data的Path
     * 
     * @param filter 待注册的IntentFilter
     * @param intentInfo BroadcastReceiver中的IntentInfo 
     */
    private void registerDataPaths(IntentFilter filter, PackageParser.ActivityIntentInfo intentInfo) {
        int count = intentInfo.countDataPaths();
        for (int i = 0; i < count; i++) {
            PatternMatcher path = intentInfo.getDataPath(i);
            // The PatternMatcher type (literal, prefix or glob) is kept along with the path.
            filter.addDataPath(path.getPath(), path.getType());
        }
    }

    /**
     * 注册IntentFilter的Data的Authorities
     * 
     * @param filter 待注册的IntentFilter
     * @param intentInfo BroadcastReceiver中的IntentInfo 
     */
    private void registerDataAuthorities(IntentFilter filter, PackageParser.ActivityIntentInfo intentInfo) {
        int count = intentInfo.countDataAuthorities();
        for (int i = 0; i < count; i++) {
            IntentFilter.AuthorityEntry entry = intentInfo.getDataAuthority(i);
            // addDataAuthority takes the port as a string, so the int is converted. For example,
            // port 8080 becomes "8080".
            filter.addDataAuthority(entry.getHost(), entry.getPort()+"");
        }
    }

    /**
     * 注册IntentFilter的Action
     * 
     * @param filter 待注册的IntentFilter
     * @param intentInfo BroadcastReceiver中的IntentInfo 
     */
    private void registerActions(IntentFilter filter, PackageParser.ActivityIntentInfo intentInfo) {
        int count = intentInfo.countActions();
        for (int i = 0; i < count; i++) {
            filter.addAction(intentInfo.getAction(i));
        }
    }
}
