/*
 * Abstract handwriting keyboard on top of BaseKeyboard that configures the recognizer, keeps a
 * composing buffer and builds follow-on suggestions after a character is chosen. Subclasses supply
 * recognition, candidate and relation display, key-bar reset and popup closing through the
 * abstract methods. This class calls handleClose on configuration change, on finishing input, and
 * on back or delete keys. setType reads the grid view's half sizes and HWSettings to set type, box
 * and resolution on the HandwriteModel singleton. onKey keeps mComposingText and the editor's
 * composing region in step for space, delete and newline before passing keys to BaseKeyboard.
 * convertRelations merges RelationModel associates with contact names found through
 * ContactManager.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.zenvetia.ime.asw.JNISDK_ASW;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.contact.ContactManager;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;

import java.lang.ref.WeakReference;

public abstract class HandwriteKeyboard extends BaseKeyboard {
    private static final String TAG = HandwriteKeyboard.class.getSimpleName();

    protected HandwriteModel mModel;
    private short mRecogMode = 0;

    protected HandwriteView mHWGridView;
    protected LinearLayout mHWLayout;

    protected CandidateController mCandidateView;
    protected CandidateController mRelationView;
    protected ZenvetiaSkbView mToolbarSkbView;
    protected ZenvetiaSkb mToolbarKeyboard;

    protected TipsWindow mTipsWindow;

    protected RecogResult[] mRecogResults = null;
    protected String[] mOverlapResult = null;
    /**
     * Mirrors the editor's composing region. onKey and deleteLastComposingChar update it together
     * with setComposingText, and resetComposingText empties it.
     */
    public StringBuilder mComposingText = new StringBuilder();

    protected WeakReference<Context> mWeakContext = null;

    protected TipsManager mTipsManager = null;
    /**
     * Bound to the looper of the thread that creates the keyboard. A message whose what is
     * R.id.click_tips marks the first tips as checked. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    protected Handler mShowTipsHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            if (message.what == R.id.click_tips)
                setCheckFirstTips(true);
            return false;
        }
    });

    /**
     * Character codes a recognizer result can carry for gestures, matched in processGesture;
     * SPACE_KEY is protected so subclasses can test for it too.
     */
    protected static final short SPACE_KEY = (short) 32;
    private static final short ENTER_KEY = (short) 13;
    private static final short BACKSPACE_KEY = (short) 8;
    private static final short DELETE_KEY = (short) 16;

    protected abstract void showCandidateAndRelation(char results[], int resultsLen);

    protected abstract void handleClose();

    protected abstract void resetAllKeybar();

    protected abstract void viewActionUp();

    protected abstract void viewActionDown();

    protected abstract void processRecogResult(RecogResult[] results);

    /**
     * The default array-based recognize returns null; the abstract recognize(short[]) is the form
     * each subclass must supply.
     */
    public char[] recognize(short[] inkBuf, short bufLen, char[] results) {
        return null;
    }

    public abstract RecogResult[] recognize(short[] inkBuf);

    abstract boolean getCheckFirstTips();

    abstract void setCheckFirstTips(boolean check);

    /**
     * Full display height in pixels from the default display's metrics, combined with
     * getStatusBarHeight in hasOnScreenNavigation.
     */
    private int GetScreenHeightInPixel() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Reads the platform dimen named status_bar_height and returns 0 when the identifier lookup
     * finds nothing.
     */
    private int getStatusBarHeight() {
        WeakReference<InputMethodService> weakReference = new WeakReference<>(mInputMethodService);
        int result = 0;
        int resourceId = weakReference.get().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = weakReference.get().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the pixels left below the decor view: screen height minus status bar minus decor
     * height, e.g. 2400 - 80 - 2200 = 120. When the decor view is not shown, it returns 0.
     */
    public int hasOnScreenNavigation() {
        WeakReference<InputMethodService> weakReference = new WeakReference<>(mInputMethodService);
        View decorView = weakReference.get().getWindow().getWindow().getDecorView();

        int decorViewHeight = decorView.getHeight();

        if (decorView.isShown()) {
            int screenSize = GetScreenHeightInPixel() - getStatusBarHeight();

            return screenSize - decorViewHeight;
        } else {
            return 0;
        }
    }

    /**
     * Refreshes the HandwriteModel singleton for the current layout and settings, and does nothing
     * while the grid view is absent. Modes 2 and 3 pick a type from the wait-writing setting and
     * return right after setting the box, with no resolution call. Otherwise the
     * isolated-character path sets a square box and, for some segment ids, a resolution, then
     * picks the type from locale and result settings.
     */
    public void setType(int nSegId) {
        mModel = HandwriteModel.getInstance();
        if (mModel == null || mHWGridView == null) {
            return;
        }

        int halfHeight = mHWGridView.getHalfHeight();
        int halfWidth = mHWGridView.getHalfWidth();
        boolean isWaitWriting = HWSettings.getWaitWriting();

        if (mRecogMode == 2) {
            if (isWaitWriting)
                mModel.setType(3);
            else
                mModel.setType(131);
            // The box uses the grid's half sizes: with halfWidth 200 and halfHeight 150 this
            // passes (0, 150, 200, 300).
            mModel.setBox(0, halfHeight, halfWidth, halfHeight * 2);
            return;
        }

        if (mRecogMode == 3) {
            if (isWaitWriting)
                mModel.setType(124);
            else
                mModel.setType(252);
            int w = halfWidth * 2;
            int h = halfHeight * 2;
            // With halfWidth 200 and halfHeight 150 this passes (200, 150, 400, 300).
            mModel.setBox(halfWidth, halfHeight, w, h);
            return;
        }

        // 孤立字, 依照設定模式決定方框與解析度
        DisplayMetrics dm = mInputMethodService.getResources().getDisplayMetrics();
        // h is the full grid height; every segment id gets the same h by h box at the origin.
        int h = halfHeight * 2;

        // Segment ids 0 and 1 set no resolution, so the model keeps whatever resolution it already
        // had.
        if (nSegId == 0) {
            mModel.setBox(0, 0, h, h);
        } else if (nSegId == 1) {
            mModel.setBox(0, 0, h, h);
        } else if (nSegId == 3) {
            mModel.setBox(0, 0, h, h);
            mModel.setResolution((int) (h * dm.density), (int) (h * dm.density));
        } else {
            mModel.setBox(0, 0, h, h);
            // Resolution is the smaller of full width and h, scaled to physical pixels. With
            // halfWidth 100, h 300 and density 2, w is 200 and both sides become 400.
            int w = (halfWidth * 2) < h ? (halfWidth * 2) : h;
            mModel.setResolution((int) (w * dm.density), (int) (w * dm.density));
        }

        // The Japanese environment uses a single fixed type and returns before the result setting
        // is read.
        if (Utility.isJapanEnv(mInputMethodService)) {
            mModel.setType(51199);
            return;
        }

        boolean isSupplementHKSCS = HWSettings.getSupplementHKSCS(mInputMethodService);

        // Here the type depends on the result setting and, for traditional and all, on the HKSCS
        // supplement flag; both wait-writing branches pick the same value. Any other result value
        // leaves the type unchanged.
        switch (HWSettings.getRecognizeResult()) {
            case Const.RESULT.TRADITIONAL:
                if (isWaitWriting) {
                    if (isSupplementHKSCS)
                        mModel.setType(274183);
                    else
                        mModel.setType(12039);
                } else {
                    if (isSupplementHKSCS)
                        mModel.setType(274183);
                    else
                        mModel.setType(12039);
                }
                break;
            case Const.RESULT.SIMPLIFIED:
                if (isWaitWriting) {
                    mModel.setType(5895);
                } else {
                    mModel.setType(5895);
                }
                break;
            case Const.RESULT.ALL:
                if (isWaitWriting) {
                    if (isSupplementHKSCS)
                        mModel.setType(265991);
                    else
                        mModel.setType(3847);
                } else {
                    if (isSupplementHKSCS)
                        mModel.setType(265991);
                    else
                        mModel.setType(3847);
                }
                break;
        }
    }

    /**
     * Backspace and forward delete both act as the delete key (-5). Any other char returns false.
     */
    protected boolean processGesture(char c) {
        // Each handled gesture goes to super.onKey, so it bypasses this class's onKey override and
        // leaves mComposingText as it is.
        if (c == BACKSPACE_KEY) { // back space
            super.onKey(-5, null);
            return true;
        } else if (c == DELETE_KEY) { // forward delete
            super.onKey(-5, null);
            return true;
        } else if (c == ENTER_KEY) { // enter
            super.onKey(KEYCODE_ENTER, null);
            return true;
        } else if (c == SPACE_KEY) { // 0x0020=空白鍵
            super.onKey(KEYBOARD_SPACE, null);
            return true;
        }
        return false;
    }

    /**
     * Returns this package's first signing certificate as Signature.toCharsString renders it.
     * getOverlapWriteSegmentInk passes its bytes to the native call.
     */
    protected String getSignatureString() {
        Signature[] sigs = null;
        try {
            PackageInfo myInfo = mInputMethodService.getPackageManager()
                    .getPackageInfo(mInputMethodService.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            sigs = myInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sigs[0].toCharsString();
    }

    public void setOverlapWriteBox(int x0, int y0, int right, int bottom) {
        JNISDK_HWR.HWRSetBox(x0, y0, right, bottom);
    }

    /**
     * Builds a square resolution from the shorter side scaled by display density: 300 by 200 at
     * density 2 gives 400 by 400.
     */
    public void setOverlapWriteResolution(int width, int height) {
        int resWidth, resHeight;

        if (width < height) {
            resWidth = width;
            resHeight = width;
        } else {
            resWidth = height;
            resHeight = height;
        }

        resWidth = (int) (resWidth * mInputMethodService.getResources().getDisplayMetrics().density);
        resHeight = (int) (resHeight * mInputMethodService.getResources().getDisplayMetrics().density);

        JNISDK_HWR.HWRSetResolution(resWidth, resHeight);
    }

    /**
     * Delegates segmentation to the native recognizer, looking up the signature through
     * PackageManager again on every call.
     */
    public int getOverlapWriteSegmentInk(short inkSeg[], short segCount, short segInkLen, char segResult[], char fill[]) {
        return JNISDK_HWR.PPHWROverlapWriteSegmentInk(inkSeg, segCount, segInkLen, segResult, fill, getSignatureString().getBytes());
    }

    @Override
    public void onCreate() {
        // HWSettings is set up with the service and window manager before the locale's country
        // code is stored in it. Both happen before super.onCreate.
        WindowManager windowManager = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        HWSettings.getInstance(mInputMethodService, windowManager);
        HWSettings.setLocaleSetting(mInputMethodService.getResources().getConfiguration().locale.getCountry());
        mWeakContext = new WeakReference<Context>(mInputMethodService);

        super.onCreate();
    }

    @Override
    public void onInitializeInterface() {
        // The toolbar view is inflated before super.onInitializeInterface runs; in the traditional
        // UI style it gets the funbtn_select_img background.
        mToolbarSkbView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater().inflate(R.layout.handwritingview, null);

        if (Settings.getUIStyle(mInputMethodService) == Settings.TRADITIONAL_STYLE) {
            mToolbarSkbView.mBackground = mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);
        }

        super.onInitializeInterface();
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        // On each start of the input view, the ASW SDK is initialised through RelationModel and
        // the voice key is configured before BaseKeyboard's own start handling.
        setKeyBoardSource(true);
        //init ASW SDK
        RelationModel.getInstance(mInputMethodService).initASWSDK(-1);
        //set Voice flag
        boolean voiceOn;
        // Packages whose lowercased name contains FREEWRITER_WORLDPENSCAN_PACKAGE read the voice
        // setting from NewInputMethodSettingActivity; all others read it from
        // InputMethodSettingActivity.
        if (mInputMethodService.getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE)) {
            voiceOn = NewInputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        } else {
            voiceOn = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        }
        enableVoice(mToolbarKeyboard, voiceOn);

        super.onStartInputView(info, restarting);
    }

    @Override
    protected void enableVoice(ZenvetiaSkb skb, boolean voiceOn) {
        // One key serves either role: it is found by its voice code or, failing that, by its
        // full-screen code, then given the icons and code of the chosen role. If neither code is
        // on the keyboard, nothing changes.
        ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) skb.searchKey(VOICE_INPUT);
        if (key == null) {
            key = (ZenvetiaSkb.SkbKey) skb.searchKey(KEYCODE_SWITCH_FULLSCREEN);
        }

        if (key != null) {
            if (voiceOn) {
                key.icon = mInputMethodService.getResources().getDrawable(R.drawable.voice_keyboard_mic);
                key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.voice_subtype_mic);
                // Preview drawables get explicit bounds at their intrinsic size, since a Drawable
                // with empty bounds draws nothing.
                key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                key.codes = new int[]{VOICE_INPUT};
            } else {
                // The full-screen icon pair is chosen from mHWGridView.mIsFullScreen, so
                // mHWGridView must be set when voice is off.
                if (mHWGridView.mIsFullScreen) {
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_unfullscreen);
                    key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_unfullscreen_popup);
                } else {
                    key.icon = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_fullscreen);
                    key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_fullscreen_popup);
                }

                key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                key.codes = new int[]{KEYCODE_SWITCH_FULLSCREEN};
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Popups are closed before BaseKeyboard handles the new configuration; onFinishInputView
        // uses the reverse order, calling super first.
        handleClose();
        super.onConfigurationChanged(config);
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        handleClose();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        // Space commits the composing text to the editor and clears the buffer and key bars. With
        // the buffer now empty, the check below does not return, so the space still reaches
        // super.onKey.
        if (primaryCode == KEYBOARD_SPACE) {
            resetComposingText();
            ic.finishComposingText();

            resetAllKeybar();
            if (mComposingText.length() > 0)
                return;
        } else if (primaryCode == -5) {
            // Delete first removes composing characters: "ab" becomes "a", and the editor's
            // composing region is replaced with it, with the cursor after the text. Only when the
            // buffer is already empty does delete reach super.onKey and act on committed text.
            if (mComposingText.length() > 0) {
                deleteLastComposingChar();
                ic.setComposingText(mComposingText, 1);

                if (mComposingText.length() == 0) {
                    resetAllKeybar();
                }
                return;
            }
        } else if (primaryCode == '\n') {
            // Newline commits the composing text first, so BaseKeyboard's newline handling follows
            // committed text.
            ic.finishComposingText();
        }

        super.onKey(primaryCode, keyCodes);
    }

    protected void appendComposingText(String word) {
        mComposingText.append(word);
    }

    /**
     * Callers must make sure the buffer is not empty, because charAt on an empty buffer throws.
     */
    protected void deleteLastComposingChar() {
        // 最後一個字元為低位代理時, 連同高位代理一起刪除
        if (Character.isLowSurrogate(mComposingText.charAt(mComposingText.length() - 1))) {
            mComposingText.deleteCharAt(mComposingText.length() - 1);
        }
        mComposingText.deleteCharAt(mComposingText.length() - 1);
    }

    @Override
    public void resetComposingText() {
        mComposingText.setLength(0);
    }

    @Override
    public void onPress(int primaryCode) {
        super.onPress(primaryCode);
    }

    @Override
    public void onFinishInput() {
        // Tears down in order: popups, grid view, layout children, phrase engine connection,
        // toolbar keyboard, then BaseKeyboard. setType checks the nulled grid-view field before
        // using it.
        handleClose();
        if (mHWGridView != null) {
            mHWGridView.recycle();
            mHWGridView = null;
        }

        if (mHWLayout != null) {
            mHWLayout.removeAllViews();
            mHWLayout = null;
        }

        JNISDK_ASW.PhraseDisconnect();

        mToolbarKeyboard = null;
        super.onFinishInput();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public Context getApplicationContext() {
        return mInputMethodService;
    }

    public InputMethodService getInputMethodService() {
        return mInputMethodService;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and delete hardware keys close popups but are still passed on to BaseKeyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
            handleClose();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public View getInputView() {
        return null;
    }

    public abstract void DismissPopup();

    public abstract void onLongPress(int primaryCode);

    /**
     * Returns relation suggestions for the last character of word, with contact name completions
     * from ContactManager placed in front. The contact lookup sees the editor's extracted text
     * plus that character, so a name can match across the last two characters of that text. When
     * no contact matches, the associates come back as they are, possibly null.
     */
    protected String[] convertRelations(CharSequence word) {
        Log.i("Debug20260224", "convertRelations aWord=" + word);
        String[] relations = null;
        RelationModel relationModel = RelationModel.getInstance(mInputMethodService);
        ContactManager contactManager = new ContactManager(mInputMethodService);
        boolean isConverter = HWSettings.getPUAConverter(mInputMethodService);
        Log.i("Debug20260224", "convertRelations isConverter=" + isConverter);
        if (isConverter) {
            short[] mCwResult = new short[16];
            int[] inputBuffer = new int[16];
            String chars = String.valueOf(word);
            // With the PUA converter on, the last code point of word goes through the native
            // UTF-32 to UTF-16 call, and only the first output unit is used.
            inputBuffer[0] = chars.codePointBefore(chars.length());
            JNISDK_HWR.HWRConvertUTF32_2_UTF16(inputBuffer, mCwResult, 1);
            // Masking with 0xffff turns the signed short into its unsigned value, so a unit stored
            // as -2 becomes 0xFFFE before Character.toChars.
            char[] wordChars = Character.toChars(mCwResult[0] & 0xffff);
            relations = relationModel.getAssociate(String.valueOf(wordChars));

            int rlen = 0;
            if (relations != null) {
                rlen = relations.length;
            }

            String[] result = null;
            if (rlen > 0) {
                result = new String[rlen];
                for (int w = 0; w < rlen; w++) {
                    // Each associate goes through Utility.convertUTF16toUTF32 with the converter
                    // flag before contact names are merged in.
                    result[w] = String.copyValueOf(Utility.convertUTF16toUTF32(relations[w].toCharArray(), isConverter));
                }
            }

            ExtractedTextRequest etreq = new ExtractedTextRequest();
            // getExtractedText asks the current editor for its text; when it or its text is null,
            // the contact lookup uses the new character alone.
            ExtractedText et = mInputMethodService.getCurrentInputConnection().getExtractedText(etreq, 0);

            String editText = "";
            if (et != null && et.text != null) {
                editText = editText + String.valueOf(et.text) + String.valueOf(wordChars);
            } else {
                editText = String.valueOf(wordChars);
            }

            relations = contactManager.addContactRelations(editText, result);
        } else {
            // Without the converter, the last UTF-16 unit of word is used as is, both for the
            // associate lookup and as the character appended to the editor text.
            relations = relationModel.getAssociate(String.valueOf(word.subSequence(word.length() - 1, word.length())));
            ExtractedTextRequest etreq = new ExtractedTextRequest();
            ExtractedText et = mInputMethodService.getCurrentInputConnection().getExtractedText(etreq, 0);
            String editText = "";
            if (et != null && et.text != null) {
                editText = editText + et.text + word.subSequence(word.length() - 1, word.length());
            } else {
                editText = String.valueOf(word.subSequence(word.length() - 1, word.length()));
            }
            relations = contactManager.addContactRelations(editText, relations);
        }
        return relations;
    }
}
