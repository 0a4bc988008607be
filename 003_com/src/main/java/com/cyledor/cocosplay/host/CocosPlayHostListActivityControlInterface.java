/*
 * Adds the step that fills a plugin ListActivity's mList field.
 */
package com.cyledor.cocosplay.host;

import android.app.Activity;

public interface CocosPlayHostListActivityControlInterface extends CocosPlayHostActivityControlInterface{
    void injectList(Activity activity);
}
