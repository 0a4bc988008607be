/*
 * Builds an ApplicationInfo for a plugin from three sources. Most fields come from the plugin's
 * own info, while package name, process name, task affinity, icon, logo and install location come
 * from the base context's info. Code and library paths come from the caller. All fields are filled
 * once, in the constructor, and the data directory is created on disk when missing.
 */
package com.cyledor.cocosplay.host.plugin.context;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;

public class CocosPlayPluginApplicationInfo extends ApplicationInfo {

    private CocosPlayPluginContext  mPluginContext;
    private ApplicationInfo         mPluginApplicationInfo;
    private String                  mDexPath;
    private String                  mLibPath;

    /**
     * 使用插件的ApplicationInfo来创建本插件的ApplicationInfo
     * 
     * @param pluginContext 插件的context
     * @param pluginAppInfo 插件的ApplicationInfo
     * @param dexPath 待载入的插件的dex apk路径
     * @param libPath 待载入的插件的lib路径
     */
    public CocosPlayPluginApplicationInfo(CocosPlayPluginContext pluginContext,
            ApplicationInfo pluginAppInfo, String dexPath, String libPath) {
        mPluginContext = pluginContext;
        mPluginApplicationInfo = pluginAppInfo;
        mDexPath = dexPath;
        mLibPath = libPath;
        
        // init reads all four fields, so it must run after they are assigned.
        init();
    }
    
    /**
     * 初始化本插件的ApplicationInfo的内容
     */
    private void init() {
        this.backupAgentName = mPluginApplicationInfo.backupAgentName;

        this.className = mPluginApplicationInfo.className;

        // The data directory nests under the base app's own data directory, for example "<base
        // dataDir>/cocosplay/<plugin package>", so each plugin package gets its own folder.
        StringBuilder sbuilder = new StringBuilder(mPluginContext.getBaseContext()
                .getApplicationInfo().dataDir);
        sbuilder.append(File.separator).append("cocosplay");
        sbuilder.append(File.separator).append(mPluginApplicationInfo.packageName);
        String dataDir = sbuilder.toString();
        File dir = new File(dataDir);
        if(!dir.exists()) {
            // The mkdirs result is not checked; the path below is stored either way.
            dir.mkdirs();
        }
        this.dataDir = dataDir;

        this.descriptionRes = mPluginApplicationInfo.descriptionRes;

        this.enabled = mPluginApplicationInfo.enabled;

        this.flags = mPluginApplicationInfo.flags;

        // Icon, logo, install location, process name and task affinity are taken from the base
        // context, not from the plugin.
        this.icon = mPluginContext.getBaseContext().getApplicationInfo().icon;

        this.installLocation = mPluginContext.getBaseContext().getApplicationInfo()
                .installLocation;

        this.labelRes = mPluginApplicationInfo.labelRes;

        // These fields are copied only from ICE_CREAM_SANDWICH (14), the first level that has all
        // of them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.largestWidthLimitDp = mPluginApplicationInfo.largestWidthLimitDp;
            this.requiresSmallestWidthDp = mPluginApplicationInfo.requiresSmallestWidthDp;
            this.enabledSetting = mPluginApplicationInfo.enabledSetting;
            this.compatibleWidthLimitDp = mPluginApplicationInfo.compatibleWidthLimitDp;
            this.uiOptions = mPluginApplicationInfo.uiOptions;
        }

        this.logo = mPluginContext.getBaseContext().getApplicationInfo().logo;

        this.manageSpaceActivityName = mPluginApplicationInfo.manageSpaceActivityName;

        this.metaData = mPluginApplicationInfo.metaData;

        this.name = mPluginApplicationInfo.name;

        // Native libraries are looked up in the caller's libPath instead of the plugin's recorded
        // directory.
        this.nativeLibraryDir = mLibPath;

        this.nonLocalizedLabel = mPluginApplicationInfo.nonLocalizedLabel;

        // The package name is the base context's, so anything reading this info sees the base
        // package, not the plugin package.
        this.packageName = mPluginContext.getBaseContext().getPackageName();
        this.permission = mPluginApplicationInfo.permission;

        this.processName = mPluginContext.getBaseContext().getApplicationInfo().processName;

        // Both publicSourceDir and sourceDir point at the dex apk passed to the constructor.
        this.publicSourceDir = mDexPath;

        this.resourceDirs = mPluginApplicationInfo.resourceDirs;

        this.sharedLibraryFiles = mPluginApplicationInfo.sharedLibraryFiles;

        this.sourceDir = mDexPath;

        this.targetSdkVersion = mPluginApplicationInfo.targetSdkVersion;

        this.taskAffinity = mPluginContext.getBaseContext().getApplicationInfo().taskAffinity;

        this.theme = mPluginApplicationInfo.theme;

        // The uid is copied from the plugin info, unlike the process name taken above.
        this.uid = mPluginApplicationInfo.uid;
    }
}
