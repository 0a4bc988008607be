/*
 * Builds a white loading screen in code, with a percent label, a 0–100 horizontal bar, an
 * indeterminate spinner and a one-line tip label stacked at the bottom. The bar and percent label
 * start hidden and the spinner shows until showLoadingContent swaps them. Callers drive progress
 * through the views returned by getPercentText and getProgressBar. While attached, a handler
 * rotates the tip text every five seconds. setCurrentFloatWindow must be called before key events
 * arrive, because a back press uses that window to decide whether to offer a dialog that cancels
 * loading and closes it.
 */
package com.cyledor.cocosplay.floatwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.CocosPlayClientHostBridge;
import com.cyledor.cocosplay.utils.AssetsDrawableUtils;
import com.cyledor.cocosplay.utils.Utils;

public class LoadingView extends LinearLayout {

    private Context mContext;

    /**
     * Window whose visibility decides whether back presses are intercepted, and which the dialog's
     * left button closes.
     */
    private SuspensionWindow mCurrentWin;

    private TextView textTips;
    private TextView textPercent;
    private ProgressBar progressBar;
    private ProgressBar progressBarCircle;

    private final int MSG_CHANGE_TIPS = 0;
    /**
     * Delay in milliseconds between tip changes, so 5000 is five seconds.
     */
    private final int changeTipsDelay = 5000;

    /**
     * Shown in order by the handler, wrapping back to the first entry after the last.
     */
    private String[] tips = {
            "Loading game resources",
            "Inital download takes a while",
            "Make sure you have good wifi connection"
    };

    /**
     * Index of the tip shown now. The first change shows tips[1], five seconds after the view is
     * shown.
     */
    private int indexTip = 0;

    public LoadingView(Context context) {
        super(context);
        this.mContext = context;
        this.initView();
    }

    public LoadingView(Context context,AttributeSet attrs){
        super(context,attrs);
        this.mContext = context;
        this.initView();
    }

    private void initView(){
        this.setOrientation(LinearLayout.VERTICAL);

        this.setBackgroundColor(Color.WHITE);
        // Children stack at the bottom, centred horizontally, and the 30dp bottom padding lifts
        // them off the edge.
        this.setGravity(Gravity.BOTTOM | Gravity.CENTER);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);
        int topPadding = 0;
        int bottomPadding = Utils.dip2px(mContext,30);
        this.setPadding(0,topPadding,0,bottomPadding);

        textPercent = new TextView(mContext);
        textPercent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textPercent.setTextColor(Color.WHITE);
        textPercent.setText("0%");
        textPercent.setGravity(Gravity.CENTER);
        Drawable bg = AssetsDrawableUtils.getLoadingPersentBgDrawable(mContext);
        textPercent.setBackgroundDrawable(bg);

        LayoutParams textPercentlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textPercentlp.gravity = Gravity.CENTER;
        textPercent.setLayoutParams(textPercentlp);
        int padding = Utils.dip2px(mContext,3);
        // With 3dp padding this gives 6dp on each side, 3dp below the text and none above it.
        textPercent.setPadding(padding * 2, 0, padding * 2, padding);
        addView(textPercent);

        // The horizontal style attribute makes this a determinate bar. Its max of 100 lets callers
        // pass percent values directly.
        progressBar = new ProgressBar(mContext,
                null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        Drawable bar = AssetsDrawableUtils.getLoadingProgressBarDrawable(mContext);
        progressBar.setProgressDrawable(bar);
        Drawable progressBg = AssetsDrawableUtils.getLoadingProgressBgDrawable(mContext);
        progressBar.setBackgroundDrawable(progressBg);

        // The bar is full width and 8dp tall. The 5dp margin gives 10dp on each side and 5dp above
        // and below.
        LayoutParams lpBar = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dip2px(mContext,8));

        int margin = Utils.dip2px(mContext,5);
        lpBar.setMargins(margin * 2,margin,
                margin * 2,margin);

        progressBar.setLayoutParams(lpBar);
        int barPadding = Utils.dip2px(mContext,2);
        progressBar.setPadding(barPadding,0,barPadding,0);


        addView(progressBar);

        // The default style is an indeterminate spinner, shown until showLoadingContent hides it.
        progressBarCircle = new ProgressBar(mContext,null);
        LayoutParams lpProgressCircle =
                new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        progressBarCircle.setLayoutParams(lpProgressCircle);

        addView(progressBarCircle);

        textTips = new TextView(mContext);
        textTips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textTips.setTextColor(Color.parseColor("#ffd9d9d9"));
        // Matches tips[0], so the first rotation moves on to the next tip.
        textTips.setText("Loading game resources");
        textTips.setSingleLine();
        textTips.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        Drawable tipsBg = AssetsDrawableUtils.getLoadingTipsBgDrawable(mContext);
        textTips.setBackgroundDrawable(tipsBg);

        LayoutParams lpTips = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);


        int leftMargin = Utils.dip2px(mContext,10);
        int rightMargin = Utils.dip2px(mContext,10);

        lpTips.setMargins(leftMargin,0,rightMargin,0);

        textTips.setLayoutParams(lpTips);
        int tipsPadding = Utils.dip2px(mContext,6);
        textTips.setPadding(tipsPadding,0,tipsPadding,0);
        addView(textTips);

        // Start with only the spinner and the tip label visible.
        hideLoadingContent();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the tip rotation while shown. The handler re-posts itself, so this one call keeps
        // it running until the view is detached.
        handler.sendEmptyMessageDelayed(MSG_CHANGE_TIPS,changeTipsDelay);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending tip change, which also ends the self re-posting loop.
        handler.removeMessages(MSG_CHANGE_TIPS);
        super.onDetachedFromWindow();
    }

    public void setCurrentFloatWindow(SuspensionWindow window) {
        mCurrentWin = window;
    }

    /**
     * Last back event acted on. A new event with the same action is passed on without opening
     * another dialog.
     */
    private KeyEvent mLastEvent;
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // While the window is hidden, key events go through untouched.
        if (!mCurrentWin.isVisible()){
            return super.dispatchKeyEventPreIme(event);
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A DOWN is stored, then the following UP differs from it and is stored, so the next
            // DOWN is accepted again. A second DOWN with no UP between is skipped, as are
            // auto-repeats from a held key. Only DOWN opens the dialog, so each press gives at
            // most one.
            if ((mLastEvent != null && mLastEvent.getAction() == event.getAction())
                    || event.getRepeatCount() > 0) {
                return super.dispatchKeyEventPreIme(event);
            }
            mLastEvent = event;
            
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                CocosPlay.showCommonDlg(DialogView.TYPE_LOADING_BACK,
                        new DialogView.OnButtonClickListener() {
                            @Override
                            public void onBtnRightClick(View v) {

                            }

                            @Override
                            public void onBtnLeftClick(View v) {
                                // The cancel flag is set before the window closes. The host is
                                // notified and the process killed only when the context is the
                                // game activity.
                                CocosPlay.setLoadingCancelled(true);
                                mCurrentWin.close();

                                if (Utils.isGameActivity(mContext)) {
                                    CocosPlayClientHostBridge.notifyHostOnLoadingBackInGame(mContext);
                                    Utils.killMyProcess();
                                }
                            }
                        });

            }
        }
        // The event is still dispatched normally, so opening the dialog does not consume it.
        return super.dispatchKeyEventPreIme(event);
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds this view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHANGE_TIPS:
                    indexTip++;
                    // With three tips, index 2 becomes 3, which is past the last index, so it
                    // wraps to 0.
                    if (indexTip > tips.length - 1) {
                        indexTip = 0;
                    }
                    textTips.setText(tips[indexTip]);
                    handler.sendEmptyMessageDelayed(MSG_CHANGE_TIPS,changeTipsDelay);
                    break;
            }
        }
    };

    /**
     * Switches from the spinner to the determinate bar with its percent label and tip.
     */
    public void showLoadingContent() {
        progressBar.setVisibility(VISIBLE);
        textPercent.setVisibility(VISIBLE);
        textTips.setVisibility(VISIBLE);
        hideProgressBarCircle();
    }

    /**
     * Leaves the spinner and tip label as they are, so it does not bring back the spinner.
     */
    public void hideLoadingContent() {
        progressBar.setVisibility(GONE);
        textPercent.setVisibility(GONE);
    }

    public void hideProgressBarCircle(){
        progressBarCircle.setVisibility(GONE);
    }
    
    /**
     * Returns the live label, so text set on it shows at once.
     */
    public TextView getPercentText(){
        return textPercent;
    }
    
    /**
     * Returns the live bar, whose progress runs from 0 to 100.
     */
    public ProgressBar getProgressBar(){
        return progressBar;
    }
}
