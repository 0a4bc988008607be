/*
 * Builds Android drawables from image files packed in the app's assets instead of from resources.
 * getDrawableFromAssets opens an asset by path and passes the stream to getNinePatchDrawable. That
 * method decodes the image, scaling it from hdpi to the screen density. It wraps the bitmap as a
 * nine-patch when the bitmap carries a nine-patch chunk, and as a plain bitmap drawable otherwise.
 * The state-list and progress-bar builders combine these decoded drawables, and the short getters
 * bind a fixed asset file name to each UI background.
 */
package com.cyledor.cocosplay.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import java.io.IOException;
import java.io.InputStream;

public class AssetsDrawableUtils {
    /**
     * Returns null when the asset cannot be opened or read, because the IOException is only
     * printed; every builder below receives that null as its input.
     */
    public static Drawable getDrawableFromAssets(Context c,String drawableName) {

        InputStream is = null;
        Drawable drawable = null;

        AssetManager assets = c.getAssets();
        try {
            is = assets.open(drawableName);
            drawable = getNinePatchDrawable(c,is);

            // The stream is closed only after decoding has finished, because decodeStream reads
            // from it directly.
            is.close();
            is = null;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return drawable;
    }

    public static Drawable getNinePatchDrawable(Context c,InputStream is) {

        Drawable drawable;
        Options opt = new BitmapFactory.Options();

        // Images are treated as hdpi and scaled to the screen density
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        opt.inDensity = DisplayMetrics.DENSITY_HIGH;
        // BitmapFactory scales by inTargetDensity / inDensity; on a 480 dpi screen a 100 px wide
        // asset decodes 240 → 480, giving 200 px wide.
        opt.inTargetDensity = dm.densityDpi;

        // decodeStream fills this with the nine-patch padding, and the padding is passed to
        // NinePatchDrawable so content insets follow the image.
        Rect outPadding = new Rect();

        Bitmap bmp = BitmapFactory.decodeStream(is, outPadding, opt);

        // 如果 Bitmap 中是 NinePatchChunk 数据时，才通过 NinePatchDrawable 来创建
        byte[] chunk = bmp.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunk)) {
            drawable = new NinePatchDrawable(bmp, chunk, outPadding, null);

        } else {
            drawable = new BitmapDrawable(bmp);
        }

        return drawable;
    }

    public static Drawable getStateListDrawable(Context c,String normalPatchName,String pressedPatchName){

        // StateListDrawable picks the first entry whose listed states are all present, so the
        // order of addState calls decides the match; a view in {pressed, enabled} without
        // state_active skips the first entry and gets pressedDrawable.
        StateListDrawable sd = new StateListDrawable();
        // 特殊 State 优先于其他 State 匹配

        // 在 Active 状态时生效
        Drawable normalDrawable = getDrawableFromAssets(c,normalPatchName);
        // Both drawables are loaded before any state is added, and the same normalDrawable
        // instance is shared by three entries.
        Drawable pressedDrawable = getDrawableFromAssets(c,pressedPatchName);
        sd.addState(new int[] {android.R.attr.state_active}
                , normalDrawable);

        // 在 Pressed 时生效
        sd.addState(new int[] {android.R.attr.state_pressed,
                android.R.attr.state_enabled}, pressedDrawable);
        sd.addState(new int[]{
                android.R.attr.state_focused,
                android.R.attr.state_enabled
        },normalDrawable);

        // 在没有状态时默认生效
        sd.addState(new int[] {android.R.attr.state_enabled}, normalDrawable);

        return sd;
    }

    /**
     * Each getter below passes one fixed asset path, and a missing asset yields null.
     */
    public static Drawable getDialogBgDrawable(Context c){
        return getDrawableFromAssets(c, "cocosplay_dialog_bg.9.png");
    }

    public static Drawable getBtnWhiteBgDrawable(Context c){
        return getStateListDrawable(c, "cocosplay_button_white_normal.9.png", "cocosplay_button_white_pressed.9.png");
    }

    public static Drawable getBtnGreenBgDrawable(Context c){
        return getStateListDrawable(c, "cocosplay_button_green_normal.9.png", "cocosplay_button_green_pressed.9.png");
    }

    public static Drawable getLoadingPersentBgDrawable(Context c){
        return getDrawableFromAssets(c, "cocosplay_percent_bg.9.png");
    }

    public static Drawable getLoadingTipsBgDrawable(Context c){
        return getDrawableFromAssets(c,"cocosplay_bg_black.9.png");
    }

    public static Drawable getLoadingProgressBgDrawable(Context c){
        return getDrawableFromAssets(c, "cocosplay_progress_bg.9.png");
    }

    public static Drawable getLoadingProgressBarDrawable(Context c){

        // This drawable must be non-null, because its intrinsic size is read below.
        Drawable drawable = getDrawableFromAssets(c,"cocosplay_progress_bar.9.png");

        /*** 进度条的滚动层布局 */
        ScaleDrawable progress = new ScaleDrawable(drawable,
                Gravity.LEFT, 1, 0);
        progress.setBounds(0, 0,
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        Drawable[] progressDrawable = {
                progress
        };
        LayerDrawable layer = new LayerDrawable(progressDrawable);
        // The android.R.id.progress id lets a ProgressBar find the layer whose level it drives
        // from progress; there is no background layer here.
        layer.setId(0, android.R.id.progress);

        return layer;
    }

}
