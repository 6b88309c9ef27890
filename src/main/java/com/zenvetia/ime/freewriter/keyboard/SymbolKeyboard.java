/*
 * Shows the two pages of symbol keys and turns their key codes into committed text, paired
 * brackets or routes back to the main keyboard. onStartInputView inflates the view, builds both
 * pages, pads the bottom for the navigation bar and shows page one; onFinishInputView drops every
 * reference, so onKey rebuilds a page that is null on demand. When English input was active before
 * the symbol keyboard, digits, delete and space go through the service's English phrase methods,
 * and any other key resets that phrase. A long press on one of five punctuation keys opens a popup
 * holding the other width of that mark, and onTouch commits it when the finger lifts.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

/**
 * Doubles as the view's touch listener so that the long-press popup can be cleared on touch down
 * and committed on touch up.
 */
public class SymbolKeyboard extends BaseKeyboard implements View.OnTouchListener {
    private ZenvetiaSkbView mInputView;
    /**
     * The page currently shown, either mSymbolSkb1 or mSymbolSkb2, or null after
     * onFinishInputView; onLongPress looks keys up in it.
     */
    private ZenvetiaSkb mCurrentSkb;
    private ZenvetiaSkb mSymbolSkb1;
    private ZenvetiaSkb mSymbolSkb2;
    /**
     * Set by setKeyboardTo on each page switch, because each page has its own enter key.
     */
    private ZenvetiaSkb.SkbKey mEnterKey;
    private static final String TAG = "SymbolKeyboard";
    private static final int DELETE = -599;

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // A new view tree and new pages are built on every start, since onFinishInputView sets all
        // of these fields to null.
        LinearLayout view =
                (LinearLayout)mInputMethodService.getLayoutInflater()
                        .inflate(R.layout.keyboard_view, null);
        mInputView = (ZenvetiaSkbView) view.findViewById(R.id.root_keyboard);

        mSymbolSkb1 = new ZenvetiaSkb(mInputMethodService, R.xml.symbols_page1);
        mSymbolSkb2 = new ZenvetiaSkb(mInputMethodService, R.xml.symbols_page2);

        // Bottom padding is only adjusted on API 30 and above, in both orientations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Utility.isPortrait(mInputMethodService)) {
                LinearLayout layout = view.findViewById(R.id.ime_base_skb);
                if (layout != null) {
                    if (Utility.isSamsungOneUI()) {
                        layout.setPadding(0, 0, 0, 0);
                    } else {
                        // With a non-zero interaction mode the padding is twice the bar height (a
                        // 48 px bar gives 96 px); with mode 0 it is one bar height, 48 px.
                        if(Utility.getNavBarInteractionMode(mInputMethodService) != 0) {
                            layout.setPadding(0, 0, 0,
                                    Utility.getNavigationBarHeight(mInputMethodService) * 2);
                        } else {
                            layout.setPadding(0, 0, 0,
                                    Utility.getNavigationBarHeight(mInputMethodService));
                        }
                    }
                }
            } else {
                // In landscape only a non-zero interaction mode adds padding, and the layout
                // otherwise keeps the padding from its layout file.
                LinearLayout layout = view.findViewById(R.id.ime_base_skb);
                if (layout != null) {
                    if (Utility.isSamsungOneUI()) {
                        layout.setPadding(0, 0, 0, 0);
                    } else {
                        if(Utility.getNavBarInteractionMode(mInputMethodService) != 0) {
                            layout.setPadding(0, 0, 0,
                                    Utility.getNavigationBarHeight(mInputMethodService) * 2);
                        }
                    }
                }
            }
        }

        mInputView.setOnKeyboardActionListener(this);
        mInputView.setOnTouchListener(this);
        if (Settings.getUIStyle(mInputMethodService) == Settings.TRADITIONAL_STYLE) {
            mInputView.mBackground =
                    mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);
        }
        // Key styles are applied to both pages before one is shown, so switching pages later needs
        // no restyling.
        initKeyStyle(mSymbolSkb1);
        initKeyStyle(mSymbolSkb2);
        // This must run after mInputView is assigned, because setKeyboardTo returns without doing
        // anything while the view is null.
        setKeyboardTo(mSymbolSkb1);
        mInputMethodService.setInputView(view);
        // The base class runs after the view has been installed with setInputView.
        super.onStartInputView(attribute, restarting);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Page switches rebuild the target page if onFinishInputView has cleared it, then go
        // through setKeyboardTo so the enter key is found again.
        if (primaryCode == Const.KEYCODE_MODE_MAIN_SKB) {
            mInputMethodService.symbolSwitchBack();
        } else if (primaryCode == -300) {
            if (mSymbolSkb1 == null) {
                mSymbolSkb1 = new ZenvetiaSkb(mInputMethodService, R.xml.symbols_page1);
                initKeyStyle(mSymbolSkb1);
            }
            PPLog.releaseLog(TAG, "切換到一號符號鍵盤");
            setKeyboardTo(mSymbolSkb1);
        } else if (primaryCode == -301) {
            if (mSymbolSkb2 == null) {
                mSymbolSkb2 = new ZenvetiaSkb(mInputMethodService, R.xml.symbols_page2);
                initKeyStyle(mSymbolSkb2);
            }
            PPLog.releaseLog(TAG, "切換到二號符號鍵盤");
            setKeyboardTo(mSymbolSkb2);
        } else if (isFunctionKey(primaryCode) || (primaryCode >= 48 && primaryCode <= 57)) {
                if (primaryCode >= 48 && primaryCode <= 57) {
                // With an English phrase pending, a digit is handed to the service's prediction;
                // otherwise it is committed as its character, so 53 becomes "5".
                if (mInputMethodService.isEnglishBeforeSymbol())
                    mInputMethodService.symbolEnglishPrediction(primaryCode);
                else {
                    InputConnection ic = mInputMethodService.getCurrentInputConnection();
                    ic.commitText(String .valueOf((char) primaryCode), 1);
                }
            } else if (primaryCode == -5) {
                // Delete removes from the pending English phrase when there is one; otherwise the
                // base class handles it.
                if (mInputMethodService.isEnglishBeforeSymbol()) {
                    mInputMethodService.onEnglishPhraseDelete();
                }else{
                    super.onKey(primaryCode, keyCodes);
                }
            } else if (primaryCode == KEYBOARD_SPACE) {
                if (mInputMethodService.isEnglishBeforeSymbol()) {
                    // Space is first offered to the English phrase, and the base class handles it
                    // only when onCommitEnglishPhraseInSkb returns false.
                    if(!mInputMethodService.onCommitEnglishPhraseInSkb(" ")) {
                        super.onKey(primaryCode, keyCodes);
                    }
                } else {
                    super.onKey(primaryCode, keyCodes);
                }
            } else {
                super.onKey(primaryCode, keyCodes);
            }
        } else {
            // Any pending composition is finished first, so the symbol goes after that text
            // instead of replacing it.
            if (mInputMethodService.getCurrentInputConnection() != null) {
                mInputMethodService.getCurrentInputConnection().finishComposingText();
            }
            // Each of these codes commits an opening and closing pair, then sends one left-arrow
            // key press so the cursor ends up between the two marks.
            if (primaryCode == 125) {
                mInputMethodService.getCurrentInputConnection().commitText("{}", 1);
                mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
                mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
            } else if (primaryCode == 1489) {
                mInputMethodService.getCurrentInputConnection().commitText("[]", 1);
                mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
                mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
            } else if (primaryCode == 3376) {
                mInputMethodService.getCurrentInputConnection().commitText("「」", 1);
                mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
                mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
            } else if (primaryCode == 3888) {
                mInputMethodService.getCurrentInputConnection().commitText("『』", 1);
                mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
                mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
            } else if (primaryCode == 4400) {
                mInputMethodService.getCurrentInputConnection().commitText("【】", 1);
                mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
                mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
            } else if (primaryCode == 2864) {
                mInputMethodService.getCurrentInputConnection().commitText("《》", 1);
                mInputMethodService.getCurrentInputConnection().getTextBeforeCursor(1, 0);
                mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
            } else {
                // When the symbol keyboard was opened from the Chinese keyboard, the five ASCII
                // marks ! , : ; ? are committed as their fullwidth forms, for example 44 becomes
                // 65292 "，". onLongPress offers the reverse.
                if (this.mBoolFromChineseKeyBoard) {
                    if (primaryCode == 44 || primaryCode == 63 || primaryCode == 33 || primaryCode == 58 || primaryCode == 59) {
                        switch (primaryCode) {
                            case 33:
                                primaryCode = 65281;
                                break;
                            case 44:
                                primaryCode = 65292;
                                break;
                            case 58:
                                primaryCode = 65306;
                                break;
                            case 59:
                                primaryCode = 65307;
                                break;
                            case 63:
                                primaryCode = 65311;
                            default:
                        }
                    }
                }

                mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
            }
        }

        // The English phrase is reset after every key except digits and delete; this tests the
        // code after any fullwidth remapping, and those codes are never digits.
        if (mInputMethodService.isEnglishBeforeSymbol()) {
            if (primaryCode < 48 || primaryCode > 57) {
                if (primaryCode != -5) {
                    mInputMethodService.resetEnglishPhrase();
                }
            }
        }
    }

    private boolean isLandscape() {
        PPLog.releaseLog(TAG, "isLandscape");
        return mInputMethodService.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the popup height used for long-press previews: twice the key height in every case
     * except low-density portrait, which uses 1.5 times (a 100 px key gives 150). It returns 0
     * when no window manager is available.
     */
    private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key key) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
            if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
                if (isLandscape()) {
                    return key.height * 2;
                } else {
                    return key.height * 2;
                }
            } else if (metrics.densityDpi < DisplayMetrics.DENSITY_HIGH && metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
                if (isLandscape()) {
                    return key.height * 2;
                } else {
                    return key.height * 2;
                }
            } else {
                if (isLandscape()) {
                    return key.height * 2;
                } else {
                    return (int) (key.height * 1.5);
                }
            }
        }
        return 0;
    }

    /**
     * Picks the alternate text for a long press: the fullwidth mark when the keyboard was not
     * opened from the Chinese keyboard, and the plain ASCII mark when it was, matching the tap
     * remapping in onKey. Any other key leaves the text empty and no popup is shown.
     */
    public void onLongPress(int primaryCode) {
        String secondchoicetxt = "";

        if (!this.mBoolFromChineseKeyBoard) {
            if (primaryCode == 44) {
                secondchoicetxt = "，";// 逗號
            } else if (primaryCode == 63) {
                secondchoicetxt = "？";// 問號
            } else if (primaryCode == 33) {
                secondchoicetxt = "！";// 驚嘆號
            } else if (primaryCode == 58) {
                secondchoicetxt = "：";// 冒號
            } else if (primaryCode == 59) {
                secondchoicetxt = "；";// 分號
            }
        } else if (primaryCode == 33 // 驚嘆號
                || primaryCode == 44 // 逗號
                || primaryCode == 63 // 問號
                || primaryCode == 58 // 冒號
                || primaryCode == 59) {// 分號
            secondchoicetxt = String.valueOf((char) primaryCode);
        }

        // Any earlier popup is closed before deciding, so at most one preview exists at a time.
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }
        PPLog.debugLog(TAG, "出現第二按鍵 : " + secondchoicetxt + " mInputView = " + mInputView);

        if (secondchoicetxt != null && !secondchoicetxt.isEmpty() && mInputView != null) {
            // Looks up the pressed key on the current page to get its position and size for
            // placing the popup.
            ZenvetiaSkb.SkbKey pKey = (ZenvetiaSkb.SkbKey) mCurrentSkb.searchKey(primaryCode);

            mPreviewPopup = new PopupWindow(mInputView);

            // When the app may draw overlays on API 28 and above, the popup becomes an overlay
            // window, and its vertical position is then computed from screen coordinates further
            // down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.provider.Settings.canDrawOverlays(mInputMethodService)) {
                mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            mPreviewPopup.setAttachedInDecor(false);

            LayoutInflater inflate = (LayoutInflater) mInputView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflate == null) return;

            mPreviewText = (TextView) inflate
                    .inflate(R.layout.keyboard_key_preview,
                            null);
            mPreviewText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mPreviewText.setTextColor(Color.BLACK);
            mPreviewText.setCompoundDrawables(null, null, null, null);
            mPreviewText.setText(secondchoicetxt);

            // The same pixel size sets both the text size and the exact measured width and height,
            // so the text view is a square of that size.
            int previewTextSizeLarge = mInputView.getLongPressKeySize(secondchoicetxt);
            if (secondchoicetxt.length() > 1) {
                mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        previewTextSizeLarge);
                mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        previewTextSizeLarge);
                mPreviewText.setTypeface(Typeface.DEFAULT);
            }

            mPreviewText.measure(
                    View.MeasureSpec.makeMeasureSpec(previewTextSizeLarge,
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(previewTextSizeLarge,
                            View.MeasureSpec.EXACTLY));
            // Keeps the size the text view actually reports after measuring, for the base class's
            // later use.
            mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
            mPreviewPopup.setContentView(mPreviewText);

            int popupPreviewOffset = mInputView.mPreviewOffset;
            int mPopupPreviewOffsetForLongPress = getPreviewheightDevcesDensityDpi(pKey);

            // The popup starts at the key's left edge minus the preview padding and sits one popup
            // height above the key, plus the view's preview offset and its offset in the window.
            int popupWindowX = pKey.x - mPreviewText.getPaddingLeft();
            int popupWindowY = pKey.y - mPopupPreviewOffsetForLongPress
                    + popupPreviewOffset;
            popupWindowX += mInputView.mOffsetInWindow[0];
            popupWindowY += mInputView.mOffsetInWindow[1];

            int[] location = new int[2];
            mInputView.getLocationOnScreen(location);
            int mPopupParentY = location[1];

            // The width covers the key plus the preview's left and right padding, and is at least
            // 1 px.
            int popupWidth = Math.max(
                    1,
                    pKey.width + mPreviewText.getPaddingLeft()
                            + mPreviewText.getPaddingRight());
            int popupHeight = mPopupPreviewOffsetForLongPress;

            // 預覽視窗超出螢幕上緣時，改放到按鍵側邊
            if (popupWindowY + mPopupParentY < 0) {
                // When the popup would go above the top of the screen, it is moved 2.5 key widths
                // toward the middle (200 px for an 80 px key) and down by one popup height, so it
                // sits beside the key instead.
                if (pKey.x + pKey.width <= mInputView.getWidth() / 2) {
                    popupWindowX += (int) (pKey.width * 2.5);
                } else {
                    popupWindowX -= (int) (pKey.width * 2.5);
                }
                popupWindowY += popupHeight;
            }

            int fixPopupWindowY;
            // In the overlay case the vertical position is recomputed from the key's screen
            // position, one popup height above it, minus the status bar height, so the downward
            // shift above only affects the non-overlay path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.provider.Settings.canDrawOverlays(mInputMethodService))
                fixPopupWindowY = pKey.y + mPopupParentY - popupHeight - Const.mStatusBarHeight;
            else {
                fixPopupWindowY = popupWindowY;
            }
            // The popup takes no touches, so the finger's release still reaches the keyboard view
            // and onTouch can commit SecondChoice.
            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setWidth(popupWidth);
            mPreviewPopup.setHeight(popupHeight);
            mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY,
                    popupWindowX, fixPopupWindowY);
            // SecondChoice is set only once the popup is shown; onTouch commits it on ACTION_UP.
            SecondChoice = secondchoicetxt;
        } else {
            mPreviewPopup = null;
            SecondChoice = "";
        }
    }

    /**
     * Ignores a null page or a missing view, so page switches after onFinishInputView do nothing.
     */
    private void setKeyboardTo(ZenvetiaSkb skb) {
        PPLog.releaseLog(TAG, "setKeyboardTo, mInputView = " + mInputView + ", skb = " + skb);
        if (skb == null || mInputView == null) {
            return;
        }
        mCurrentSkb = skb;
        mInputView.setKeyboard(mCurrentSkb);
        // The enter key is searched again on each page change, and refreshEnterKeyIcon runs after
        // it.
        mEnterKey = (ZenvetiaSkb.SkbKey) mCurrentSkb.searchKey(KEYCODE_ENTER);
        refreshEnterKeyIcon();
    }

    @Override
    public View getInputView() {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mCurrentSkb;
    }


    @Override
    public void onFinishInputView(boolean finishingInput) {
        // Dropping the view and both pages forces onStartInputView, or onKey's lazy rebuild, to
        // create fresh ones.
        mInputView = null;
        mCurrentSkb = null;
        mSymbolSkb1 = null;
        mSymbolSkb2 = null;
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void resetComposingText() {
        PPLog.debugLog(TAG, "要求清空候選字");
        if(mInputMethodService.isEnglishBeforeSymbol())
            mInputMethodService.resetEnglishPhrase();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            // A new touch clears any popup left from an earlier long press, so a stale
            // SecondChoice is never committed.
            case MotionEvent.ACTION_DOWN:// 按下
                if (mPreviewPopup != null && mPreviewPopup.isShowing())
                    mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";
                break;
            // A popup that exists on release means a long press happened: the alternate text is
            // committed, also through the English phrase path when that is active, and the popup
            // is cleared.
            case MotionEvent.ACTION_UP:// 離開
                PPLog.debugLog(TAG, "手指已經離開 : " + SecondChoice);
                if (mPreviewPopup != null) {
                    if (SecondChoice != null && !SecondChoice.isEmpty()) {
                        if (mInputMethodService.isEnglishBeforeSymbol()) {
                            mInputMethodService.onCommitEnglishPhraseInSkb(SecondChoice);
                        }
                        InputConnection ic = mInputMethodService.getCurrentInputConnection();
                        ic.commitText(SecondChoice, SecondChoice.length());
                        PPLog.debugLog(TAG, "******** commitText secondChoice = " + SecondChoice);
                    }

                    if (mPreviewPopup.isShowing())
                        mPreviewPopup.dismiss();
                    mPreviewPopup = null;
                    SecondChoice = "";
                    // Returning true consumes the release, so the keyboard view does not also send
                    // the pressed key's normal code.
                    return true;
                }
                break;
            // A touch outside the view discards the popup without committing anything.
            case MotionEvent.ACTION_OUTSIDE:// 點擊外部

                if (mPreviewPopup != null && mPreviewPopup.isShowing())
                    mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";
                break;
            default:
                break;
        }
        return false;
    }
}
