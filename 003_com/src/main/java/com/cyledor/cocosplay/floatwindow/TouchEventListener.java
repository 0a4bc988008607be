/*
 * Callbacks reporting touch down, move and up positions as x, y.
 */
package com.cyledor.cocosplay.floatwindow;

public interface TouchEventListener {
    void onMove(int x, int y);

    void onDown(int x, int y);

    void onUp(int x, int y, boolean isShortClickWithRaw);
}
