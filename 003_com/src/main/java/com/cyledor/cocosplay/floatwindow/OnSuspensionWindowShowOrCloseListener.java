/*
 * Callbacks for when a suspension window is shown or closed.
 */
package com.cyledor.cocosplay.floatwindow;

public interface OnSuspensionWindowShowOrCloseListener {
    public void onSuspensionWindowShow();
    public void onSuspensionWindowClose();
}
