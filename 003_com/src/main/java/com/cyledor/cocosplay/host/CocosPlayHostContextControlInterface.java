/*
 * Operations a host component offers for reaching plugin components: starting a plugin activity
 * with or without a result, and starting, binding, unbinding or stopping a plugin service.
 * CocosPlayHostFragmentActivity implements them by clearing the plugin-mode extra and passing the
 * request to CocosPlayHostDispatcher.
 */
package com.cyledor.cocosplay.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

public interface CocosPlayHostContextControlInterface {

  /**
   * start plugin activity
   * 
   * @param intent
   */
  public void startPluginActivityForResult(Intent intent, int requestCode, boolean isForResult);

  /**
   * start plugin service
   * 
   * @param intent
   */
  public ComponentName startPluginService(Intent intent);

  /**
   * bind plugin service
   * 
   * @param service
   * @param conn
   * @param flags
   */
  public boolean bindPluginService(Intent service, ServiceConnection conn, int flags);

  /**
   * unbind plugin service
   * 
   * @param conn
   */
  public boolean unBindPluginService(ServiceConnection conn);

  /**
   * stop plugin service
   * 
   * @param intent
   */
  public boolean stopPluginService(Intent intent);
}
