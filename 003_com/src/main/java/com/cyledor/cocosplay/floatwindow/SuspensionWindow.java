/*
 * Wraps one view and one set of WindowManager.LayoutParams, both built once in the constructor.
 * show adds the view through the activity's WindowManager and hide removes it, and mVisible keeps
 * the view from being added or removed twice. show fires the show callback and close fires the
 * close callback, but hide alone fires no callback. Callers reuse one instance across several show
 * and hide cycles with the same parameters.
 */
package com.cyledor.cocosplay.floatwindow;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * A view shown over the activity in a window of its own, added through the activity's
 * WindowManager. hide() takes it away quietly; close() is the user's cancel and also tells the
 * listener.
 */
public class SuspensionWindow {

    private Activity mActivity;
    private View mView;
    private WindowManager.LayoutParams mParams;
    private boolean mVisible;
    private OnSuspensionWindowShowOrCloseListener mListener;

    /**
     * @param focusable         takes key events (the back key)
     * @param touchable         takes touches
     * @param fullScreen        covers the status bar
     * @param dimBehind         dims what lies behind
     * @param keepScreenOn      keeps the screen on while shown
     * @param outsideTouchable  is told of touches outside it
     * @param screenOrientation orientation asked for while shown
     */
    public SuspensionWindow(Activity activity, View view, int x, int y, int width, int height,
                            boolean focusable, boolean touchable, boolean fullScreen, boolean dimBehind,
                            boolean keepScreenOn, boolean outsideTouchable, int screenOrientation) {
        mActivity = activity;
        mView = view;
        // TRANSLUCENT keeps the view's transparent parts, such as a dimmed layer's alpha,
        // see-through over the activity.
        mParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION,
                0, PixelFormat.TRANSLUCENT);
        // LEFT and TOP gravity make x and y offsets from the top-left corner of the screen.
        mParams.gravity = Gravity.LEFT | Gravity.TOP;
        mParams.x = x;
        mParams.y = y;
        mParams.screenOrientation = screenOrientation;
        // The platform flags say what the window must not do, so a false input sets them. For
        // example, focusable=false adds FLAG_NOT_FOCUSABLE, and key events such as back then go to
        // the window below.
        if (!focusable) {
            mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (!touchable) {
            mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        if (fullScreen) {
            mParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        if (dimBehind) {
            mParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // A dim amount of 0.5 darkens what lies behind to half brightness.
            mParams.dimAmount = 0.5f;
        }
        if (keepScreenOn) {
            mParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        if (outsideTouchable) {
            mParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }
    }

    public void setShowOrCloseListener(OnSuspensionWindowShowOrCloseListener listener) {
        mListener = listener;
    }

    public View getRootView() {
        return mView;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void show() {
        // A repeated show does nothing, so the view is never added twice; the WindowManager would
        // reject a second add with an exception.
        if (mVisible) {
            return;
        }
        mActivity.getWindowManager().addView(mView, mParams);
        // This is set only after addView returns, so if addView throws, the window is still marked
        // hidden.
        mVisible = true;
        if (mListener != null) {
            mListener.onSuspensionWindowShow();
        }
    }

    public void hide() {
        if (!mVisible) {
            return;
        }
        // This is cleared before removeView, so a removal that fails still leaves the window
        // marked hidden and a later show can add the view again.
        mVisible = false;
        try {
            mActivity.getWindowManager().removeView(mView);
        } catch (IllegalArgumentException e) {
            // the activity is gone and its windows with it
        }
    }

    public void close() {
        // A close on a window that is already hidden still fires the close callback, because
        // hide's guard returns only from hide itself.
        hide();
        if (mListener != null) {
            mListener.onSuspensionWindowClose();
        }
    }
}
