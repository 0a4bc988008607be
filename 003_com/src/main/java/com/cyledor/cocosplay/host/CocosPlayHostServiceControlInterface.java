/*
 * Declares what a plugin Service wrapper must offer: five inject calls that fill framework state
 * into a plugin Service, forwards of start and bind intents to the plugin, and calls that start or
 * stop plugin services and launch plugin activities.
 */
package com.cyledor.cocosplay.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public interface CocosPlayHostServiceControlInterface {
	public void injectToken(Service service);
	public void injectActivityManager(Service service);
	public void injectClassName(Service service);
	public void injectApplication(Service service,Application app);
	public void injectBaseContext(Service service,Context context);
	
	public int onPluginStartCommand(Intent intent);
	public IBinder onPluginBind(Intent intent);
	
	public ComponentName startPluginService(Intent service);
	public boolean stopPluginService(Intent name);
	
	public void startPluginActivityForResult(Intent intent,int requestCode,boolean isForResult);
}
