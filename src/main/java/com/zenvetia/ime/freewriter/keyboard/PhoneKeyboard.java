/*
 * Phone-number keyboard mode. On each input start it inflates a fresh keyboard view, pads its
 * bottom for the navigation bar on newer Android versions, loads the phone key layout and installs
 * it as the service's input view. Key presses are committed straight to the editor as characters,
 * with the P and W keys turned into a comma and a semicolon, and the superclass then handles every
 * key. Finishing the input view drops the view and keyboard, so getInputView and getKeyboard
 * return null until the next start.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.preference.Settings;

public class PhoneKeyboard extends BaseKeyboard {

    /**
     * The constant of "P" in Phone Mode Symbol keyboard.
     */
    private static final int KEYCODE_PHONE_P = 80;

    /**
     * The constant of "W" in Phone Mode Symbol keyboard.
     */
    private static final int KEYCODE_PHONE_W = 87;
    ZenvetiaSkbView mInputView;
    ZenvetiaSkb  mPhoneSkb;

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {

        LayoutInflater lif = mInputMethodService.getLayoutInflater();
        LinearLayout top_layout = (LinearLayout) lif.inflate(R.layout.keyboard_view, null);

        mInputView = top_layout.findViewById(R.id.root_keyboard);

        // Bottom padding is only adjusted on API 30 and above; below that the layout's own padding
        // is kept. In portrait, navigation mode 0 pads by one navigation bar height and any other
        // mode pads by twice that height. In landscape, mode 0 leaves the padding as inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            if (Utility.isPortrait(mInputMethodService)) {
                LinearLayout ime_base_skb = top_layout.findViewById(R.id.ime_base_skb);

                if (Utility.isSamsungOneUI()) {
                    ime_base_skb.setPadding(0, 0, 0, 0);
                } else {
                    if (Utility.getNavBarInteractionMode(mInputMethodService) == 0)
                        ime_base_skb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService));
                    else  //Gesture mode
                        ime_base_skb.setPadding(0, 0, 0, 2 * Utility.getNavigationBarHeight(mInputMethodService));
                }
            } else {
                LinearLayout ime_base_skb = top_layout.findViewById(R.id.ime_base_skb);

                if (Utility.isSamsungOneUI()) {
                    ime_base_skb.setPadding(0, 0, 0, 0);
                } else {
                    if (Utility.getNavBarInteractionMode(mInputMethodService) != 0)
                        ime_base_skb.setPadding(0, 0, 0, 2 * Utility.getNavigationBarHeight(mInputMethodService));
                }
            }
        }

        mPhoneSkb = new ZenvetiaSkb(mInputMethodService, R.xml.phone_mode2);

        // Only the traditional UI style gets this background; other styles keep the view's
        // default.
        if (Settings.getUIStyle(mInputMethodService) == Settings.TRADITIONAL_STYLE)
            mInputView.mBackground = mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);

        initKeyStyle(mPhoneSkb);
        mInputView.setKeyboard(mPhoneSkb);
        mInputView.setOnKeyboardActionListener(this);

        // The superclass start runs last, after the new view and keyboard are in place.
        mInputMethodService.setInputView(top_layout);
        super.onStartInputView(info, restarting);
    }

    /**
     * There is nothing to clear, because onKey commits every character at once and so no composing
     * text is kept.
     */
    @Override
    public void resetComposingText() {

    }

    /**
     * Change the character code if pressed "P" to comma in Phone Mode keyboard.
     * Change the character code if pressed "W" to semicolon in Phone Mode keyboard.
     */
    @Override
    public void onKey(int code, int[] keyCodes) {
        // Function keys commit nothing here and go only to super.onKey. Any other code is cast to
        // a char, so 53 commits "5", and the cursor argument 1 puts the cursor after the inserted
        // text.
        if (!isFunctionKey(code)) {
            if (code == KEYCODE_PHONE_P) {
                mInputMethodService.getCurrentInputConnection().commitText(String.valueOf(','), 1);
            } else if (code == KEYCODE_PHONE_W) {
                mInputMethodService.getCurrentInputConnection().commitText(String.valueOf(';'), 1);
            } else {
                mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char) code), 1);
            }
        }
        super.onKey(code, keyCodes);
    }


    @Override
    public View getInputView() {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mPhoneSkb;
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        mInputView = null;
        mPhoneSkb = null;
        super.onFinishInputView(finishingInput);
    }
}
