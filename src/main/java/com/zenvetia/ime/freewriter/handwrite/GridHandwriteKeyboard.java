/*
 * Runs the grid handwriting panel of the input method: ink from the grid view is recognised, the
 * results become composing text in the editor, and candidates and associated words appear in a
 * popup above the toolbar keyboard. onStartInputView builds the panel and popup again for each
 * session, and onFinishInput and handleClose tear them down. Recognition results go through
 * processRecogResult into showCandidateAndRelation, which fills both controllers and repositions
 * the popup. Taps on candidates or relations edit mComposingText and the editor's composing span.
 * mComposingText, mRecogResults, mCurrentBufferIndex and the function-key lock are shared by the
 * listeners and key handlers. mPreviewPopup and SecondChoice carry a long-press choice from
 * onLongPress to the finger-up in onTouch.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

public class GridHandwriteKeyboard extends HandwriteKeyboard implements View.OnTouchListener {
    private final static String TAG = "GridHandwriteKeyboard";
    /**
     * Key code tested in onKey; a space clears pending composing text instead of being typed.
     */
    private static final short SPACE_KEY = 32; //32 is ascii of space;
    /**
     * Root view given to the service by setInputView; onFinishInput clears it, so view-dependent
     * code must check it for null.
     */
    private LinearLayout mInputView = null;
    /**
     * One popup holds the candidate row, the relation row and the symbol keys. It is created in
     * onStartInputView and dropped in onFinishInput, which is why every use goes through a null
     * check or Utility.dismissPopupWindow.
     */
    private PopupWindow mCandidateRelationPopupWindow;

    @Override
    void setCheckFirstTips(boolean check) {
        Settings.setPadCheckFirstTips(mInputMethodService, check);
    }

    @Override
    boolean getCheckFirstTips() {
        // Returning true when the service is gone or its input view is hidden makes the caller
        // treat the tip as already checked, so no tip is shown on a panel that is closing.
        if (null == mInputMethodService || (false == mInputMethodService.isInputViewShown())) {
            PPLog.debugLog("Kai20180725", "getCheckFirstTips, 任務已經結束或者即將結束, 所以不檢查 語音按鈕的 Tips");
            return true;
        }

        return Settings.getPadCheckFirstTips(mInputMethodService);
    }

    @Override
    protected void viewActionDown() {
        // Called when the pen touches the grid. The toolbar is disabled so keys can't be pressed
        // mid-stroke, and any old candidates are cleared before new ink arrives.
        PPLog.releaseLog(TAG, "viewActionDown");
        if (mToolbarSkbView != null) {
            mToolbarSkbView.setEnabled(false);
        }

        if (mInputMethodService != null) {
            InputConnection ic = mInputMethodService.getCurrentInputConnection();

            // In wait-writing mode, composing text is kept while ink is still on the canvas, so
            // more strokes can extend the same recognition. It is finished only once the canvas is
            // empty. Without that mode every new touch commits the previous text.
            if (HWSettings.getWaitWriting()) {
                //waiting for new writing.
                if (mHWGridView != null) {
                    if (mHWGridView.isEmptyCanvas() && (ic != null)) {
                        ic.finishComposingText();//clean underline
                    }
                }
            } else { //no waiting
                if (ic != null) {
                    ic.finishComposingText();//clean underline
                }
            }
        }
        resetComposingText();
        resetAllKeybar();
        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
    }

    @Override
    protected void viewActionUp() {
        PPLog.releaseLog(TAG, "viewActionUp");
        // Re-enables the toolbar that viewActionDown disabled; onFinishInput also calls this so
        // the toolbar is not left disabled.
        mToolbarSkbView.setEnabled(true);
    }

    protected void switchGridScreen() {
        mInputMethodService.switchHandwriteGridScreen();
    }

    protected void adjustPopupWindowLocation() {
        PPLog.releaseLog(TAG, "AdjustPopupWindowLocation=" + mCandidateRelationPopupWindow);
        if (mCandidateRelationPopupWindow != null) {
            int[] toolbarLocation = new int[2];

            int[] locationHW = new int[2];
            //get candidate popupwindow height
            mCandidateRelationPopupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int candidate_height = mCandidateRelationPopupWindow.getContentView().getMeasuredHeight();
            int gravity;
            //get candidate popupwindow location on the window.
            mToolbarSkbView.getLocationInWindow(toolbarLocation);
            mHWGridView.getLocationOnScreen(locationHW);

            // With TOP gravity the popup's top edge sits at this y, so its bottom meets the
            // toolbar's top; for example a toolbar at window y 1500 with a 200 px popup gives y
            // 1300.
            int y_location = toolbarLocation[1] - candidate_height;
            // In landscape with no on-screen navigation, the popup is anchored from the bottom and
            // lifted by the toolbar keyboard height, so it rests just above the toolbar.
            if (Utility.isLandscape(mInputMethodService) &&
                    (hasOnScreenNavigation() == 0)) {
                y_location = mToolbarKeyboard.getHeight();
                gravity = Gravity.BOTTOM | Gravity.LEFT;
            } else {
                //portrait mode
                gravity = Gravity.TOP | Gravity.LEFT;
            }
            PPLog.releaseLog(TAG, "y_location=" + y_location);
            if (mInputView != null && mInputView.isShown() && mCandidateRelationPopupWindow != null) {
                // The popup is dismissed first so showAtLocation can show it again at the new
                // position.
                Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
                try {
                    // showAtLocation needs an attached, visible anchor and a live context; the try
                    // also catches exceptions raised when the window is already going away.
                    if (mHWLayout != null && mHWLayout.isShown() && mWeakContext != null && mWeakContext.get() != null
                            ) {
                        mCandidateRelationPopupWindow.showAtLocation(mHWLayout, gravity, 0, y_location);
                    }
                } catch (Exception e) {
                    PPLog.releaseLog(TAG, TAG + " showAtLocation error: " + e.getMessage() + ", weakContext" + " = " + mWeakContext.get());
                }
            }
        }
    }

    @Override
    protected void showCandidateAndRelation(char[] candidateStr, int resultCount) {
        if ((mCandidateView != null) && (mRelationView != null) && (mCandidateRelationPopupWindow != null) && (mToolbarKeyboard != null)) {
            // Relations come from the first code point only; codePointAt keeps a surrogate pair
            // together, so a supplementary character is looked up whole.
            String firstCand = String.copyValueOf(candidateStr);
            //associate use.
            int code = firstCand.codePointAt(0);
            String associate = String.valueOf(Character.toChars(code));
            Log.i("Lin20260224","value=" + associate);
            String[] relations = convertRelations(associate);

            mCandidateView.setData(candidateStr);
            // When neither the evaluation allowance nor full functions are on, the candidate row
            // is emptied and the relation row shows a single limit message in place of real
            // relations.
            if (!(Utility.allowEvaluation(mInputMethodService) || Utility.isAllFunctionsEnabled(mInputMethodService))) {
                relations = new String[]{
                        getApplicationContext().getResources().getString(R.string.lite_version_limition)
                };
                mCandidateView.setData(null);
                PPLog.debugLog(TAG, "Rex showCandidateAndRelatio :" + relations[0]);
            }

            mRelationView.setRelationData(relations);
            adjustPopupWindowLocation();
        }
    }

    @Override
    public RecogResult[] recognize(short[] rawData) {

        // Caches the model singleton in mModel; the three-argument recognize returns null while
        // mModel is still null.
        mModel = HandwriteModel.getInstance();
        //計算手寫次數, 超過數量不進行手寫辨識
        if (!Utility.updateEvaluationCount(mInputMethodService)) {
            // When the evaluation count can no longer be updated, entries 4 and 5 of the ink
            // buffer are overwritten before the model sees it.
            rawData[4] = -1;
            rawData[5] = 0;
        }

        String signatureStr = getSignatureString();
        // A non-null result is shown straight away through processRecogResult; the same array is
        // also returned to the caller.
        mRecogResults = mModel.singleRecognize(signatureStr, rawData);
        if (mRecogResults != null) {
            processRecogResult(mRecogResults);
        }

        return mRecogResults;
    }

    @Override
    public char[] recognize(short[] dataBuffer, short iFirstProcess, char[] result) {
        PPLog.releaseLog(TAG, "recognize");
        char[] strRep = null;
        // Returns null when the model has not been fetched yet or no buffer is given.
        if ((null == mModel) || (null == dataBuffer)) {
            return null;
        }

        try {
            //計算手寫次數, 超過數量不進行手寫辨識
            if (!Utility.updateEvaluationCount(mInputMethodService)) {
                dataBuffer[4] = -1;
                dataBuffer[5] = 0;
                // The evaluation-count branch also forces iFirstProcess to 1 along with the buffer
                // changes.
                iFirstProcess = 1;
            }

            String signatureStr = getSignatureString();
            strRep = mModel.repeatInkRecognize(signatureStr, dataBuffer, iFirstProcess, result);
        } catch (Exception e) {
            // Any exception from the native recognizer is logged, and the method returns null as
            // if nothing was recognised.
            e.printStackTrace();
        }

        return strRep;
    }

    /**
     * When set, processRecogResult skips showing the popup once and clears the flag, so a result
     * that arrives while the writing area is being changed does not pop up.
     */
    private boolean mChangeHWArea = false;

    public void setChangeHWArea(boolean changeHWArea) {
        mChangeHWArea = changeHWArea;
    }

    /**
     * 以辨識結果建立候選與聯想詞, 第一順位的字會顯示在編輯欄位上
     */
    private void showCandidateAndRelation(String[] arrayResult) {

        // Shows recognised strings: the first becomes composing text, the whole array becomes the
        // candidate row, and relations follow the last code point of the first string.
        if ((mCandidateView != null) && (mRelationView != null)) {
            mCandidateView.setRelationData(arrayResult);
            // The composing buffer is replaced, not appended to, so the newest recognition wins
            // over any earlier buffer.
            mComposingText = new StringBuilder(arrayResult[0]);

            InputConnection inputConnection = mInputMethodService.getCurrentInputConnection();
            // When the editor does not support composing, the plain text typed for the last result
            // is deleted from before the cursor first. The count used is the new first string's
            // length.
            if (inputConnection != null && !mUseComposing) {
                inputConnection.beginBatchEdit();
                inputConnection.deleteSurroundingText(mComposingText.length(), 0);
                inputConnection.endBatchEdit();
            }
            if (inputConnection != null) {
                inputConnection.finishComposingText();
            }
            if (inputConnection != null) {
                inputConnection.setComposingText(mComposingText, 1);
            }

            // Resets the composing position that candidate swaps and relation inserts use.
            mCurrentBufferIndex = 0;

            String firstCand = arrayResult[0];
            PPLog.debugLog(TAG, "******** used for associate, codePoint = "+ Integer.toHexString(firstCand.codePointBefore(firstCand.length())));
            // codePointBefore(length) takes the last code point; for "中文" the relations are looked
            // up for "文".
            int code = firstCand.codePointBefore(firstCand.length());
            char[] chars = Character.toChars(code);
            String lastChar = String.copyValueOf(chars);
            String[] relations = convertRelations(lastChar);

            if (!(Utility.allowEvaluation(mInputMethodService) || Utility.isAllFunctionsEnabled(mInputMethodService))) {
                relations = new String[]{
                        getApplicationContext().getResources().getString(R.string.lite_version_limition)
                };
                mCandidateView.setData(null);
                PPLog.debugLog(TAG, "Rex showCandidateAndRelatio :" + relations[0]);
            }

            mRelationView.setRelationData(relations);
            adjustPopupWindowLocation();
        }
    }

    /**
     * Parses a buffer of length-prefixed words and shows them as candidates.
     */
    public void processRecogResult(char[] result) {
        // Parses the flat buffer. Each entry starts with a length char and its characters follow.
        // A zero length ends the scan.
        PPLog.debugLog(TAG, "result length = " + (result != null ? result.length : 0));
        ArrayList<String> candidates = new ArrayList<>();
        if (result != null) {
            boolean useNeedCodePoint = HWSettings.getPUAConverter(mInputMethodService);
            PPLog.debugLog("Kai20180312", "不可见字元解决方案使用? " + useNeedCodePoint);
            int i = 0;
            while (i < result.length) {
                char wordLength = result[i];
                if (wordLength == '\0') {
                    break;
                }
                StringBuilder word = new StringBuilder();
                // Characters are read only when the whole entry fits inside the buffer; otherwise
                // the word stays empty and is skipped below. For example {2,'中','文',…} gives "中文"
                // from entries 1 and 2.
                if (i + wordLength + 1 < result.length) {
                    // With the PUA converter setting on, each UTF-16 unit goes through the native
                    // UTF-16 to UTF-32 conversion one at a time, and the resulting code point is
                    // appended.
                    if (useNeedCodePoint) {
                        short[] utf16 = new short[16];
                        int[] utf32 = new int[16];
                        for (int j = 0; j < wordLength; j++) {
                            utf16[0] = (short) result[i + 1 + j];
                            JNISDK_HWR.HWRConvertUTF16_2_UTF32(utf16, utf32, 1);
                            word.append(String.valueOf(Character.toChars(utf32[0])));
                        }
                    } else {
                        for (int j = 0; j < wordLength; j++) {
                            word.append(result[i + 1 + j]);
                        }
                    }
                }
                PPLog.debugLog(TAG, "word = " + word);
                // Moves the cursor to the next length entry; a zero-length entry is caught by the
                // break above before this runs.
                i = i + wordLength * 2 + 1;
                if (word.length() > 0) {
                    candidates.add(word.toString());
                }
            }
        }
        PPLog.debugLog(TAG, "processRecogResult(char[]) : candidates.size = " + candidates.size());
        // Composing text is reset even when no candidate was found, so a failed parse leaves no
        // stale buffer.
        resetComposingText();
        if (!candidates.isEmpty()) {
            showCandidateAndRelation(candidates.toArray(new String[candidates.size()]));
        }
    }

    @Override
    protected void processRecogResult(RecogResult[] results) {
        PPLog.debugLog(TAG, "processRecogResult");
        // A null result means nothing was recognised: the buffer is cleared and the editor's
        // composing span is committed as it is.
        if (results == null) {
            resetComposingText();
            InputConnection inputConnection = mInputMethodService.getCurrentInputConnection();
            if (inputConnection != null) {
                inputConnection.finishComposingText();
            }
        } else {
            int resultCount = results.length;
            boolean useNeedCodePoint = HWSettings.getPUAConverter(mInputMethodService);
            int last = resultCount - 1;
            // Candidates for display come from the last result, converted according to the PUA
            // setting.
            char[] candidateStr = Utility.convertUTF16toUTF32(results[last].mCandidate, useNeedCodePoint);
            resetComposingText();
            int num = results[last].num;
            PPLog.debugLog(TAG, "candidateStr num=" + num);
            PPLog.debugLog(TAG, "candidateStr[0] =" + candidateStr[0]);
            // A lone candidate equal to this fixed character is replaced with a backquote before
            // the gesture check, as the log line notes for too little ink.
            if (num == 1 && candidateStr[0] == '\u9f98') {
                PPLog.debugLog(TAG, "Inking data is not enough!!!!");
                candidateStr[0] = '`';
            }
            // When processGesture handles the first candidate, nothing is shown or composed for
            // this result.
            if (!processGesture(candidateStr[0])) {
                PPLog.debugLog(TAG, "mChangeHWArea = " + mChangeHWArea + ",num = " + num);
                if (!mChangeHWArea) {
                    showCandidateAndRelation(candidateStr, num);
                } else {
                    setChangeHWArea(false);
                }
                PPLog.debugLog(TAG, "resultCount = " + resultCount);
                // The composing text is built from the top candidate of every result in order;
                // three results topped by A, B and C give "ABC".
                for (int i = 0; i < resultCount; i++) {
                    appendComposingText(String.copyValueOf(Utility.convertUTF16toUTF32(
                            String.valueOf(results[i].mCandidate[0]).toCharArray(), useNeedCodePoint)));
                }
                InputConnection inputConnection = mInputMethodService.getCurrentInputConnection();
                if (inputConnection != null) {
                    // The old span is finished before the new text is set, so the editor gets a
                    // fresh composing region.
                    inputConnection.finishComposingText();
                    inputConnection.setComposingText(mComposingText, 1);
                }
            }
        }
    }

    /**
     * Re-encodes a candidate string through the native UTF-32 to UTF-16 conversion when the PUA
     * converter setting is on. Otherwise it returns the string unchanged; an empty string gives an
     * empty result.
     */
    private String convertCode3216(String str) {
        StringBuilder sb = new StringBuilder();
        if(HWSettings.getPUAConverter(mInputMethodService)) {
            // 物件資料初始化
            short lenUTF32 = 0;
            short structSize = 2;

            // Arrays hold twice the input length plus one, so every input unit has room for two
            // output units.
            short[] utf16  = new short[structSize*str.length()+1];
            int[]   utf32  = new int[structSize*str.length()+1];
            char[] strChar = str.toCharArray();
            char[] surrogates;
            int strLength = str.length();
            int codePointLength = str.codePointCount(0,strLength);
            // unicode -> utf32
            for (int i = 0,j= 0; j < codePointLength;j++) {
                char highSurrogate = strChar[i++];
                // A high surrogate followed by a low one is combined into one code point and both
                // units are used; any other char is stored as its own value. "A" gives utf32[0] =
                // 0x41.
                if (Character.isHighSurrogate(highSurrogate) &&
                        Character.isLowSurrogate(strChar[i])) {
                    char lowSurrogate = strChar[i];
                    surrogates = new char[] { highSurrogate, lowSurrogate };
                    i++;

                } else {
                    surrogates = new char[] { highSurrogate };
                }
                if (surrogates.length == 2) {
                    utf32[j] = Character.toCodePoint(surrogates[0], surrogates[1]);
                } else {
                    utf32[j] = surrogates[0];
                }
            }
            lenUTF32 = (short)codePointLength;
            // utf32 -> utf16
            JNISDK_HWR.HWRConvertUTF32_2_UTF16(utf32,utf16, lenUTF32);
            // utf16 -> unicode
            for (int i = 0; i < lenUTF32; i++) {
                // Masking with 0xFFFF reads the short as unsigned, so units above 0x7FFF don't
                // turn negative before Character.toChars.
                sb.append(String.valueOf(Character.toChars(utf16[i] & 0xFFFF)));
            }
        }
        else
            sb = new StringBuilder(str);
        return sb.toString();
    }

    /**
     * Index into mRecogResults whose candidates are redisplayed, and the composing offset after
     * which relation words are inserted; it is set to 0 whenever new results are shown.
     */
    private int mCurrentBufferIndex = 0;
    /**
     * Whether the editor supports composing text, read in onStartInput. When false, the handlers
     * delete the typed text by length before writing it again.
     */
    private boolean mUseComposing = true;

    /**
     * Handles a tap on a candidate button: the tapped candidate replaces the current top one in
     * the composing text, the model is taught the choice, and relations follow the tapped text.
     */
    View.OnClickListener onNewCandidateBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button improveBtn = (Button) v;
            String improveString = improveBtn.getText().toString();
            PPLog.debugLog(TAG, "2 improveString =  " + improveString);

            String improveConverted = convertCode3216(improveString);
            CharSequence improveCode = improveConverted.subSequence(0, improveConverted.length());

            if (improveCode.length() == 0 && !improveString.isEmpty()) {
                PPLog.debugLog(TAG, "轉換出來結果是空的? " + improveString + ", 0x" + Integer.toHexString(improveString.codePointAt(0)));
            }

            InputConnection inputConnection = mInputMethodService.getCurrentInputConnection();
            // In writing-pad mode 1 the tapped text is committed at once (else branch); in the
            // other modes it stays as editable composing text.
            if (HWSettings.getWritingPadMode() != 1) {
                HandwriteModel model = HandwriteModel.getInstance();
                CandidateView chineseCandidate = (CandidateView) mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
                LinearLayout linearLayout = (LinearLayout) chineseCandidate.findViewById(R.id.linearLayout1);

                // The first button in the candidate row holds the current top candidate, so the
                // tapped button's child index is its position in the candidate array.
                Button mainBtn = (Button) linearLayout.getChildAt(0);// position first
                if (improveBtn != mainBtn) {
                    String reduceString = mainBtn.getText().toString();
                    PPLog.debugLog(TAG, "2 reduceString =  " + reduceString);

                    String reduceConverted = convertCode3216(reduceString);
                    CharSequence reduceCode = reduceConverted.subSequence(0, reduceConverted.length());

                    if (reduceCode.length() == 0 && !reduceString.isEmpty()) {
                        PPLog.debugLog(TAG, "2 轉換出來結果是空的? " + reduceString + ", 0x" + Integer.toHexString(reduceString.codePointAt(0)));
                    }

                    linearLayout.findViewById(improveBtn.getId());
                    // The index is valid for mRecogResults[0] only while the row's child order
                    // matches the candidate array order.
                    int index = linearLayout.indexOfChild(improveBtn);

                    // Register both
                    if (improveCode.length() > 0 && reduceCode.length() > 0) {
                        model.updateAI(reduceCode.charAt(0), (short) mRecogResults[0].mAI[0], improveCode.charAt(0), (short) mRecogResults[0].mAI[index], mHWGridView.mInputStrokeAI);
                    }

                    // Only the prefix as long as the old top string is replaced, so text after it
                    // in the buffer stays.
                    mComposingText.replace(0, reduceString.length(), improveString);
                    if (!mUseComposing) {
                        //clear composing text
                        inputConnection.beginBatchEdit();
                        inputConnection.deleteSurroundingText(mComposingText.length(), 0);
                        inputConnection.endBatchEdit();
                    }
                    inputConnection.setComposingText(mComposingText, 1);

                    if (mRecogResults != null) {
                        // Candidates and AI values are swapped at 0 and index so the tapped
                        // candidate becomes the top one, and a later tap uses the same positions.
                        char swapChar = mRecogResults[0].mCandidate[0];
                        mRecogResults[0].mCandidate[0] = mRecogResults[0].mCandidate[index];
                        mRecogResults[0].mCandidate[index] = swapChar;

                        char swapAI;

                        swapAI = mRecogResults[0].mAI[0];
                        mRecogResults[0].mAI[0] = mRecogResults[0].mAI[index];
                        mRecogResults[0].mAI[index] = swapAI;
                    }
                }

                if (mRecogResults != null) {

                    boolean useNeedCodePoint = HWSettings.getPUAConverter(mInputMethodService);
                    // The row is built again from the swapped results, which puts the tapped
                    // candidate first and keeps the rest.
                    char[] candStr = Utility.convertUTF16toUTF32(mRecogResults[mCurrentBufferIndex].mCandidate, useNeedCodePoint);
                    showCandidateAndRelation(candStr, mRecogResults[mCurrentBufferIndex].num);
                }

            } else {
                inputConnection.commitText(improveString, 1);
                resetComposingText();
                inputConnection.finishComposingText();
                resetAllKeybar();
            }
            final String[] relations = convertRelations(improveString);
            // Relations for the tapped text are shown when there are any; otherwise the panel
            // clears and the composing span is committed.
            if ((relations != null) && (relations.length > 0)) {
                mRelationView.setRelationData(relations);
            } else {
                resetComposingText();
                inputConnection.finishComposingText();
                resetAllKeybar();
            }
        }
    };

    //Process Associate
    View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In wait-writing mode, ink still on the canvas is cleared so choosing an associated
            // word starts a new recognition.
            if (HWSettings.getWaitWriting()) {
                mHWGridView.clearInputStroke();
            }
            Button selectBtn = (Button) v;

            CharSequence text = null;
            CharSequence tag = (CharSequence) selectBtn.getTag();
            // need to check if tag exists
            if (tag != null && tag.length() >= 2) {
                text = tag;
            } else {
                text = selectBtn.getText();
            }
            if ((text != null) && (text.length() >= 2)) {
                // The first character is dropped and the rest is inserted; for "ab" the word
                // inserted is "b".
                String associatedWord = text.subSequence(1, text.length()).toString();
                if ((associatedWord != null) && (associatedWord.length() > 0)) {

                    // The association is recorded with the button's visible text, not the tag.
                    updateAssociate(selectBtn.getText().toString());

                    InputConnection inputConnection = mInputMethodService.getCurrentInputConnection();
                    if (!mUseComposing) {
                        //clear composing text
                        inputConnection.beginBatchEdit();
                        inputConnection.deleteSurroundingText(mComposingText.length(), 0);
                        inputConnection.endBatchEdit();
                    }

                    if (HWSettings.getWritingPadMode() == 1) {
                        mHWGridView.clearInputStroke();
                        mComposingText.insert(mComposingText.length(), associatedWord);
                    } else {
                        // In the other modes the word goes after the character at
                        // mCurrentBufferIndex; with the index at 0, "中" and the word "文" give
                        // "中文". An empty buffer simply takes the word.
                        if (mComposingText.length() == 0) {
                            mComposingText.insert(0, associatedWord);
                        } else {
                            mComposingText.insert(mCurrentBufferIndex + 1, associatedWord);
                        }
                    }

                    // Without the evaluation allowance or full functions the extended text is not
                    // set in the editor, but the existing span is still finished below.
                    if (Utility.allowEvaluation(mInputMethodService) || Utility.isAllFunctionsEnabled(mInputMethodService)) {
                        inputConnection.setComposingText(mComposingText, 1);
                    } else {
                        PPLog.debugLog(TAG, "ComposingText not allowed");
                    }
                    // Finishing commits the text, so choosing a relation ends composing; the next
                    // relations are then chained from the inserted word.
                    inputConnection.finishComposingText();
                    resetComposingText();
                    resetAllKeybar();
                    String[] relations = convertRelations(associatedWord);
                    if (relations != null && relations.length > 0) {
                        mRelationView.setRelationData(relations);
                    } else {
                        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
                    }
                    adjustPopupWindowLocation();
                }
            }
        }
    };

    /**
     * Function-key lock: the first button pressed owns the touch stream until it gets UP or
     * CANCEL, and presses on other buttons are consumed meanwhile.
     */
    private View mFunctionKeyLockedView = null;
    private boolean mFunctionKeyLocked = false;
    View.OnTouchListener onBtnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!mFunctionKeyLocked) {
                        mFunctionKeyLockedView = v;
                        mFunctionKeyLocked = true;
                    } else if (v != mFunctionKeyLockedView) {
                        // Returning true consumes a DOWN on a second button while another one
                        // holds the lock, so two candidate or relation buttons can't act at once.
                        ret = true;
                    }
                    break;
                case MotionEvent.ACTION_BUTTON_PRESS:
                    PPLog.releaseLog(TAG, "FullscreenWrite, ActionButtonPress");

                    break;
                case MotionEvent.ACTION_BUTTON_RELEASE:
                    PPLog.releaseLog(TAG, "FullscreenWrite, ActionButtonRelease");

                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Only the locking view's CANCEL or UP releases the lock; other views' events
                    // are consumed while it is held.
                    if (mFunctionKeyLocked && (mFunctionKeyLockedView == v)) {
                        mFunctionKeyLocked = false;
                        mFunctionKeyLockedView = null;
                    } else if (mFunctionKeyLocked) {
                        ret = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mFunctionKeyLocked && (v == mFunctionKeyLockedView)) {
                        mFunctionKeyLocked = false;
                        mFunctionKeyLockedView = null;
                    } else if (mFunctionKeyLocked) {
                        ret = true;
                    }
                    break;
                default:
                    break;
            }
            return ret;
        }
    };

    @Override
    public void onInitializeInterface() {
        PPLog.debugLog(TAG, "onInitializeInterface");
        // The toolbar view is inflated before super so base-class setup sees it.
        mToolbarSkbView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.handwritingview, null);
        if (Settings.getUIStyle(mInputMethodService) == Settings.TRADITIONAL_STYLE) {
            mToolbarSkbView.mBackground = mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);
        }
        super.onInitializeInterface();
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        PPLog.debugLog(TAG, "onStartInput");
        if (mInputMethodService != null) {
            ImeShareProcess.setService(mInputMethodService);
            try {
                // On an exception the previous mUseComposing value stays, which is true unless an
                // earlier call changed it.
                mUseComposing = ImeShareProcess.CheckEnableCompose();
            } catch (Exception e) {
                PPLog.releaseLog(TAG, "才 onStartInput, IME Service 就發生問題? " + e.getMessage(), e);
            }
        }
        super.onStartInput(attribute, restarting);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        PPLog.debugLog(TAG, "onStartInputView");
        // Every view is built again here on each start, so objects from a previous session are not
        // reused.
        mInputView = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.sbk, null);

        mToolbarKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_mode2);
        mToolbarSkbView.setPreviewEnabled(true);
        //Set Toolbar Key Style
        initKeyStyle(mToolbarKeyboard);
        mToolbarSkbView.setKeyboard(mToolbarKeyboard);
        mToolbarSkbView.setOnKeyboardActionListener(this);

        // Grid Handwritng
        mHWLayout = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.handwriting_grid, null);
        double defaultRatio = Const.HW_AREA_HEIGHT_RATIO;
        // Portrait without the large-pad setting uses the smaller ratio; the panel height in
        // pixels is that ratio times the display height, truncated.
        if (Utility.isPortrait(mInputMethodService) && !HWSettings.getUseLargePad())
            defaultRatio = Const.HW_AREA_HEIGHT_RATIO_SMALL;
        WindowManager windowManager = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        mHWLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (defaultRatio * screenSize.y)));
        mHWGridView = (HandwriteView) mHWLayout.getChildAt(0);

        String[] fullscreenWriteModeList = mInputMethodService.getResources().getStringArray(R.array.setting_fullscreen_mode_list);
        // Only modes 0 and 1 index the fullscreen-mode string array for the label drawn at the
        // bottom of the canvas.
        if (HWSettings.getWritingPadMode() < 2) {
            mHWGridView.mBottomString = fullscreenWriteModeList[HWSettings.getWritingPadMode()];
            if (Const.isLiteVersion) {
                mHWGridView.mBottomString += " - " + mInputMethodService.getString(R.string.lite_version);
            }
        }

        int displayHeight = (int) (windowManager.getDefaultDisplay().getHeight() * defaultRatio);
        mHWGridView.init(this, windowManager.getDefaultDisplay().getWidth(), displayHeight);

        //Symbols Key
        ZenvetiaSkb mSymbolsKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_symbols);
        ZenvetiaSkbView mSymbolsSkbView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.handwriting_symbol_view, null);
        mSymbolsSkbView.setKeyboard(mSymbolsKeyboard);
        mSymbolsSkbView.setOnKeyboardActionListener(this);
        mSymbolsSkbView.setPreviewEnabled(false);

        //CandidateController
        mCandidateView = new CandidateController();
        mCandidateView.setService(this);
        // Candidate and relation controllers share onBtnTouchListener, so the lock covers both
        // rows.
        mCandidateView.onInitialize(onNewCandidateBtnClickListener, onBtnTouchListener);
        //RelationController
        mRelationView = new CandidateController();
        mRelationView.setService(this);
        mRelationView.onInitialize(onRelationBtnClickListener, onBtnTouchListener);


        // Mode 2 makes the grid draw two writing frames.
        mHWGridView.setTwoFrame(HWSettings.getWritingPadMode() == 2);

        //Add views to popupwindow
        LinearLayout popup_container = new LinearLayout(mInputMethodService);
        popup_container.setBackgroundColor(Color.BLACK);

        // Portrait puts candidates (weight 0.75), a 10 dp gap and symbols (0.25) in one row with
        // relations beneath. Landscape uses one row of candidates 0.35, a 14 dp gap, relations
        // 0.5, another gap and symbols 0.15, against a weight sum of 1.0.
        if (Utility.isPortrait(mInputMethodService)) {
            //init cadidate view
            float weightSum = 0.75F;

            LinearLayout.LayoutParams eqParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, weightSum);
            float dx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mInputMethodService.getResources().getDisplayMetrics());

            eqParams.setMargins(0, 0, 0, 0);
            mCandidateView.getLayout().setLayoutParams(eqParams);
            mCandidateView.setPageButtonVisibility(false);
            mRelationView.setPageButtonVisibility(false);

            //symbol keys
            eqParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 0.25F);
            mSymbolsSkbView.setLayoutParams(eqParams);

            LinearLayout gap1 = new LinearLayout(mInputMethodService);
            LinearLayout myRow = new LinearLayout(mInputMethodService);

            eqParams = new LinearLayout.LayoutParams(
                    (int) dx, LinearLayout.LayoutParams.MATCH_PARENT);
            gap1.setLayoutParams(eqParams);
            gap1.setOrientation(LinearLayout.HORIZONTAL);
            gap1.setBackgroundColor(Color.BLACK);

            myRow.setOrientation(LinearLayout.HORIZONTAL);
            myRow.setBackgroundColor(Color.BLACK);
            myRow.setWeightSum(1.0F);

            myRow.addView(mCandidateView.getLayout());
            myRow.addView(gap1);
            myRow.addView(mSymbolsSkbView);


            popup_container.setOrientation(LinearLayout.VERTICAL);
            popup_container.addView(myRow);
            popup_container.addView(mRelationView.getLayout());
        } else {
            //landscape mode
            LinearLayout.LayoutParams eqParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 0.35F);
            float dx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, mInputMethodService.getResources().getDisplayMetrics());

            eqParams.setMargins(0, 0, 0, 0);
            mCandidateView.getLayout().setLayoutParams(eqParams);
            mCandidateView.setPageButtonVisibility(false);

            eqParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5F);
            eqParams.setMargins(0, 0, 0, 0);
            mRelationView.getLayout().setLayoutParams(eqParams);
            mRelationView.setPageButtonVisibility(false);


            //symbol keys
            eqParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 0.15F);
            mSymbolsSkbView.setLayoutParams(eqParams);

            LinearLayout gap1 = new LinearLayout(mInputMethodService);
            LinearLayout gap2 = new LinearLayout(mInputMethodService);

            eqParams = new LinearLayout.LayoutParams(
                    (int) dx, LinearLayout.LayoutParams.MATCH_PARENT);
            gap1.setLayoutParams(eqParams);
            gap2.setLayoutParams(eqParams);

            gap1.setOrientation(LinearLayout.HORIZONTAL);
            gap1.setBackgroundColor(Color.BLACK);
            gap2.setOrientation(LinearLayout.HORIZONTAL);
            gap2.setBackgroundColor(Color.BLACK);

            popup_container.setOrientation(LinearLayout.HORIZONTAL);
            popup_container.setBackgroundColor(Color.BLACK);
            popup_container.setWeightSum(1.0F);
            popup_container.addView(mCandidateView.getLayout());
            popup_container.addView(gap1);
            popup_container.addView(mRelationView.getLayout());
            popup_container.addView(gap2);
            popup_container.addView(mSymbolsSkbView);
        }

        mCandidateRelationPopupWindow = new PopupWindow(popup_container, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // INPUT_METHOD_NOT_NEEDED and not attaching in the decor let the popup float above the
        // panel without joining the IME window's input handling; it also accepts touches outside
        // itself.
        mCandidateRelationPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mCandidateRelationPopupWindow.setAttachedInDecor(false);
        mCandidateRelationPopupWindow.setOutsideTouchable(true);

        // Toolbar touches go through onTouch first, so long-press choices and the function-key
        // lock are handled before key events.
        mToolbarSkbView.setOnTouchListener(this);

        if (mInputView != null) {
            mInputView.addView(mHWLayout);
            mInputView.addView(mToolbarSkbView);
        }

        mInputMethodService.setInputView(mInputView);
        super.onStartInputView(attribute, restarting);


        if ((mInputView != null) && (mInputView.getViewTreeObserver() != null)) {
            // The global layout listener is added after setInputView so the view has a tree
            // observer. onFinishInputView removes it.
            mInputView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }

        // Leave room for the navigation bar on Android 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // In portrait the base panel gets bottom padding of one navigation bar height in
            // interaction mode 0 and two otherwise; devices detected as Samsung One UI get none.
            if (Utility.isPortrait(mInputMethodService)) {
                LinearLayout mBaseSkb = (LinearLayout) mInputView.findViewById(R.id.ime_base_skb);
                if (Utility.isSamsungOneUI()) {
                    mBaseSkb.setPadding(0, 0, 0, 0);
                } else {
                    if (Utility.getNavBarInteractionMode(mInputMethodService) == 0) {
                        mBaseSkb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService));
                    } else {
                        mBaseSkb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
                    }
                }
            } else {
                // In landscape only a non-zero interaction mode gets padding, of twice the
                // navigation bar height; mode 0 leaves the padding as it is.
                LinearLayout mBaseSkb = (LinearLayout) mInputView.findViewById(R.id.ime_base_skb);
                if (Utility.isSamsungOneUI()) {
                    mBaseSkb.setPadding(0, 0, 0, 0);
                } else if (Utility.getNavBarInteractionMode(mInputMethodService) != 0) {
                    mBaseSkb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
                }
            }
        }
    }

    private void updateAssociate(String chs) {
        boolean useNeedCodePoint = HWSettings.getPUAConverter(mInputMethodService);
        // The chosen word is converted back to UTF-16 according to the PUA setting before the
        // relation model stores it.
        chs = Utility.convertUTF32toUTF16(chs, useNeedCodePoint);

        RelationModel mRelationModel = RelationModel.getInstance(mInputMethodService);
        mRelationModel.updateAssociate(chs);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        // Acts only while a non-empty composing span exists. If either selection end leaves the
        // span's end, the span is committed and the bars and popup are cleared. With composing
        // 3..5, a cursor at 5 changes nothing, while a cursor at 2 commits.
        if (candidatesEnd != candidatesStart && candidatesStart >= 0 && candidatesEnd > 0) {
            if ((newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
                InputConnection inputConnection = mInputMethodService.getCurrentInputConnection();
                if (inputConnection != null) {
                    inputConnection.finishComposingText();

                    //candidate view
                    if (mComposingText != null) {
                        resetAllKeybar();
                        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection inputConnection = mInputMethodService.getCurrentInputConnection();
        Resources r = mInputMethodService.getResources();
        // Candidate and relation keys use descending code ranges from resources, so a code is
        // inside a range when it is between the _8 and _1 values inclusive.
        int candidate1 = r.getInteger(R.integer.candidate_1);
        int candidate8 = r.getInteger(R.integer.candidate_8);
        int relation1 = r.getInteger(R.integer.relation_1);
        int relation8 = r.getInteger(R.integer.relation_8);

        // Any toolbar key clears ink still on the grid.
        if (mHWGridView != null) {
            //clear GridHW stroke
            mHWGridView.clearInputStroke();
        }

        // Space with pending composing text only commits that text; with an empty buffer it falls
        // through to the later branches and is typed normally unless it counts as a function key.
        if (primaryCode == SPACE_KEY && (mComposingText.length() > 0)) {
            resetComposingText();
            inputConnection.finishComposingText();
            resetAllKeybar();
            Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
        } else if ((primaryCode <= candidate1) && (primaryCode >= candidate8)) {
            //Click on Candidates
            //No Candidate
        } else if ((primaryCode <= relation1) && (primaryCode >= relation8)) {
            //Click on Relations
            //No Relation
        } else if (primaryCode == -5) { // back space
            // Backspace edits the composing buffer when there is one and clears everything once it
            // becomes empty. With an empty buffer the base class handles the key. Both paths
            // return early so super.onKey isn't called a second time.
            if (mComposingText.length() > 0) {
                if (!mUseComposing) {
                    //clear composing text
                    inputConnection.beginBatchEdit();
                    inputConnection.deleteSurroundingText(mComposingText.length(), 0);
                    inputConnection.endBatchEdit();
                }
                deleteLastComposingChar();
                inputConnection.setComposingText(mComposingText, 1);
                if (mComposingText.length() == 0) {
                    //Clear all candidate and relation
                    resetComposingText();
                    inputConnection.finishComposingText();

                    resetAllKeybar();
                }

            } else {
                super.onKey(primaryCode, keyCodes);
            }

            Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
            return;
        } else if (primaryCode == KEYCODE_ENTER) { // enter
            resetComposingText();
            Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
        } else if (primaryCode == 9786) { // emoji
            //change to Emoji Panel, hide candidate, reset Composing Text
            Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
            resetComposingText();
            inputConnection.finishComposingText();
            resetAllKeybar();

            mInputMethodService.switchToImageKeyboard();
        } else if (primaryCode == KEYCODE_SYMBOL) { // symbol
            //change to Symbol Panel, hide candidate, reset Composing Text
            Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
            resetComposingText();
            inputConnection.finishComposingText();
            resetAllKeybar();

            mInputMethodService.switchToSymbolKeyboard();
        } else if (primaryCode == KEYCODE_SWITCH_FULLSCREEN) { // switch to fullscreen panel
            //change to Full Screen, hide candidate, reset Composing Text
            Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
            resetComposingText();
            inputConnection.finishComposingText();
            resetAllKeybar();

            // Fullscreen handwriting needs overlay permission. Without it a toast is shown and the
            // system permission screen opens; NEW_TASK is needed to start an activity from the
            // service. Both paths return without calling super.
            boolean isCanDrawOverlays = android.provider.Settings.canDrawOverlays(mInputMethodService);

            if (isCanDrawOverlays == false) {
                String toastMsg = String.format(mInputMethodService.getString(R.string.floatingWindowPermissionRequest), mInputMethodService.getString(R.string.app_name));
                mToast.setText(toastMsg);
                mToast.show();

                //request permission
                Intent overlay = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mInputMethodService.getPackageName()));
                overlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mInputMethodService.startActivity(overlay);
                return;
            } else {
                mInputMethodService.switchHandwriteFullscreen();
                return;
            }
        } else if (isFunctionKey(primaryCode) || mFunctionKeyLocked) {
            // handled by the base class
        } else {
            resetComposingText();
            inputConnection.finishComposingText();
            resetAllKeybar();

            // Casting to char keeps the low 16 bits, so only key codes up to 0xFFFF are committed
            // intact.
            inputConnection.commitText(String.valueOf((char) primaryCode), 1);
            Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
        }

        super.onKey(primaryCode, keyCodes);
    }

    // Dismiss the key preview once the input view is gone
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Closes the long-press preview once the input view is gone or its window is GONE, so
            // the preview does not outlive the panel.
            if ((mInputView == null
                    || mInputView.getWindowVisibility() == View.GONE)
                    && mPreviewPopup != null
                    && mPreviewPopup.isShowing()) {
                mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";
            }
        }
    };

    @Override
    public void onFinishInput() {
        // Views are detached before handleClose, and references are dropped afterwards so the next
        // onStartInputView builds new ones.
        if (mInputView != null)
            mInputView.removeAllViews();

        handleClose();
        mInputView = null;
        mCandidateRelationPopupWindow = null;
        mCandidateView = null;
        mRelationView = null;
        super.onFinishInput();

        // handleClose does not drop mToolbarSkbView, so re-enabling it here works after the other
        // references are cleared.
        viewActionUp();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        if (finishingInput) {

            // Preview cleanup and listener removal happen only when input is finishing, not when
            // the view is just hidden.
            if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
                mPreviewPopup.dismiss();
                SecondChoice = "";
            }

            try {
                if ((mInputView != null) && (mInputView.getViewTreeObserver() != null)) {
                    mInputView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onFinishInputView(finishingInput);

    }

    @Override
    public Context getApplicationContext() {
        // The service is used as the context for resources such as the lite-version string.
        return mInputMethodService;
    }

    @Override
    public InputMethodService getInputMethodService() {
        return mInputMethodService;
    }

    @ Override
    //When user presses Back or Delete, close the handwriting panel
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)
                || (keyCode == KeyEvent.KEYCODE_DEL)) {
            // handleClose drops mHWGridView, so later code has to check it for null before use.
            handleClose();
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    protected void handleClose() {
        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

        // The grid is cleared and recycled before its reference is dropped; the next
        // onStartInputView gets a new grid view from the new layout.
        if (mHWGridView != null) {
            mHWGridView.clearInputStroke();
            mHWGridView.recycle();
            mHWGridView = null;
        }
        if (mInputMethodService.getCurrentInputConnection() != null) {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }

        // resetAllKeybar must run before the controllers are nulled below; after that its null
        // checks would skip the clearing.
        resetAllKeybar();

        if (mToolbarSkbView != null) {
            mToolbarSkbView.closing();
        }
        mCandidateView = null;
        mRelationView = null;
    }

    @Override
    protected void resetAllKeybar() {
        if (mCandidateView != null) {
            mCandidateView.setData(null);
        }

        if (mCandidateView != null) {
            mRelationView.setRelationData(null);
        }
        // Clearing the composing buffer is done here too, so every caller of resetAllKeybar also
        // loses pending text.
        resetComposingText();
    }

    @Override
    public void DismissPopup() {
        // Same cleanup as the first part of handleClose, but the grid view and toolbar stay
        // usable.
        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
        if (mInputMethodService.getCurrentInputConnection() != null) {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }
        resetAllKeybar();
    }

    @Override
    public View getInputView() {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mToolbarKeyboard;
    }

    @Override
    public void onLongPress(int aPrimaryCode) {
        PPLog.releaseLog(TAG, "onLongPress : 長按, 按鍵為 : aPrimaryCode = " + aPrimaryCode);
        if (mHWGridView != null) {
            //clear GridHW stroke
            mHWGridView.clearInputStroke();
        }
        // A long press first ends any recognition state: ink, composing text, bars and popup are
        // cleared before the key's second choice is handled.
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        resetComposingText();
        ic.finishComposingText();
        resetAllKeybar();
        Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

        String strKey = "";
        ZenvetiaSkbView mSkbView = null;
        ZenvetiaSkb mSkb = null;
        switch (aPrimaryCode) {
            // Only the symbol key sets a preview target; its second choice is the emoji face,
            // acted on when the finger lifts.
            case KEYCODE_SYMBOL: // symbol key
                mSkbView = mToolbarSkbView;
                mSkb = mToolbarKeyboard;
                SecondChoice = "☺";
                strKey = "☺";
                break;
            case 12290: // "。"
                strKey = "！";
                break;
            case 65292: // "，"
                strKey = "？";
                break;
            default:
                break;
        }

        // Long press commits strKey directly for every key except symbol, voice and fullscreen.
        // strKey is "！" for "。", "？" for "，", and empty for other keys.
        if (aPrimaryCode != KEYCODE_SYMBOL && aPrimaryCode != VOICE_INPUT && aPrimaryCode != KEYCODE_SWITCH_FULLSCREEN) {
            mInputMethodService.getCurrentInputConnection().commitText(strKey, 1);
        } else {
            PPLog.debugLog(TAG, "長按語音輸入按鈕");
            // An earlier preview is closed before a new one is made, so at most one is open.
            if (null != mPreviewPopup && mPreviewPopup.isShowing()) {
                mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";
            }

            // Voice and fullscreen keys leave strKey empty, so no preview is shown for them and
            // SecondChoice ends up empty.
            if (!strKey.isEmpty() && null != mSkbView) {
                ZenvetiaSkb.SkbKey keyBtn = (ZenvetiaSkb.SkbKey) mSkb.searchKey(aPrimaryCode);
                if (null == keyBtn) {
                    return;
                }

                mPreviewPopup = new PopupWindow(mSkbView);
                // From API 28 on, with overlay permission, the preview uses the overlay window
                // type so it can draw outside the IME window.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        && android.provider.Settings.canDrawOverlays(mInputMethodService)) {
                    mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }

                mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                mPreviewPopup.setAttachedInDecor(false);

                LayoutInflater inflate = (LayoutInflater) mSkbView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View previewView = null;
                if ("☺".equalsIgnoreCase(strKey)
                        || Integer.toString(KEYCODE_SWITCH_FULLSCREEN).equalsIgnoreCase(strKey)) {
                    Drawable previewDrawable = null;
                    if ("☺".equalsIgnoreCase(strKey)) {
                        previewDrawable = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
                        previewDrawable.setBounds(0, 0, previewDrawable.getIntrinsicWidth(), previewDrawable.getIntrinsicHeight());
                    } else if (Integer.toString(KEYCODE_SWITCH_FULLSCREEN).equalsIgnoreCase(strKey)) {
                        previewDrawable = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_fullscreen_popup);
                    }

                    previewView = (ImageView) inflate.inflate(R.layout.keyboard_key_preview_image, null);
                    previewView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ((ImageView) previewView).setImageDrawable(previewDrawable);
                    mPreviewPopup.setContentView(previewView);
                } else {

                    // preview_text
                    this.mPreviewText = (TextView) inflate.inflate(R.layout.keyboard_key_preview, null);
                    this.mPreviewText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


                    // calculate popup text size
                    int[] textSizeList = new int[]{R.attr.keyPopupTextSize};
                    TypedArray typedArray = mInputMethodService.obtainStyledAttributes(2, textSizeList);
                    typedArray.getIndex(0);
                    // The preview text size comes from the theme's keyPopupTextSize attribute and
                    // falls back to 30 px when it is not set.
                    int textSize = typedArray.getDimensionPixelSize(0, 30);
                    typedArray.recycle();

                    this.mPreviewText.setTextColor(Color.BLACK);
                    this.mPreviewText.setCompoundDrawables(null, null, null, null);
                    this.mPreviewText.setText(strKey);
                    this.mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    this.mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
                    this.mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(textSize, View.MeasureSpec.EXACTLY)
                            , View.MeasureSpec.makeMeasureSpec(textSize, View.MeasureSpec.EXACTLY));

                    mPreviewPopup.setContentView(this.mPreviewText);
                    previewView = mPreviewText;
                }

                // 給定 popup 的坐標
                int mPopupPreviewOffset = mSkbView.mPreviewOffset;
                int previewHeight = Utility.getPreviewHeightDeviceDensityDpi(mInputMethodService, keyBtn);
                // The preview covers the key's width plus the view's horizontal padding, at least
                // 1 px, and sits previewHeight above the key, moved by the view's preview offset.
                int mPopupXOffset = keyBtn.x - previewView.getPaddingLeft();
                int mPopupWidth = keyBtn.width + previewView.getPaddingLeft() + previewView.getPaddingRight();
                mPopupWidth = Math.max(1, mPopupWidth);
                int mPopupPreviewX = mPopupXOffset;
                int mPopupPreviewY = keyBtn.y - previewHeight + mPopupPreviewOffset;

                // 轉成目前屏幕位置
                mPopupPreviewX += mSkbView.mOffsetInWindow[0];
                mPopupPreviewY += mSkbView.mOffsetInWindow[1];

                int[] windowLocation = new int[2];
                mSkbView.getLocationOnScreen(windowLocation);

                // When the preview would start above the screen top, it is moved down by its own
                // height and sideways by 2.5 key widths, away from the half of the view the key is
                // in. A key 100 px wide shifts it 250 px.
                if ((mPopupPreviewY + windowLocation[1]) < 0) {
                    if (keyBtn.x + keyBtn.width <= mSkbView.getWidth() / 2) {
                        mPopupPreviewX += (int) (keyBtn.width * 2.5);
                    } else {
                        mPopupPreviewX -= (int) (keyBtn.width * 2.5);
                    }
                    mPopupPreviewY += previewHeight;
                }

                int showPopupPreviewY = mPopupPreviewY;
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        && android.provider.Settings.canDrawOverlays(mInputMethodService)) {
                    // Overlay windows are placed in screen coordinates, so the y is computed again
                    // from the view's screen position, minus the status bar height.
                    int overlayPopupY = windowLocation[1] + keyBtn.y - previewHeight;

                    // status bar offset
                    overlayPopupY = overlayPopupY - Const.mStatusBarHeight;
                    showPopupPreviewY = overlayPopupY;
                }


                mPreviewPopup.setTouchable(false);
                mPreviewPopup.setWidth(mPopupWidth);
                mPreviewPopup.setHeight(previewHeight);
                mPreviewPopup.showAtLocation(mSkbView, Gravity.NO_GRAVITY, mPopupPreviewX, showPopupPreviewY);
            } else {
                mPreviewPopup = null;
            }

            // SecondChoice holds the long-press result until onTouch sees the finger lift.
            SecondChoice = strKey;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        // While a candidate or relation button holds the lock, all toolbar touches are consumed.
        if (mFunctionKeyLocked) {
            return true;
        }

        // 放開按鍵時處理長按的第二選項, 並關閉 PopupWindow Preview
        if (me.getAction() == MotionEvent.ACTION_UP && mPreviewPopup != null) {

            String mSymbolSwitchLabel = mInputMethodService.getResources().getString(R.string.symbol_switch_label);

            // The symbol-switch label runs the symbol key through onKey and then falls through to
            // the preview cleanup at the end.
            if (mSymbolSwitchLabel.equals(SecondChoice)) { // 切換到符號鍵盤
                // 選擇到「符號」選項
                onKey(KEYCODE_SYMBOL, null);
            } else if ("☺".equalsIgnoreCase(SecondChoice)) {
                // 切換到表情選單
                if (mPreviewPopup.isShowing())
                    mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";

                mInputMethodService.switchToImageKeyboard();

                // Returning true consumes the UP, so the keyboard view doesn't also send the
                // ordinary key for the long-pressed button.
                return true;
            } else if (Integer.toString(KEYCODE_SWITCH_FULLSCREEN).equalsIgnoreCase(SecondChoice)) {// 切換為全螢幕選單
                if (mPreviewPopup.isShowing())
                    mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";


                boolean isCanDrawOverlays = android.provider.Settings.canDrawOverlays(mInputMethodService);

                if (isCanDrawOverlays == false) {
                    String toastMsg = String.format(mInputMethodService.getString(R.string.floatingWindowPermissionRequest), mInputMethodService.getString(R.string.app_name));
                    mToast.setText(toastMsg);
                    mToast.show();

                    //request permission
                    Intent overlay = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mInputMethodService.getPackageName()));
                    overlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mInputMethodService.startActivity(overlay);
                } else {
                    mInputMethodService.switchHandwriteFullscreen();
                }

                return true;
            } else
                // 當非「符號」選項時, 用原來的方式處理.
                mInputMethodService.getCurrentInputConnection().commitText(SecondChoice, SecondChoice.length());

            if (mPreviewPopup.isShowing())
                mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
            return true;
        }

        // Touches without a long-press choice are not consumed, so the keyboard view handles them
        // as usual.
        return false;
    }
}
