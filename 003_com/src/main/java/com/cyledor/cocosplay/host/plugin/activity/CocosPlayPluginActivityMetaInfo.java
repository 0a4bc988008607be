/*
 * Stores the class name of a parsed plugin activity and whether the manifest named a process for
 * it.
 */
package com.cyledor.cocosplay.host.plugin.activity;

import android.content.pm.PackageParser;

/**
 * Cocos play 插件Activity的元信息类
 */
public class CocosPlayPluginActivityMetaInfo {

    /** Activity的完整类名称 */
    public String  activityClassName;
    /** 是否运行在远程进程中 */
    public boolean isRemoteProcess;

    /**
     * 构造函数
     * 
     * @param activity PackageParser.Activity
     */
    public CocosPlayPluginActivityMetaInfo(PackageParser.Activity activity) {
        this.activityClassName = activity.className;
        // True whenever the parsed info carries any process name, whatever its value; null counts
        // as the default process.
        this.isRemoteProcess = (activity.info.processName != null);
    }
}
