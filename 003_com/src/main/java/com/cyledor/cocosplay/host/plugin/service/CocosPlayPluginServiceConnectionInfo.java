/*
 * Plain record that links a proxy connection to the plugin dex path, package name and service
 * class it was bound for; checkServiceExistBinded matches on the dex path and class name.
 */
package com.cyledor.cocosplay.host.plugin.service;

public class CocosPlayPluginServiceConnectionInfo {
	public CocosPlayPluginServiceConnection mConnection;
	public String mDexPath;       //对应插件的pkg名字(在手机文件系统里 实际上是apk的名字)
	public String mPackageName;
	public String mClassName;    //service在插即的类名字
	public CocosPlayPluginServiceConnectionInfo(CocosPlayPluginServiceConnection connection,String dexPath,String packageName,String className) {
		mConnection = connection;
		mDexPath = dexPath;
		mPackageName = packageName;
		mClassName = className;
	}
}
