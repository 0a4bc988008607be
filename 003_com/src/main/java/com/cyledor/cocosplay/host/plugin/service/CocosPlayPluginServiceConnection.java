/*
 * Proxy ServiceConnection that forwards both connection callbacks to the wrapped caller
 * connection. It also holds a bind counter that the binding manager maintains; the counter never
 * drops below zero.
 */
package com.cyledor.cocosplay.host.plugin.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 插件里面的serve绑定需要用到此类 
 * 用来在主进程里面控制和记录插件里Service客户端绑定Service的个数
 * */
public class CocosPlayPluginServiceConnection implements ServiceConnection{
	private ServiceConnection mPluginServiceConnection;
	private int count = 0;
	
	public CocosPlayPluginServiceConnection(ServiceConnection connection) {
		mPluginServiceConnection = connection;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mPluginServiceConnection.onServiceConnected(name, service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mPluginServiceConnection.onServiceDisconnected(name);
	}
	
	public void increaseCounter(){
		count = count + 1; 
	}
	
	public void decreaseCounter(){
		// A decrease at zero is ignored, so extra unbinds cannot make the count negative.
		if(count == 0)
			return;
		count = count - 1;
	}
	
	public int getCounter(){
		return count;
	}
}
