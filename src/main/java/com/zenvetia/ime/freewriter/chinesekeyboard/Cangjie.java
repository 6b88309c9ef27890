/*
 * Implements a Cangjie input mode. Each letter key adds a radical to mPhoneticStr and an engine
 * key index to mCangjieIndex. JNISDK_SKB.SkbGetResult then fills a candidate buffer and the
 * per-key status array mKeyStatus. Keys whose status is zero are greyed out, and when all 26 are
 * disabled the code is treated as complete and its first candidate is composed. Space or a
 * candidate button commits text, then setRelationOnCandidates offers follow-on words.
 * ImeShareProcess.CheckEnableCompose chooses between composing text and direct delete-then-commit
 * edits, and reInit resets the shared code state.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;

import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the input view's touch listener in onStartInputView, so the release after a
 * long press on the symbol key reaches onTouch.
 */
public class Cangjie extends ChineseBaseKeyBoard implements View.OnTouchListener {
    private static final String TAG = "Cangjie";
    /**
     * Number of letter keys whose status the engine reports in mKeyStatus; every "all keys
     * disabled" test compares a count against this value.
     */
    protected static final int CANGJIE_KEY_NUM = 26;
    /**
     * Maps each lowercase letter key to its Cangjie radical. addKeyIndexToArray appends these to
     * mPhoneticStr, and with composing off getResultCandidates shows the latest one as composing
     * text.
     */
    private static HashMap<String,String> mPhoneticMap= new HashMap<String,String>(){
        private static final long serialVersionUID = 1L;
        {
            this.put("q", "手");
            this.put("a", "日");
            this.put("z", "重");
            this.put("w", "田");
            this.put("s", "尸");
            this.put("x", "難");
            this.put("e", "水");
            this.put("d", "木");
            this.put("c", "金");
            this.put("r", "口");
            this.put("f", "火");
            this.put("v", "女");
            this.put("t", "廿");
            this.put("g", "土");
            this.put("b", "月");
            this.put("y", "卜");
            this.put("h", "竹");
            this.put("n", "弓");
            this.put("u", "山");
            this.put("j", "十");
            this.put("m", "一");
            this.put("i", "戈");
            this.put("k", "大");
            this.put("o", "人");
            this.put("l", "中");
            this.put("p", "心");
        }
    };
    /**
     * Engine key indices for the current code, one per typed letter in slots 0 to
     * mInquiringKeyNum-1, followed by a 0 terminator; SkbGetResult and UpdateAIRecord both read
     * it.
     */
    private char[] mCangjieIndex = new char[8];
    /**
     * Output buffer that SkbGetResult writes candidates into; Utility.processRecogResult turns it
     * into the text placed in mStringCandidates.
     */
    private char[] mCangjieCandidate = new char[2048];
    /**
     * Count of disabled keys taken just before a letter is added, used to tell whether that letter
     * starts a new code.
     */
    public int keyNumber = 0;
    /**
     * Candidate count from the last SkbGetResult call that found candidates; a zero or negative
     * result leaves it unchanged.
     */
    public int mCangjieNum = 0;
    /**
     * Refers to the same static map object, not a copy, so lookups here and through mPhoneticMap
     * always agree.
     */
    private HashMap<String,String> consonantMap =  mPhoneticMap;
    /**
     * Shift state toggled by setShift and pushed to the input view.
     */
    private boolean mShift = false;
    private static final int MAX_CANGJIE_BTN_NUM = 26;
    /**
     * Letter codes that feed the Cangjie engine; onKey composes only for codes found in this
     * array.
     */
    private int mkeyboardKeyCodes[] = {
            'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p','a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 'x', 'c', 'v', 'b', 'n', 'm'
    };
    /**
     * Digits and full-width punctuation that end any composition and are committed straight to the
     * editor.
     */
    private int mNumberKeyCodes[] = {'0','1','2','3','4','5','6','7','8','9','，','。',
            '？'};
    /**
     * Letter table handed to initKeyIndex when the interface is built.
     */
    private char[] cangjieIndexCode = new char[] {
            'a', 'b', 'c', 'd', 'e',
            'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o',
            'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y'};

    public Cangjie() {

    }

    /**
     * Only hands the service to Manager.copyCoreFileForCangjie; the engine itself is opened in
     * onInitializeInterface.
     */
    @Override
    public void onCreate() {
        Manager.copyCoreFileForCangjie(mInputMethodService);
    }

    @Override
    public void onInitializeInterface() {
        // Any earlier engine session is dropped first, so repeated interface initialisation ends
        // with one connection to the current files.
        JNISDK_SKB.SkbDisconnect();
        // Both paths point into the app's data directory; they reach the native side as byte
        // arrays.
        String engPath = mInputMethodService.getApplicationInfo().dataDir + "/" + "pphkcj" + ".bin";
        String aiPath = mInputMethodService.getApplicationInfo().dataDir + "/" + "pphkcj_ai" + ".bin";
        JNISDK_SKB.SkbConnect(engPath.getBytes(), aiPath.getBytes());
        super.onInitializeInterface();
        mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService,R.xml.chinese_cangjie_layout);
        // Candidate buttons commit through onbtnClickListener, and related-word buttons commit
        // through onRelationBtnClickListener.
        mCandidateView.onInitialize( onbtnClickListener);
        mRelationView.onInitialize(onRelationBtnClickListener);
        // enableAllKeys and handleKey later walk keyIndex to reach each letter key in
        // mCurrentKeyboard, so the index setup follows keyboard creation.
        initKeyIndex(cangjieIndexCode);
        initKeyStyle(mCurrentKeyboard);
    }

    /**
     * Ends the composition when the cursor leaves the composing region. Example: composing range 5
     * to 6 and the user taps at 2, so newSelStart 2 differs from candidatesEnd 6; the composing
     * text is finished and the radicals and candidates are reset.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        // Acts only when a non-empty composing span exists; an empty or negative span means there
        // is nothing to drop.
        if(candidatesEnd != candidatesStart && candidatesStart >= 0){
            // nothing is composing
            if(candidatesEnd <= 0)
                return;
            // if mouse click location not at composing word, clear composing word
            if(newSelStart != candidatesEnd || newSelEnd != candidatesEnd) {
                InputConnection ic = mInputMethodService.getCurrentInputConnection();
                if (ic != null) {
                    ic.finishComposingText();
                }
                // Candidates are cleared before reInit so nothing from the abandoned code stays in
                // the list.
                setStringLengthIsZero(mStringCandidates);
                reInit();
            }
        }
    }

    /**
     * Finishes any composition while the connection still exists, then resets the code before the
     * base class ends input.
     */
    @Override
    public void onFinishInput() {
        PPLog.debugLog(TAG, "onFinishInput");
        if(mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }
        reInit();
        super.onFinishInput();
    }

    /**
     * A configuration change discards the code being typed and re-enables all keys.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reInit();
    }

    /**
     * Returns to the idle state. It clears the engine indices and count, re-enables every letter
     * key, and sets the space key back to its plain space label. The base class then resets its
     * own state.
     */
    @Override
    public void reInit() {
        clearCangjieIndexArr();
        // mCurrentKeyboard is null until onInitializeInterface runs, and enableAllKeys needs its
        // key list.
        if(mCurrentKeyboard != null) {
            enableAllKeys();
        }
        ChangeKeySpaceLabel(KEY_SPACE_STATE_SPACE);
        super.reInit();
    }

    /**
     * Toggles shift from the view's current state, so mShift follows the view rather than its own
     * earlier value.
     */
    protected void setShift() {
        if (mInputView.isShifted()) {
            mShift = false;
        } else {
            mShift = true;
        }
        mInputView.setShifted(mShift);
    }

    /**
     * Swaps the icon of the key with code -1 between shifted and normal artwork and resets its
     * preview icon; the layout must contain a key with that code.
     */
    private void setKeyboardShift(boolean shiftOn) {
        PPLog.debugLog(TAG, "setKeyboardShift");
        PenKeyboard.Key key = mCurrentKeyboard.searchKey(-1);
        if (shiftOn) {
            key.icon = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_quick_shift);
        } else {
            key.icon = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_quick);
        }
        // Preview bounds are set from the drawable's intrinsic size because a drawable with empty
        // bounds draws nothing.
        key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_quick_popup);
        if (key.iconPreview != null) {
            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(),
                                      key.iconPreview.getIntrinsicHeight());
        }
    }

    /**
     * Each start re-initialises the relation model, re-enables every key, reattaches the keyboard
     * and installs this class as the touch listener before the base class runs.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        RelationModel.getInstance(mInputMethodService).initASWSDK(950);
        enableAllKeys();
        mInputView.setKeyboard(mCurrentKeyboard);
        mInputView.setOnTouchListener(this);
        // Pads the keyboard bottom by the navigation bar height and consumes the insets so they
        // are not applied again further down the view tree.
        ViewCompat.setOnApplyWindowInsetsListener(mInputView, (v, windowInsets) -> {
            int bottomPadding = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(0, 0, 0, bottomPadding);
            return WindowInsetsCompat.CONSUMED;
        });
        super.onStartInputView(info, restarting);
    }

    /**
     * Dispatches a key press in this order: symbol switch, backspace, shift, emoji switch, number
     * or punctuation, function keys, and finally Cangjie letters. Each branch before the number
     * loop returns, so only the first of them that matches handles the code.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // switch to the symbol / number keyboard
        if (primaryCode == KEYCODE_SYMBOL) {
            PPLog.debugLog(TAG, "切換到符號數字鍵盤");
            // Empties the candidate list and redraws the candidate view before leaving, so no
            // candidates from this mode stay on screen.
            if (mCandidateView != null) {
                setStringLengthIsZero(mStringCandidates);
                mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                newCandidateView(mCandidateView.getLayout());
                adjustCandidateViewLocation(mCandidateView.getLayout());
            }
            if(mInputMethodService.getCurrentInputConnection() != null) {
                mInputMethodService.getCurrentInputConnection().finishComposingText();
            }
            mInputMethodService.switchToSymbolKeyboard();
            return;
        }
        // handleBackspace returns true only when no code is being typed or it hit an exception,
        // and only then does the base class delete text in the editor; otherwise the backspace
        // only edited the Cangjie code.
        if (primaryCode == -5) {
            if (handleBackspace()) {
                super.onKey(primaryCode, keyCodes);
            }
            return;
        }
        // -1 is the code that setKeyboardShift and enableAllKeys treat as the shift key; here it
        // only toggles shift.
        if (primaryCode == -1) {
            setShift();
            return;
        }
        // switch to the emoji keyboard
        if (primaryCode == 9786) {
            PPLog.debugLog(TAG, "切換到表情符號鍵盤");
            if (mCandidateView != null) {
                setStringLengthIsZero(mStringCandidates);
                mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                newCandidateView(mCandidateView.getLayout());
                adjustCandidateViewLocation(mCandidateView.getLayout());
            }
            if(mInputMethodService.getCurrentInputConnection() != null) {
                mInputMethodService.getCurrentInputConnection().finishComposingText();
            }
            mInputMethodService.switchToImageKeyboard();
            return;
        }

        // process key primary code
        boolean isNumberKey = false;
        // A digit or full-width punctuation key ends the code being typed and is committed as a
        // single character; the loop stops at the first match.
        for (int idx = 0; idx < mNumberKeyCodes.length; idx++) {
            if (primaryCode == mNumberKeyCodes[idx]) {
                if(mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
                reInit();
                if(mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
                }
                isNumberKey = true;
                break;
            }
        }

        // Function keys never start a code. Space with radicals typed commits the first candidate;
        // any other function key ends the composition and goes to the base class.
        if (isFunctionKey(primaryCode)) {
            if (primaryCode == KEYCODE_SPACE && mPhoneticStr.length() > 0) {
                //Commit first candidate when finish input
                if (mStringCandidates.length() > 0) {
                    // Only the first character of the candidate string is committed.
                    String cs = mStringCandidates.substring(0, 1);
                    // With composing off, mPhoneticStr.length() characters before the cursor are
                    // deleted and the candidate is committed inside one batch edit, so the editor
                    // applies both as one change. Example: three radicals typed gives
                    // deleteSurroundingText(3, 0).
                    if (ImeShareProcess.CheckEnableCompose() == false) {
                        mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                        mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                        mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
                        mInputMethodService.getCurrentInputConnection().endBatchEdit();
                    } else {
                        mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
                    }
                    // The code and candidates are reset before the relation query so
                    // setRelationOnCandidates fills a fresh list for the committed character.
                    setStringLengthIsZero(mStringCandidates);
                    reInit();
                    // If related words exist the candidate view stays visible with them; otherwise
                    // mShowCandidate is cleared.
                    if (setRelationOnCandidates(cs)) {
                        mShowCandidate = true;
                        mInputMethodService.setCandidatesViewShown(true);
                        return;
                    } else {
                        mShowCandidate = false;
                        return;
                    }
                }
            } else {
                // Any other function key, and space with no radicals typed, first ends the
                // composition.
                if(mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
                // The keyboard-switch key also calls resetPopupWindow before the base class
                // handles it.
                if (primaryCode == KEYCODE_SWITCH_KEYBOARD) {
                    resetPopupWindow();
                }
                super.onKey(primaryCode, keyCodes);
            }
            // Reached for space with radicals but no candidates and for every function key handled
            // above; each case ends in a full reset.
            reInit();
            return;
        }

        if (!isNumberKey) {
            for (int i = 0; i < mkeyboardKeyCodes.length; i++) {
                if (primaryCode == mkeyboardKeyCodes[i]) {
                    // All 26 keys disabled means the engine accepts no further key, so the
                    // previous code is complete. Its composed character is committed and a new
                    // letter then starts a fresh code instead of extending the old one.
                    keyNumber = countDisableKeyNum(mKeyStatus,CANGJIE_KEY_NUM);
                    if (keyNumber == CANGJIE_KEY_NUM) {
                        if(mInputMethodService.getCurrentInputConnection() != null) {
                            mInputMethodService.getCurrentInputConnection().finishComposingText();
                        }
                        clearCangjieIndexArr();
                        setStringLengthIsZero(mPhoneticStr);
                    }
                    // The key's engine index and radical are appended before the query, so the
                    // query covers the whole code including this letter.
                    addKeyIndexToArray(primaryCode);
                    mShowCandidate = true;
                    getResultCandidates(primaryCode);
                    // The system candidate view is attached to the service only while it has no
                    // parent, because a view can belong to only one parent at a time.
                    if (mSystemCandidateView != null && mSystemCandidateView.getLayout()!=null && mSystemCandidateView.getLayout().getParent() == null) {
                        mInputMethodService.setCandidatesView(mSystemCandidateView.getLayout());;
                    }
                    // pass new candidates to candidate view
                    if (mCandidateView != null) {
                        mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                        newCandidateView(mCandidateView.getLayout());
                        adjustCandidateViewLocation(mCandidateView.getLayout());
                    }
                    mInputMethodService.setCandidatesViewShown(true);
                    return;
                }
            }
        }
    }

    /**
     * Queries the engine for the code in mCangjieIndex and updates the candidates, key states and
     * composing text. SkbGetResult returns the candidate count and rewrites mKeyStatus. A positive
     * count replaces mStringCandidates and greys out keys the engine will not accept next.
     * primaryCode only chooses which radical to show, and DELETE suppresses that update. An
     * exception is printed and leaves the state as it stood at that point.
     */
    public void getResultCandidates(int primaryCode) {
        StringBuilder stringCangjieCandidate = new StringBuilder();
        // first char candidates for cangjie
        int cangjieNum;
        // More than 8 radicals exceeds the 8-slot index buffer, so the code is dropped without
        // querying.
        if (mPhoneticStr == null || 8 < mPhoneticStr.length()) {
            clearCangjieIndexArr();
            return;
        }
        try {
            PPLog.debugLog(TAG, "beforre :mCangjieIndex== " + " " + mCangjieIndex.length);
            // The engine writes mKeyStatus here; handleKey and countDisableKeyNum read it
            // afterwards.
            cangjieNum = JNISDK_SKB.SkbGetResult(mCangjieIndex, mCangjieCandidate, mKeyStatus);
            if (cangjieNum > 0) {
                mCangjieNum = cangjieNum;
                stringCangjieCandidate.append(Utility.processRecogResult(mCangjieCandidate));
                // The earlier candidate list is replaced, not extended.
                setStringLengthIsZero(mStringCandidates);
                mStringCandidates.append(stringCangjieCandidate);
                handleKey(mKeyStatus, CANGJIE_KEY_NUM);//disable key
                int keyNumberAfterDisable = countDisableKeyNum(mKeyStatus,CANGJIE_KEY_NUM);
                // Space now shows its composed-state label, which reInit later sets back.
                ChangeKeySpaceLabel(KEY_SPACE_STATE_COMPOSED);
                mInputView.invalidateAllKeys();//refresh keyboard and popup window
                // All keys disabled means the code is complete, so the first candidate becomes the
                // composing text. Otherwise the composing text shows radicals: only the latest
                // key's radical with composing off, or the whole radical string with composing on.
                if (keyNumberAfterDisable == CANGJIE_KEY_NUM) {
                    mInputMethodService.getCurrentInputConnection().setComposingText(String.valueOf(mStringCandidates.charAt(0)), 1);
                } else {
                    if(!ImeShareProcess.CheckEnableCompose()) {
                        // For DELETE the cast value is not a letter key, so the map lookup returns
                        // null; the check below skips that case.
                        String cs = consonantMap.get(String.valueOf((char) primaryCode));
                        // -599 marks a call coming from backspace
                        if(primaryCode != DELETE) {
                            mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
                        }
                    } else {
                        mInputMethodService.getCurrentInputConnection().setComposingText(mPhoneticStr.toString(), 1);
                    }
                }
            } else {
                // No candidate for this code: the key indices, radicals and candidates are
                // dropped, the composing text is emptied and every key is enabled again.
                clearCangjieIndexArr();//if search no candidate
                setStringLengthIsZero(mPhoneticStr);
                setStringLengthIsZero(mStringCandidates);
                mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                enableAllKeys();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles backspace during Cangjie input and returns whether the editor should still delete a
     * character itself. It returns true when no radicals are typed or on an exception, and false
     * when the key was used on the code. With more than one radical, the last radical and index
     * are removed and the engine is queried again. With exactly one, the code is cleared entirely.
     */
    public boolean handleBackspace() {
        int lengthPhonetic;
        try {
            if (mPhoneticStr == null || mPhoneticStr.length() == 0) {
                setStringLengthIsZero(mStringCandidates);
                return true;
            } else {
                lengthPhonetic = mPhoneticStr.length();
                if (lengthPhonetic > 1) {
                    // A finished code, with all keys disabled, is dropped as a whole instead of
                    // losing one radical, and the composing text is emptied.
                    if(countDisableKeyNum(mKeyStatus, CANGJIE_KEY_NUM) == CANGJIE_KEY_NUM) {
                        if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
                            mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                        }
                        reInit();
                        return false;
                    }
                    if (mPhoneticStr != null) {
                        mPhoneticStr.delete(lengthPhonetic - 1, lengthPhonetic);
                    }
                    // Decrements first, then zeroes that slot, so the index array stays terminated
                    // right after the remaining indices. Example: three indices in slots 0 to 2
                    // become two, and slot 2 is set to 0.
                    if (mInquiringKeyNum > 0) {
                        mInquiringKeyNum--;
                        if(mCangjieIndex != null)           mCangjieIndex[mInquiringKeyNum] = 0;
                    }
                    setStringLengthIsZero(mStringCandidates);
                    mShowCandidate = true;
                    // With composing off, one character before the cursor is deleted to match the
                    // removed radical.
                    if (ImeShareProcess.CheckEnableCompose() == false) {
                        if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
                            mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                        }
                    }
                    // DELETE tells getResultCandidates not to set a single radical as composing
                    // text for this new query.
                    getResultCandidates(DELETE);

                    // pass new candidates to candidate view
                    if (mCandidateView != null) {
                        mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                        newCandidateView(mCandidateView.getLayout());
                        adjustCandidateViewLocation(mCandidateView.getLayout());
                    }
                }
                else if(lengthPhonetic == 1) {
                    PPLog.debugLog(TAG, "lengthPhonetic = 1");
                    if (mInquiringKeyNum > 0) {
                        if(mCangjieIndex != null)           mCangjieIndex[mInquiringKeyNum] = 0;
                        mInquiringKeyNum--;
                    }
                    setStringLengthIsZero(mStringCandidates);
                    if(ImeShareProcess.CheckEnableCompose() == false) {
                        if(mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
                            mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1,0);
                        }
                    }
                    if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
                        mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                    }
                    reInit();
                }
                else {
                    setStringLengthIsZero(mPhoneticStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Writes the engine index into slot mInquiringKeyNum, advances the count and re-terminates
     * with 0, then appends the letter's radical. Example: after 'a' then 'b', slots 0 and 1 hold
     * their indices, slot 2 is 0, and mPhoneticStr holds 日月.
     */
    private void addKeyIndexToArray(int primaryCode) {
        char ch = getKeyindex(primaryCode);
        mCangjieIndex[mInquiringKeyNum++] = ch;
        mCangjieIndex[mInquiringKeyNum] = 0;
        mPhoneticStr.append(consonantMap.get(String.valueOf((char) primaryCode)));
    }

    /**
     * Lowercase letters (97 to 122) are shifted down by 32 to their uppercase form before
     * SkbGetKeyIndex; other codes pass through unchanged. On an exception a space character is
     * returned.
     */
    public char getKeyindex(int KeyCode) {
        try {
            if(KeyCode >= 97 && KeyCode <= 122) {
                return (char) JNISDK_SKB.SkbGetKeyIndex((char)(KeyCode -  32));
            }
            return (char) JNISDK_SKB.SkbGetKeyIndex((char)KeyCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ' ';
    }

    /**
     * Counts the zero entries in the first CANGJIE_KEY_NUM slots of keyStatus; a zero status marks
     * a disabled key.
     */
    public int countDisableKeyNum(char[] keyStatus, int keyNum) {
        int countDisableKey = 0;
        for (int k = 0; k < CANGJIE_KEY_NUM; k++) {
            if (keyStatus[k] == 0) {
                countDisableKey++;
            }
        }
        return countDisableKey;
    }

    @Override
    public void setStringLengthIsZero(StringBuilder str) {
        if (str != null) {
            str.setLength(0);
        }
    }

    /**
     * Restores each letter key to its label from mLabel and drops any grey icon. Two codes stay
     * out of the enabled state: 120 keeps its grey x drawable, and -1 loses its label. Both have
     * mbEnable false, so they show no popup. An exception is printed and stops the walk part way.
     */
    public void enableAllKeys() {
        try {
            List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++) {
                int index = keyIndex[i];
                ZenvetiaSkb.SkbKey skbKey = (ZenvetiaSkb.SkbKey) keys.get(index);
                skbKey.mbEnable = true;
                if (skbKey.codes[0] == 120) {
                    skbKey.label = null;
                    skbKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.cangjie_x_g);
                    skbKey.mbEnable = false;//not to do popup
                } else if (skbKey.codes[0] == -1) {
                    skbKey.label = null;
                    skbKey.mbEnable = false;//not to do popup; not to change background
                } else {
                    if (skbKey.icon != null) {
                        skbKey.icon = null;
                    }
                    skbKey.label = this.mLabel[index];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies engine key status to the keyboard; status entry i pairs with keyIndex entry i. A
     * zero status clears the label and switches the key to its grey icon. A non-zero status
     * restores the label from mLabel, then the radical label. An exception stops the walk, leaving
     * the earlier keys updated.
     */
    public void handleKey(char[] keyStatus, int length)//length是26
    {
        try {
            List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++) {
                int keyIndexKey = keyIndex[i];
                ZenvetiaSkb.SkbKey skbKey = (ZenvetiaSkb.SkbKey) keys.get(keyIndexKey);
                if (keyStatus[i] == 0) {
                    skbKey.label = null;
                    skbKey.mbEnable = false;//not to do popup; not to change background
                    SwitchCangjieKeyIcon(skbKey, false);
                } else {
                    skbKey.mbEnable = true;
                    skbKey.label = this.mLabel[keyIndexKey];
                    SwitchCangjieKeyIcon(skbKey, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets one key's enabled or greyed look by its character code. Disabling saves the current
     * icon in mIconDrawed before swapping in the grey drawable. Enabling clears the icon and sets
     * the radical label, which matches mPhoneticMap. A code without a case keeps whatever the
     * caller set.
     */
    private void SwitchCangjieKeyIcon(ZenvetiaSkb.SkbKey skbKey, boolean enable) {
        final Context context = mInputMethodService;
        switch (skbKey.codes[0]) {
        case 97: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "日";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_a_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 98: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "月";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_b_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 99: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "金";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_c_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 100: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "木";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_d_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 101: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "水";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_e_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 102: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "火";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_f_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 103: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "土";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_g_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 104: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "竹";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_h_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 105: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "戈";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_i_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 106: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "十";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_j_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 107: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "大";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_k_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 108: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "中";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_l_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 109: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "一";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_m_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 110: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "弓";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_n_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 111: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "人";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_o_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 112: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "心";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_p_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 113: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "手";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_q_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 114: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "口";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_r_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 115: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "尸";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_s_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 116: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "廿";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_t_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 117: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "山";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_u_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 118: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "女";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_v_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 119: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "田";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_w_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 120: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "難";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_x_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 121: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "卜";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_y_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        // The comma and full stop keys have their own grey artwork and labels alongside the
        // letters.
        case 44: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "，";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_comm_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        case 46: {
            if (enable) {
                skbKey.icon = null;
                skbKey.label = "。";
                skbKey.mbEnable = true;
            } else {
                skbKey.mIconDrawed = skbKey.icon;
                skbKey.icon = context.getResources().getDrawable(R.drawable.cangjie_domm_g);
                skbKey.mbEnable = false;
            }
            break;
        }
        }
    }

    /**
     * Zeroes all 8 index slots and the typed-key count but leaves mPhoneticStr alone; clearString
     * does the reverse.
     */
    public void clearCangjieIndexArr() {
        if (mCangjieIndex.length > 0) {
            for (int i = 0; i < 8; i++) {
                mCangjieIndex[i] = 0;
            }
        }
        mInquiringKeyNum = 0;
    }

    /**
     * Clears the radical string and count but leaves the index slots untouched.
     */
    public void clearString() {
        if (mPhoneticStr != null) {
            mPhoneticStr.setLength(0);
        }
        mInquiringKeyNum = 0;
    }

    @Override
    public View getInputView() {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mCurrentKeyboard;
    }

    private boolean isLandscape() {
        PPLog.releaseLog(TAG, "isLandscape");
        return mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Popup height is twice the key height in every case except screens below medium density in
     * portrait, which get 1.5 times. Example: a 60 px key gives 120, or 90 on such a screen.
     */
    private int getPreviewHeightDevicesDensityDpi(PenKeyboard.Key key) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int densityDpi = displayMetrics.densityDpi;
        if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
             if (isLandscape()) {
                return key.height * 2;
            }
            return key.height * 2;
        } else if (densityDpi < DisplayMetrics.DENSITY_HIGH && densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
             if (isLandscape()) {
                 return key.height * 2;
            }
            return key.height * 2;
        } else {
             if (isLandscape()) {
                 return key.height * 2;
            }
		return (int) (1.5 * key.height);
        }
    }

    /**
     * Shows a preview popup for a long press. Only KEYCODE_SYMBOL yields a symbol; any other code
     * just dismisses an open preview. The popup is placed above the key, and SecondChoice is set
     * last so onTouch commits it when the finger lifts.
     */
    public void onLongPress(int primaryCode) {
        PPLog.releaseLog(TAG, "onLongPress");
        String longPressSymbol = "";

        if (primaryCode == KEYCODE_SYMBOL) {
            SecondChoice = "☺";
            PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = ☺");
            longPressSymbol = "☺";
        }

        // Dismiss any previous popup window
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }

        // Nothing to show, or no input view to anchor the popup to
        if (longPressSymbol.isEmpty() || mInputView == null) {
            mPreviewPopup = null;
            SecondChoice = "";
            return;
        }

        final ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurrentKeyboard.searchKey(primaryCode);
        // A new popup is built on each long press, anchored to the input view.
        mPreviewPopup = new PopupWindow(mInputView);

        // Android 9+ permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // With overlay permission the popup uses the overlay window type, which also changes
            // how y is computed below.
            if (Settings.canDrawOverlays(mInputMethodService)) {
                mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
        }

        LayoutInflater inflater = (LayoutInflater) mInputView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View previewView;

        // The popup never takes input-method focus and is not laid out inside the window decor.
        mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mPreviewPopup.setAttachedInDecor(false);


        if ("☺".equalsIgnoreCase(longPressSymbol)) {

            // Show the image key label
            previewView = (ImageView) inflater.inflate(R.layout.keyboard_key_preview_image, null);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            previewView.setLayoutParams(lp);
            Drawable rDraw = null;

            // The image gets bounds from the drawable's own size so it draws at its natural scale.
            rDraw = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
            if (rDraw != null) {
                rDraw.setBounds(0, 0, rDraw.getIntrinsicWidth(), rDraw.getIntrinsicHeight());
            }
            ((ImageView) previewView).setImageDrawable(rDraw);

            mPreviewPopup.setContentView(previewView);
        } else {

            // Show the text key label
            previewView = (TextView) inflater.inflate(R.layout.keyboard_key_preview, null);
            mPreviewText = (TextView) previewView;

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            previewView.setLayoutParams(lp);

            ((TextView) previewView).setTextColor(Color.BLACK);
            ((TextView) previewView).setCompoundDrawables(null, null, null, null);

            // A slash is shown as ㄥ instead of itself; other symbols are shown as given.
            if (longPressSymbol.equalsIgnoreCase("/")) {
                ((TextView) previewView).setText("ㄥ");
            } else {
                ((TextView) previewView).setText(longPressSymbol);
            }

            TypedArray previewTextSizeAttr = mInputMethodService.obtainStyledAttributes(2, new int[] { R.attr.keyPopupTextSize });
            // Falls back to 30 pixels if the attribute is absent; the array is recycled right
            // after reading.
            int previewTextSize = previewTextSizeAttr.getDimensionPixelSize(0, 30);
            previewTextSizeAttr.recycle();

            ((TextView) previewView).setTextSize(TypedValue.COMPLEX_UNIT_PX, previewTextSize);

            ((TextView) previewView).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView) previewView).setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

            // Measured at exactly previewTextSize in both directions before placement, and the
            // resulting text size is kept in mPreviewTextSizeLarge.
            previewView.measure(
                View.MeasureSpec.makeMeasureSpec(previewTextSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(previewTextSize, View.MeasureSpec.EXACTLY));
            mPreviewTextSizeLarge = (int) ((TextView) previewView).getTextSize();

            mPreviewPopup.setContentView(previewView);
        }

        final int popupHeight = getPreviewHeightDevicesDensityDpi(key);

        // x starts at the key's left edge less the preview padding, and y puts the popup's bottom
        // at the key's top, shifted by the view's preview offset. Both then move into window
        // coordinates.
        int popupPreviewX = key.x  - previewView.getPaddingLeft();
        int popupPreviewY = key.y - popupHeight + mInputView.mPreviewOffset;
        int x = popupPreviewX + mInputView.mOffsetInWindow[0];
        int y = popupPreviewY + mInputView.mOffsetInWindow[1];

        // Prevent popup preview from running off the screen. It won't be displayed correctly if
        // it's y offset is too negative, or if the popup's x/y is offscreen.
        int inputViewLoc[] = new int[2];
        mInputView.getLocationOnScreen(inputViewLoc);
        int screenBoundsY = inputViewLoc[1]; // Y-pixel coord where the input view starts
        int popupWidth = Math.max(1, key.width + previewView.getPaddingLeft() + previewView.getPaddingRight());
        if (y + screenBoundsY < 0) { // Ex. Popup is 30px tall and it starts at y=-20.
            // A popup that would start above the screen is moved 2.5 key widths toward the centre
            // of the view and down by its own height, so it sits beside the key. Example: a 40 px
            // key in the left half moves right by 100 px.
            if(key.x + key.width <= mInputView.getWidth()/2) {
                // Display popup preview to the right of the key
                x += (int) (key.width * 2.5);
            }
            else {
                // Display popup preview to the left of the key
                x -= (int) (key.width * 2.5);
            }
            y += popupHeight;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (Settings.canDrawOverlays(mInputMethodService)) {
                // Overlay windows are placed in screen terms: the view's screen top plus the key's
                // y, less the popup height and the status bar height.
                y = screenBoundsY + key.y - popupHeight - Const.mStatusBarHeight;
            }
        }

        // Not touchable, so touches pass to the keyboard and onTouch sees the release.
        mPreviewPopup.setTouchable(false);
        mPreviewPopup.setWidth(popupWidth);
        mPreviewPopup.setHeight(popupHeight);

        mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY, x, y);
        SecondChoice = longPressSymbol;
    }

    /**
     * Commits a long-press choice on finger release. The symbol switch label maps to
     * KEYCODE_SYMBOL, and any other choice goes to onKey as its first code point. The popup is
     * then dismissed and cleared, and true consumes the event; otherwise false lets the keyboard
     * view handle the touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        PPLog.debugLog(TAG, "Cangjie, onTouch");
        /* if user keep press Symbol, an pop view appear. then user release it have to commit the view */
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (mPreviewPopup != null && SecondChoice != null && !SecondChoice.isEmpty()) {
                if (mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice))
                    onKey(KEYCODE_SYMBOL, null);
                else
                    onKey(SecondChoice.codePointAt(0), null);
                if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
                    mPreviewPopup.dismiss();
                }
                mPreviewPopup = null;
                SecondChoice = "";
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a tap on a related-word button. It raises that entry's frequency, commits the text
     * after its first character, then looks up relations for the last committed character.
     * Example: button text 天氣 commits 氣 and queries with 氣.
     */
    View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            CharSequence cs = btn.getText();
            if ((cs != null) && (cs.length() > 0)) {
                // update frequenct for associate symbol
                RelationModel.getInstance(mInputMethodService).updateAssociate(btn.getText().toString());
                // The first character is dropped only for committing; updateAssociate received the
                // full button text.
                cs = cs.subSequence(1,cs.length());
                if(ImeShareProcess.CheckEnableCompose() == false) {
                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                } else {
                    // With composing on, setting and then finishing the composing text commits it
                    // in one step.
                    mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
                // clear old string.
                setStringLengthIsZero(mStringCandidates);
                // A one-character button leaves nothing after the drop, so the mode resets without
                // a new query.
                if (cs.length() > 0) {
                    // query by last word
                    CharSequence lastWord = cs.subSequence(cs.length()-1, cs.length());
                    Log.i("DebugTrace", "B lastWord="+lastWord);
                    if (setRelationOnCandidates(lastWord)) {
                        mShowCandidate = true;
                        mInputMethodService.setCandidatesViewShown(true);
                    }
                    else {
                        mShowCandidate = false;
                        reInit();
                    }
                } else {
                    mShowCandidate = false;
                    reInit();
                }
            }
        }
    };

    /**
     * Handles a tap on a candidate: records the choice with the engine, commits it, resets the
     * code and offers related words for it.
     */
    View.OnClickListener onbtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            CharSequence cs = btn.getText();
            if ((cs != null) && (cs.length() > 0)) {
                CandidateView scrollView = (CandidateView) mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
                LinearLayout candidateLayout = (LinearLayout) scrollView.findViewById(R.id.linearLayout1);
                View firstbtn = candidateLayout.getChildAt(0);
                // Only a choice other than the first button is recorded with UpdateAIRecord. This
                // runs before reInit clears mCangjieIndex, which the record call reads.
                if (btn != firstbtn) {
                    JNISDK_SKB.UpdateAIRecord(cs.charAt(0), mCangjieIndex);
                }
                // Uses the same direct-edit path as space: mPhoneticStr.length() characters before
                // the cursor are deleted, then the choice is committed, all in one batch edit.
                if (ImeShareProcess.CheckEnableCompose() == false) {
                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                } else {
                    mInputMethodService.getCurrentInputConnection().setComposingText(cs, 1);
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
                setStringLengthIsZero(mStringCandidates);
                reInit();
                Log.i("DebugTrace", "C cs="+cs);
                // The relation query uses the whole committed text, not only its last character.
                if (setRelationOnCandidates(cs)) {
                    mShowCandidate = true;
                    mInputMethodService.setCandidatesViewShown(true);
                }
                else {
                    mShowCandidate = false;
                }
            }
        }
    };
}
