/*
 * Keeps static records, shared across the process, of plugin service bindings and started
 * services. Each caller ServiceConnection maps to one proxy connection, together with the plugin
 * dex path, package and service class it was bound for. Binding through
 * getOrCreatePluginServiceConnection raises the proxy's counter, and unBindPluginServiceConnection
 * lowers it, dropping the record once the counter reaches zero. A separate name list remembers
 * services started with startService. unBindAllServices unbinds every proxy through the given
 * context and empties both records.
 */
package com.cyledor.cocosplay.host.plugin.service;

import android.content.Context;
import android.content.ServiceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 管理插件里面的Service
 *
 * 此管理类会管理Service的绑定
 * 保证各个插件之间的Service的绑定请求不会相互干扰
 * Service绑定的时候
 * 会生成新的ServiceConnection     从而控制好插件的SeviceConnection            
 * */
public final class CocosPlayPluginBindingServiceMgr {
	private static HashMap<ServiceConnection, CocosPlayPluginServiceConnectionInfo> sConnections = 
			new HashMap<ServiceConnection, CocosPlayPluginServiceConnectionInfo>();       //其中key是外部绑定时传入的ServiceConnection      value是相关Service的信息
	/**
	 * Holds the names of services started by startService. registerStartServiceName adds each name
	 * at most once, so a single unRegister call removes it completely.
	 */
	private static ArrayList<String> sStartedServiceNames = new ArrayList<String>();
	
	/**
	 * Compares pluginDexPath with mDexPath, not mPackageName, and the class name with
	 * mClassName, both ignoring case. Returns true if any recorded binding matches.
	 */
	public static boolean checkServiceExistBinded(String pluginDexPath,String pluginClassName){
		Set<ServiceConnection> connections = sConnections.keySet();
		Iterator<ServiceConnection> iterator = connections.iterator();
		while(iterator.hasNext()){
			ServiceConnection conn = iterator.next();
			CocosPlayPluginServiceConnectionInfo info = sConnections.get(conn);
			String dexPath = info.mDexPath;
			String className = info.mClassName;
			if(pluginDexPath.equalsIgnoreCase(dexPath)){
				if(pluginClassName.equalsIgnoreCase(className)){
					return true;
				}
			}
		}
		return false;
	}
	
	public static void registerStartServiceName(String serviceName) {
		if(sStartedServiceNames.contains(serviceName))
			return;		
		sStartedServiceNames.add(serviceName);
	}
	
	public static void unRegisterStartServiceName(String serviceName) {
		sStartedServiceNames.remove(serviceName);
	}
	
	public static boolean isServiceStartByStartService(String serviceName) {
		return sStartedServiceNames.contains(serviceName);
	}

	/**
	 * 根据需要绑定的ServiceConnection 生成一个代理的serviceConnection 转发给插件serviceConnection
	 * */
	public static CocosPlayPluginServiceConnection getOrCreatePluginServiceConnection(ServiceConnection conn,String pluginDexPath,String pluginPackageName,String pluginClassName){
		CocosPlayPluginServiceConnection pluginConnection = null;
		CocosPlayPluginServiceConnectionInfo info = sConnections.get(conn);
		if(info == null){
			pluginConnection = new CocosPlayPluginServiceConnection(conn);
			info = new CocosPlayPluginServiceConnectionInfo(pluginConnection, pluginDexPath, pluginPackageName, pluginClassName);
			sConnections.put(conn, info);      //map的key代表外部绑定service的connection   value 代表包含代理serviceConnection的信息
		}else {
			pluginConnection = info.mConnection;
		}
		// The counter rises on both paths; for example, two binds with the same caller give a
		// count of 2.
		pluginConnection.increaseCounter();
		return pluginConnection;
	}
	

	public static CocosPlayPluginServiceConnectionInfo getPluginServiceInfo(ServiceConnection conn){
		return sConnections.get(conn);
	}
	
	public static boolean unBindPluginServiceConnection(Context context,ServiceConnection connection){
		CocosPlayPluginServiceConnectionInfo info = sConnections.get(connection);
		if(info == null){
			return false;
		}
		// Example: after two binds, the first unbind leaves the count at 1 and returns false. The
		// second brings it to 0, removes the record and returns true. Unknown callers return false
		// and nothing changes.
		info.mConnection.decreaseCounter();
		if(info.mConnection.getCounter() == 0){
			sConnections.remove(connection);
			return true;
		}
		return false;
	}
	
	public static void unBindAllServices(Context context){
		Set<ServiceConnection> connections = sConnections.keySet();
		Iterator<ServiceConnection> iterator = connections.iterator();
		while(iterator.hasNext()){
			ServiceConnection conn = iterator.next();
			CocosPlayPluginServiceConnectionInfo info = sConnections.get(conn);
			context.unbindService(info.mConnection);
		}
		// The map is cleared only after the loop, because removing keys inside it would disturb
		// the key-set iterator.
		sConnections.clear();
		sStartedServiceNames.clear();		
	}

}
