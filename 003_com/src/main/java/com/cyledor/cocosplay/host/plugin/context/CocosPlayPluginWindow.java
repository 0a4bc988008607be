/*
 * Stands in as a plugin Activity's Window while the real window belongs to the host proxy
 * Activity. Nearly every call is forwarded unchanged to the host window, so features, flags,
 * panels, decor, input events and saved view state all live there. The one difference is
 * inflation: layouts are inflated through an inflater bound to the plugin context, so the plugin's
 * layout IDs and resources resolve against the plugin APK before the views are placed in the host
 * window. The base Window is also built on the plugin context.
 */
package com.cyledor.cocosplay.host.plugin.context;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputQueue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

/**
 * 插件Activity的mWindow：所有调用交给宿主代理的Window，布局用插件的Context载入
 */
public class CocosPlayPluginWindow extends Window {

    /**
     * Context that plugin layouts are inflated with; it is also the context passed to the base
     * Window.
     */
    private CocosPlayPluginContext mPluginContext;
    /**
     * The host proxy's real window. Every forwarded call lands here, so this wrapper holds no view
     * hierarchy of its own.
     */
    private Window                 mHostWindow;
    /**
     * Created on the first getLayoutInflater call and reused after that.
     */
    private LayoutInflater         mLayoutInflater;

    public CocosPlayPluginWindow(CocosPlayPluginContext pluginContext, Window hostWindow) {
        super(pluginContext);
        mPluginContext = pluginContext;
        mHostWindow = hostWindow;
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        if (mLayoutInflater == null) {
            // Cloning keeps the host inflater's configuration but switches its context to the
            // plugin's, so resource IDs in plugin layouts are looked up in the plugin.
            mLayoutInflater = mHostWindow.getLayoutInflater().cloneInContext(mPluginContext);
        }
        return mLayoutInflater;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The host content frame is passed only as the inflation parent, so the layout's root gets
        // layout params built for that frame. attachToRoot is false because the view is then
        // attached through the host window's setContentView, which replaces any earlier content.
        // Without a parent, getLayoutParams() would be null and the root's layout_width and
        // layout_height would be ignored.
        ViewGroup parent = mHostWindow.findViewById(ID_ANDROID_CONTENT);
        View view = getLayoutInflater().inflate(layoutResID, parent, false);
        mHostWindow.setContentView(view, view.getLayoutParams());
    }

    @Override
    public void setContentView(View view) {
        // Views the plugin built itself go into the host window as they are and keep the context
        // they were created with.
        mHostWindow.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mHostWindow.setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        mHostWindow.addContentView(view, params);
    }

    @Override
    public void clearContentView() {
        mHostWindow.clearContentView();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // Lookups search the host window's hierarchy, which is where setContentView placed the
        // plugin's views, so IDs from plugin layouts are found here.
        return mHostWindow.findViewById(id);
    }

    @Override
    public boolean requestFeature(int featureId) {
        // Goes to the host window. As with any Window, features must be requested before content
        // is set, so the plugin's call order still matters.
        return mHostWindow.requestFeature(featureId);
    }

    @Override
    public boolean hasFeature(int feature) {
        return mHostWindow.hasFeature(feature);
    }

    @Override
    public void setFlags(int flags, int mask) {
        // Flags, attributes, size, gravity, type, format and soft-input mode all change the host
        // window, so a plugin Activity alters the host Activity's on-screen window directly.
        mHostWindow.setFlags(flags, mask);
    }

    @Override
    public void setAttributes(WindowManager.LayoutParams a) {
        mHostWindow.setAttributes(a);
    }

    @Override
    public void setLayout(int width, int height) {
        mHostWindow.setLayout(width, height);
    }

    @Override
    public void setGravity(int gravity) {
        mHostWindow.setGravity(gravity);
    }

    @Override
    public void setType(int type) {
        mHostWindow.setType(type);
    }

    @Override
    public void setFormat(int format) {
        mHostWindow.setFormat(format);
    }

    @Override
    public void setSoftInputMode(int mode) {
        mHostWindow.setSoftInputMode(mode);
    }

    @Override
    public WindowManager getWindowManager() {
        // The plugin gets the host window's WindowManager rather than one of its own.
        return mHostWindow.getWindowManager();
    }

    @Override
    public OnBackInvokedDispatcher getOnBackInvokedDispatcher() {
        // Back callbacks the plugin registers are held by the host window's dispatcher.
        return mHostWindow.getOnBackInvokedDispatcher();
    }

    @Override
    public void takeSurface(SurfaceHolder.Callback2 callback) {
        // Surface and input-queue ownership also pass to the host window, so a plugin that takes
        // the surface draws into the host's window.
        mHostWindow.takeSurface(callback);
    }

    @Override
    public void takeInputQueue(InputQueue.Callback callback) {
        mHostWindow.takeInputQueue(callback);
    }

    @Override
    public boolean isFloating() {
        return mHostWindow.isFloating();
    }

    @Override
    public void alwaysReadCloseOnTouchAttr() {
        mHostWindow.alwaysReadCloseOnTouchAttr();
    }

    @Override
    public View getCurrentFocus() {
        return mHostWindow.getCurrentFocus();
    }

    @Override
    public void setTitle(CharSequence title) {
        mHostWindow.setTitle(title);
    }

    @Override
    public void setTitleColor(int textColor) {
        mHostWindow.setTitleColor(textColor);
    }

    @Override
    public void openPanel(int featureId, KeyEvent event) {
        // Panels are opened, closed and built by the host window, using the feature IDs as given.
        mHostWindow.openPanel(featureId, event);
    }

    @Override
    public void closePanel(int featureId) {
        mHostWindow.closePanel(featureId);
    }

    @Override
    public void togglePanel(int featureId, KeyEvent event) {
        mHostWindow.togglePanel(featureId, event);
    }

    @Override
    public void invalidatePanelMenu(int featureId) {
        mHostWindow.invalidatePanelMenu(featureId);
    }

    @Override
    public boolean performPanelShortcut(int featureId, int keyCode, KeyEvent event, int flags) {
        return mHostWindow.performPanelShortcut(featureId, keyCode, event, flags);
    }

    @Override
    public boolean performPanelIdentifierAction(int featureId, int id, int flags) {
        return mHostWindow.performPanelIdentifierAction(featureId, id, flags);
    }

    @Override
    public void closeAllPanels() {
        mHostWindow.closeAllPanels();
    }

    @Override
    public boolean performContextMenuIdentifierAction(int id, int flags) {
        return mHostWindow.performContextMenuIdentifierAction(id, flags);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mHostWindow.onConfigurationChanged(newConfig);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        mHostWindow.setBackgroundDrawable(drawable);
    }

    @Override
    public void setFeatureDrawableResource(int featureId, int resId) {
        mHostWindow.setFeatureDrawableResource(featureId, resId);
    }

    @Override
    public void setFeatureDrawableUri(int featureId, Uri uri) {
        mHostWindow.setFeatureDrawableUri(featureId, uri);
    }

    @Override
    public void setFeatureDrawable(int featureId, Drawable drawable) {
        mHostWindow.setFeatureDrawable(featureId, drawable);
    }

    @Override
    public void setFeatureDrawableAlpha(int featureId, int alpha) {
        mHostWindow.setFeatureDrawableAlpha(featureId, alpha);
    }

    @Override
    public void setFeatureInt(int featureId, int value) {
        mHostWindow.setFeatureInt(featureId, value);
    }

    @Override
    public void takeKeyEvents(boolean get) {
        mHostWindow.takeKeyEvents(get);
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        // Key, touch, trackball and generic-motion events all enter the host window's view
        // hierarchy, which holds the plugin's content views.
        return mHostWindow.superDispatchKeyEvent(event);
    }

    @Override
    public boolean superDispatchKeyShortcutEvent(KeyEvent event) {
        return mHostWindow.superDispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean superDispatchTouchEvent(MotionEvent event) {
        return mHostWindow.superDispatchTouchEvent(event);
    }

    @Override
    public boolean superDispatchTrackballEvent(MotionEvent event) {
        return mHostWindow.superDispatchTrackballEvent(event);
    }

    @Override
    public boolean superDispatchGenericMotionEvent(MotionEvent event) {
        return mHostWindow.superDispatchGenericMotionEvent(event);
    }

    @Override
    public View getDecorView() {
        // The plugin sees the host's decor view, so anything it adds to or reads from the decor
        // concerns the host window.
        return mHostWindow.getDecorView();
    }

    @Override
    public View peekDecorView() {
        return mHostWindow.peekDecorView();
    }

    @Override
    public Bundle saveHierarchyState() {
        return mHostWindow.saveHierarchyState();
    }

    @Override
    public void restoreHierarchyState(Bundle savedInstanceState) {
        // Saved state is matched to views by ID in the host hierarchy, so it reaches the plugin's
        // views only once they have been set as content.
        mHostWindow.restoreHierarchyState(savedInstanceState);
    }

    /**
     * Does nothing: this wrapper owns no views or decor, so it has nothing of its own to activate.
     */
    @Override
    protected void onActive() {
    }

    @Override
    public void setChildDrawable(int featureId, Drawable drawable) {
        mHostWindow.setChildDrawable(featureId, drawable);
    }

    @Override
    public void setChildInt(int featureId, int value) {
        mHostWindow.setChildInt(featureId, value);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return mHostWindow.isShortcutKey(keyCode, event);
    }

    @Override
    public void setVolumeControlStream(int streamType) {
        // Volume stream and system bar colours are host window settings, so a plugin that changes
        // them changes them for the host proxy Activity.
        mHostWindow.setVolumeControlStream(streamType);
    }

    @Override
    public int getVolumeControlStream() {
        return mHostWindow.getVolumeControlStream();
    }

    @Override
    public int getStatusBarColor() {
        return mHostWindow.getStatusBarColor();
    }

    @Override
    public void setStatusBarColor(int color) {
        mHostWindow.setStatusBarColor(color);
    }

    @Override
    public int getNavigationBarColor() {
        return mHostWindow.getNavigationBarColor();
    }

    @Override
    public void setNavigationBarColor(int color) {
        mHostWindow.setNavigationBarColor(color);
    }

    @Override
    public void setDecorCaptionShade(int decorCaptionShade) {
        mHostWindow.setDecorCaptionShade(decorCaptionShade);
    }

    @Override
    public void setResizingCaptionDrawable(Drawable drawable) {
        mHostWindow.setResizingCaptionDrawable(drawable);
    }

    @Override
    public void onMultiWindowModeChanged() {
        mHostWindow.onMultiWindowModeChanged();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        mHostWindow.onPictureInPictureModeChanged(isInPictureInPictureMode);
    }
}
