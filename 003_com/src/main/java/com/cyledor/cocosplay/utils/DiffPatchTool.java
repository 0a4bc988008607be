/*
 * Rebuilds a new APK from an old APK and a binary patch through the native libbspatch.so, then can
 * ask the system to install the result. The static block loads that library from
 * FileConstants.LIBS_PATH when the class is first initialized. The library must already exist
 * there, or System.load throws UnsatisfiedLinkError and the class cannot be used.
 */
package com.cyledor.cocosplay.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class DiffPatchTool {

    static {
        String localLibPath = FileConstants.LIBS_PATH+File.separator+"libbspatch.so";
        System.load(localLibPath);
    }

    native void applyPatchJni(String oldApkPath,String newApkPath,String patchPath);

    public void applyPatchAndInstallApk(Context context, String oldApkPath,String newApkPath,String patchPath){
        applyPatchJni(oldApkPath, newApkPath, patchPath);
        File newApkFile = new File(newApkPath);
        // The native call returns nothing, so whether the output file exists is the only success
        // check before installing.
        if (!newApkFile.exists()) {
            return;
        }
        installApplication(context,newApkFile);
    }

    public void applyPatch(String oldApkPath,String newApkPath,String patchPath){
        applyPatchJni(oldApkPath, newApkPath, patchPath);
    }

    private void installApplication(Context context, File file) {
        try {
            Uri uri = Uri.fromFile(file);
            // FLAG_ACTIVITY_NEW_TASK allows starting the package installer from a context that is
            // not an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
