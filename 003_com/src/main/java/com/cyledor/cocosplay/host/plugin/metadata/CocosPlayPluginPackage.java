/*
 * Parses a plugin APK once with PackageParser and indexes what it declares. Activities, Services
 * and Providers are keyed by class name and receivers are kept as a list. Every intent filter of
 * Activities, Services and receivers is mapped to its component. Callers look components up by
 * class name or walk these collections; when parsing fails, all of them stay empty.
 */
package com.cyledor.cocosplay.host.plugin.metadata;

import android.content.IntentFilter;
import android.content.pm.PackageParser;

import com.cyledor.cocosplay.host.plugin.activity.CocosPlayPluginActivityMetaInfo;
import com.cyledor.cocosplay.host.plugin.broadcast.CocosPlayPluginBroadcastReceiverMetaInfo;
import com.cyledor.cocosplay.host.plugin.service.CocosPlayPluginServiceMetaInfo;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 插件APK解析结果。解析失败时getPackage()为null，其余查询返回空结果。
 */
public class CocosPlayPluginPackage {

    /**
     * Null when parsing failed; the constructor then returns early and every collection stays
     * empty.
     */
    private PackageParser.Package mPackage;
    private Map<String, CocosPlayPluginActivityMetaInfo> mActivities = new HashMap<String, CocosPlayPluginActivityMetaInfo>();
    private Map<String, PackageParser.Service> mServices = new HashMap<String, PackageParser.Service>();
    private List<CocosPlayPluginBroadcastReceiverMetaInfo> mReceivers = new ArrayList<CocosPlayPluginBroadcastReceiverMetaInfo>();
    private Map<String, PackageParser.Provider> mProviders = new HashMap<String, PackageParser.Provider>();
    private Map<IntentFilter, PackageParser.Component> mPackageInfos = new HashMap<IntentFilter, PackageParser.Component>();

    public CocosPlayPluginPackage(String dexPath) {
        // Any parser exception is only printed, so a missing or corrupt APK yields an empty
        // package instead of an error for the caller.
        try {
            mPackage = new PackageParser().parsePackage(new File(dexPath), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPackage == null) {
            return;
        }

        // Keyed by class name; if two entries share a name, the later one replaces the earlier.
        for (PackageParser.Activity activity : mPackage.activities) {
            mActivities.put(activity.className, new CocosPlayPluginActivityMetaInfo(activity));
        }
        for (PackageParser.Service service : mPackage.services) {
            mServices.put(service.className, service);
        }
        for (PackageParser.Activity receiver : mPackage.receivers) {
            mReceivers.add(new CocosPlayPluginBroadcastReceiverMetaInfo(receiver));
        }
        for (PackageParser.Provider provider : mPackage.providers) {
            mProviders.put(provider.className, provider);
        }

        // Providers are not passed here, so intent filters are collected only for Activities,
        // Services and receivers.
        CocosPlayHostUtils.parseComponents(mPackageInfos, mPackage.activities);
        CocosPlayHostUtils.parseComponents(mPackageInfos, mPackage.services);
        CocosPlayHostUtils.parseComponents(mPackageInfos, mPackage.receivers);
    }

    public PackageParser.Package getPackage() {
        return mPackage;
    }

    /**
     * 插件未声明该Activity时返回null
     */
    public CocosPlayPluginActivityMetaInfo getPluginActivityInfo(String className) {
        return mActivities.get(className);
    }

    /**
     * 从不返回null；未声明的Service其service为null，运行在宿主进程
     */
    public CocosPlayPluginServiceMetaInfo getPluginServiceInfo(String className) {
        CocosPlayPluginServiceMetaInfo info = new CocosPlayPluginServiceMetaInfo();
        info.serviceClassName = className;
        info.service = mServices.get(className);
        // isRemoteProcess is true only for a declared Service whose info carries a process name.
        info.isRemoteProcess = (info.service != null && info.service.info.processName != null);
        return info;
    }

    public List<CocosPlayPluginBroadcastReceiverMetaInfo> getAllPluginBroadcastReceivers() {
        // The field itself is returned, not a copy, so callers that change the collection change
        // this package's index.
        return mReceivers;
    }

    public Map<String, PackageParser.Provider> getProviders() {
        return mProviders;
    }

    public Map<IntentFilter, PackageParser.Component> getPackageInfos() {
        return mPackageInfos;
    }
}
