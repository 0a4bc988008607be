/*
 * Reads an Activity's theme and screen orientation from the parsed manifest of the plugin at a dex
 * path. The Activity is found by a linear scan of the package's activities. If no package was
 * parsed, both lookups fall back to defaults.
 */
package com.cyledor.cocosplay.host.plugin.metadata;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageParser;

import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;

/**
 * 从插件的AndroidManifest.xml读取Activity的主题和屏幕方向
 */
public class CocosPlayPluginPackageInfoMgr {

    /**
     * Activity的主题，未设置时取Application的主题，都未设置时为android.R.style.Theme
     */
    public int getActivityTheme(Context context, String dexPath, String className) {
        PackageParser.Package pkg = CocosPlayPluginContext.getPluginPackage(dexPath).getPackage();
        ActivityInfo info = getActivityInfo(pkg, className);
        // A theme of 0 means none was set, so the lookup falls through to the Application theme.
        // For example, an Activity with theme 0 in an app whose theme is set gets the app's theme.
        if (info != null && info.theme > 0) {
            return info.theme;
        }
        if (pkg != null && pkg.applicationInfo.theme > 0) {
            return pkg.applicationInfo.theme;
        }
        return android.R.style.Theme;
    }

    /**
     * Activity的屏幕方向，未找到Activity时为-1
     */
    public int getActivityScreenOrientation(Context context, String dexPath, String className) {
        ActivityInfo info = getActivityInfo(CocosPlayPluginContext.getPluginPackage(dexPath).getPackage(), className);
        if (info == null) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        return info.screenOrientation;
    }

    /**
     * Returns the first Activity whose class name equals the given one. Returns null when the
     * package failed to parse or declares no such Activity.
     */
    private ActivityInfo getActivityInfo(PackageParser.Package pkg, String className) {
        if (pkg == null) {
            return null;
        }
        for (PackageParser.Activity activity : pkg.activities) {
            if (activity.className.equals(className)) {
                return activity.info;
            }
        }
        return null;
    }
}
