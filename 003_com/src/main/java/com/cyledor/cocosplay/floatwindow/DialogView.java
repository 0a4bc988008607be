/*
 * Builds the dialog's views once in the constructor. Callers then call update with a type, which
 * sets the texts and records the type, and wrap the view in a SuspensionWindow passed through
 * setCurrentFloatWindow. A click on either button runs three steps in order: the current window is
 * hidden, the caller's listener runs, and then the built-in work for the recorded type runs. That
 * built-in work reads the running game from CocosPlay, records analytics through BIUtils, messages
 * the host through CocosPlayClientHostBridge, and for some answers ends the process. mLoadingWin
 * matters only for the network-error dialog, where giving up closes it.
 */
package com.cyledor.cocosplay.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyledor.cocosplay.CocosConstants;
import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.CocosPlayClientHostBridge;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.utils.AssetsDrawableUtils;
import com.cyledor.cocosplay.utils.BIUtils;
import com.cyledor.cocosplay.utils.Utils;

/**
 * The common dialog: a title, a message and two buttons over a dimmed full-screen layer. A click
 * closes the dialog, calls the listener, then does the type's own part (host messages, analytics,
 * ending the game).
 * <ul>
 * <li>0: back pressed in the game. Left exits the game, right stays.</li>
 * <li>1: back pressed while loading. Left stops loading (caller), right keeps loading.</li>
 * <li>2: network error. Left retries (caller), right gives up and closes the loading window.</li>
 * <li>3: download over mobile data. Left declines, right continues (callers).</li>
 * <li>4: demo ended. Left exits, right asks for the full game; then the game closes.</li>
 * <li>5: download failed in the game. Left retries (caller), right exits the game.</li>
 * </ul>
 * Only the back dialogs (0 and 1) give way to a dialog shown after them.
 */
public class DialogView extends LinearLayout {

    /**
     * These are the values of mType: update stores one and onButtonClick switches on it. Any other
     * value gets no texts and no follow-up action.
     */
    public static final int TYPE_GAME_BACK = 0;
    public static final int TYPE_LOADING_BACK = 1;
    public static final int TYPE_NETWORK_ERROR = 2;
    public static final int TYPE_MOBILE_NETWORK = 3;
    public static final int TYPE_DEMO_ENDED = 4;
    public static final int TYPE_DOWNLOAD_FAILED_IN_GAME = 5;

    private Context mContext;
    /**
     * Until update runs, this keeps its default of 0, which is TYPE_GAME_BACK, so a new dialog
     * already reports itself as able to auto-hide.
     */
    private int mType;
    private OnButtonClickListener mListener;
    /**
     * This is the window that shows this view. Every click hides it rather than closing it, so the
     * window's close listener is not fired.
     */
    private SuspensionWindow mCurrentWin;
    /**
     * The loading window. Only the right button of the network-error dialog closes it, and that
     * close does fire the loading window's close listener.
     */
    private SuspensionWindow mLoadingWin;

    private TextView mTitle;
    private TextView mMessage;
    private Button mBtnLeft;
    private Button mBtnRight;

    public interface OnButtonClickListener {
        void onBtnLeftClick(View view);

        void onBtnRightClick(View view);
    }

    public DialogView(Activity activity) {
        super(activity);
        mContext = activity;
        // The texts stay empty until update is called.
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // In ARGB, an alpha of 0x99 (153 of 255, about 60%) over black makes the dimmed layer.
        setBackgroundColor(Color.parseColor("#99000000"));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Being clickable, the full-screen layer swallows touches outside the box, so nothing
        // behind the dialog reacts and a tap outside does not dismiss it.
        setClickable(true);

        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(VERTICAL);
        box.setBackgroundDrawable(AssetsDrawableUtils.getDialogBgDrawable(mContext));
        int padding = Utils.dip2px(mContext, 16);
        box.setPadding(padding, padding, padding, padding);
        // The box has a fixed width of 300 dp, its height follows the content, and the parent's
        // center gravity places it in the middle.
        addView(box, new LayoutParams(Utils.dip2px(mContext, 300), LayoutParams.WRAP_CONTENT));

        mTitle = new TextView(mContext);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        mTitle.setTextColor(Color.parseColor("#ff333333"));
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setGravity(Gravity.CENTER);
        box.addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mMessage = new TextView(mContext);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        mMessage.setTextColor(Color.parseColor("#ff666666"));
        mMessage.setGravity(Gravity.CENTER);
        LayoutParams lpMessage = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpMessage.setMargins(0, Utils.dip2px(mContext, 10), 0, Utils.dip2px(mContext, 16));
        box.addView(mMessage, lpMessage);

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(HORIZONTAL);
        box.addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int margin = Utils.dip2px(mContext, 5);
        mBtnLeft = new Button(mContext);
        mBtnLeft.setTextColor(Color.parseColor("#ff333333"));
        mBtnLeft.setBackgroundDrawable(AssetsDrawableUtils.getBtnWhiteBgDrawable(mContext));
        // Both buttons have width 0 and weight 1, so they split the row evenly; a 5 dp margin on
        // each inner side leaves a 10 dp gap between them.
        LayoutParams lpLeft = new LayoutParams(0, Utils.dip2px(mContext, 40), 1);
        lpLeft.setMargins(0, 0, margin, 0);
        buttons.addView(mBtnLeft, lpLeft);

        mBtnRight = new Button(mContext);
        mBtnRight.setTextColor(Color.WHITE);
        mBtnRight.setBackgroundDrawable(AssetsDrawableUtils.getBtnGreenBgDrawable(mContext));
        LayoutParams lpRight = new LayoutParams(0, Utils.dip2px(mContext, 40), 1);
        lpRight.setMargins(margin, 0, 0, 0);
        buttons.addView(mBtnRight, lpRight);

        // Both buttons share one handler; the boolean tells which side was pressed.
        mBtnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v, true);
            }
        });
        mBtnRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v, false);
            }
        });
    }

    /**
     * Sets the texts of the given dialog type.
     */
    public void update(int dlgType) {
        // mType is stored even for an unknown value, and such a value keeps the previous texts.
        mType = dlgType;
        switch (dlgType) {
            case TYPE_GAME_BACK:
                setTexts("Exit game", "Do you want to leave the game?", "Exit", "Stay");
                break;
            case TYPE_LOADING_BACK:
                setTexts("Stop loading", "The game is still loading. Stop loading it?", "Stop", "Continue");
                break;
            case TYPE_NETWORK_ERROR:
                setTexts("Network error", "The game could not be loaded. Check the network and try again.", "Retry", "Exit");
                break;
            case TYPE_MOBILE_NETWORK:
                setTexts("Mobile data", "You are not on Wi-Fi. Downloading the game uses mobile data. Continue?", "Cancel", "Continue");
                break;
            case TYPE_DEMO_ENDED:
                // These texts come from CocosPlay; an empty or null value falls back to the
                // built-in wording through TextUtils.isEmpty.
                String content = CocosPlay.getDemoEndedDialogContent();
                String btnText = CocosPlay.getDemoEndedDialogBtnText();
                setTexts("Demo ended", TextUtils.isEmpty(content) ? "The demo has ended. Get the full game to play on." : content,
                        "Exit", TextUtils.isEmpty(btnText) ? "Download" : btnText);
                break;
            case TYPE_DOWNLOAD_FAILED_IN_GAME:
                setTexts("Download failed", "Loading the game failed. Check the network and try again.", "Retry", "Exit");
                break;
            default:
                break;
        }
    }

    private void setTexts(String title, String message, String left, String right) {
        mTitle.setText(title);
        mMessage.setText(message);
        mBtnLeft.setText(left);
        mBtnRight.setText(right);
    }

    /**
     * This replaces any earlier listener; with null, a click runs only the built-in actions.
     */
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    public void setCurrentFloatWindow(SuspensionWindow window) {
        mCurrentWin = window;
    }

    public void setLoadingFloatWindow(SuspensionWindow window) {
        mLoadingWin = window;
    }

    /**
     * The back dialogs give way to any dialog shown after them.
     */
    public boolean isAutoHideBeforeShowEnabled() {
        // The result follows the last call to update, so reusing one view with another type
        // changes the answer.
        return mType == TYPE_GAME_BACK || mType == TYPE_LOADING_BACK;
    }

    private void onButtonClick(View v, boolean left) {
        // Hiding first means the listener and the actions below run with the dialog already gone.
        // hide, unlike close, does not call the window's close listener.
        if (mCurrentWin != null) {
            mCurrentWin.hide();
        }
        // The listener runs before the built-in actions, so the caller's work, such as a retry,
        // starts before any process kill below.
        if (mListener != null) {
            if (left) {
                mListener.onBtnLeftClick(v);
            } else {
                mListener.onBtnRightClick(v);
            }
        }

        // These are read at click time, so they describe the game running now rather than when the
        // dialog was built.
        String pkg = CocosPlay.getRunningGamePackageName();
        GameModeEnum mode = GameModeEnum.from(CocosPlay.getGameMode());
        switch (mType) {
            case TYPE_GAME_BACK:
                if (left) {
                    // The host message is sent before Utils.killMyProcess is called.
                    CocosPlayClientHostBridge.notifyHostOnGameBack(mContext);
                    Utils.killMyProcess();
                } else {
                    // Only the choice to stay is recorded here; the exit path reports to the host
                    // instead.
                    BIUtils.onGameBackEvent(pkg, mode, false);
                }
                break;
            case TYPE_LOADING_BACK:
                // Both answers are recorded; the last argument is true for Stop and false for
                // Continue.
                BIUtils.onLoadingBackEvent(pkg, mode, null, left);
                break;
            case TYPE_NETWORK_ERROR:
                if (left) {
                    // The retry is only recorded here; the retry itself is the listener's work.
                    BIUtils.onNoNetworkEvent(pkg, mode, true);
                } else {
                    // reaches CocosPlay.notifyNoNetworkToExit(false) through the host receiver
                    CocosPlayClientHostBridge.notifyHostOnNoNetwork(mContext, false);
                    // close is used rather than hide, so the loading window's close listener runs
                    // as well.
                    if (mLoadingWin != null) {
                        mLoadingWin.close();
                    }
                }
                break;
            case TYPE_MOBILE_NETWORK:
                // The flag is inverted from left: true means the user chose Continue, the right
                // button.
                BIUtils.onMobileNetworkEvent(pkg, mode, !left);
                CocosPlayClientHostBridge.notifyOnDownloadInMoblieNetwork(mContext,
                        left ? CocosConstants.REJECT : CocosConstants.ACCEPT);
                break;
            case TYPE_DEMO_ENDED:
                // Both buttons end the game; only the message sent to the host differs.
                CocosPlayClientHostBridge.notifyHostOnDemoEndedFromClient(mContext, left
                        ? CocosPlayClientHostBridge.MESSAGE_DEMO_END_EXIT
                        : CocosPlayClientHostBridge.MESSAGE_DEMO_END_DOWNLOAD_APK);
                Utils.killMyProcess();
                break;
            case TYPE_DOWNLOAD_FAILED_IN_GAME:
                // Retry is only recorded. Exit tells the host with true, unlike the false sent by
                // the network-error dialog, and then ends the process.
                if (left) {
                    BIUtils.onNoNetworkInGameEvent(pkg, mode, true);
                } else {
                    CocosPlayClientHostBridge.notifyHostOnNoNetwork(mContext, true);
                    Utils.killMyProcess();
                }
                break;
            default:
                break;
        }
    }
}
