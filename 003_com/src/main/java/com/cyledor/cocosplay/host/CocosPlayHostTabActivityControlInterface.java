/*
 * Extends the activity group control calls with a step that sets a plugin activity's mTabHost
 * field.
 */
package com.cyledor.cocosplay.host;

import android.app.Activity;

public interface CocosPlayHostTabActivityControlInterface extends CocosPlayHostActivityGroupControlInterface {

	/**
	 * 设置mTabHost参数
	 * @param activity
	 */
	public void injectTabHost(Activity activity);
}
