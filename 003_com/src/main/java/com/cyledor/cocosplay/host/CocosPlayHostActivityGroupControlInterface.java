/*
 * Adds an injector for ActivityGroup-based proxies' local activity managers.
 */
package com.cyledor.cocosplay.host;

import android.app.Activity;

public interface CocosPlayHostActivityGroupControlInterface extends CocosPlayHostActivityControlInterface{
    void injectLocalActivityManager(Activity target);
}
