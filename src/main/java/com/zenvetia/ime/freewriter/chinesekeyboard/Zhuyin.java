/*
 * Runs the Bopomofo (Zhuyin) soft keyboard. Each key tap becomes an engine index and a phonetic
 * symbol, and the native JNISDK_SKB engine is asked for matching characters. The engine's per-key
 * status array then decides which keys stay enabled for the next tap. Typed state lives in
 * mZhuyinIndex, mInquiringKeyNum, mPhoneticStr and mStringCandidates, which are shared with the
 * base class, and reInit clears it and restores the starting key set. A character is committed by
 * space or by a candidate button, after which the candidate bar shows associated words when any
 * exist. When the engine reports that no key may follow, the first candidate is shown as composing
 * text. Backspace removes one symbol at a time, or the whole syllable after a tone key, and a long
 * press on the symbol or '-' key shows a preview whose choice is sent as a key when the finger
 * lifts.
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

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps its own index buffer, candidate buffer and tone flag, while the keyboard, candidate views
 * and composing strings are inherited from ChineseBaseKeyBoard. It registers as the input view's
 * touch listener so that onTouch sees the finger-up events that complete a long-press preview.
 */
public class Zhuyin extends ChineseBaseKeyBoard implements View.OnTouchListener {
    /**
     * Capacity of mZhuyinIndex and the length limit in getResultCandidates: once mPhoneticStr
     * holds five or more characters, the engine is no longer queried. clearZhuyinIndexArr zeroes
     * exactly this many slots.
     */
    private static final int MAX_PHONETIC_NUM = 5;
    /**
     * Number of soundKey entries that searchKey looks through. The array's sixth slot, past this
     * count, is overwritten as the search sentinel.
     */
    private static final int SOUND_KEY_NUM = 5;
    /**
     * Count of key status entries checked after each query. When countDisableKeyNum finds all 40
     * zero, no key may follow, and getResultCandidates and onKey treat the syllable as finished
     * with a single character.
     */
    private static final int MAX_ZHUYIN_BTN_NUM = 40;

    private static final String TAG = "Zhuyin";

    /**
     * Instance alias of the static mPhoneticMap. It turns a key's character into the Bopomofo
     * symbol or tone mark that is added to mPhoneticStr and shown as composing text. The static
     * map is built when the class loads, so it is ready before this field is set.
     */
    private HashMap<String, String> consonantMap = mPhoneticMap;// 符號對應表
    /**
     * Engine index values that getKeyindex produces for the sound keys. '*' is given to the space
     * character, and addKeyIndexToZhuyinIndexArray tests for it so that it appends a blank instead
     * of a mapped symbol.
     */
    private static final char ZHUYIN_TONE_0 = '*'; // 空音
    private static final char ZHUYIN_TONE_1 = '\t'; // 第1聲
    private static final char ZHUYIN_TONE_2 = '\n'; // 第2聲
    private static final char ZHUYIN_TONE_3 = '\f'; // 第3聲
    private static final char ZHUYIN_TONE_4 = '\r'; // 第4聲
    /**
     * Keys that getKeyindex searches to detect a tone or space. Only the first five are searched.
     * The last slot is scratch space that searchKey overwrites with the key being sought, so the
     * array must stay one longer than SOUND_KEY_NUM.
     */
    private char[] soundKey = new char[]{'3', '4', '6', '7', ' ', ' '};
    /**
     * Engine indexes of the keys typed for the current syllable. Each is written at position
     * mInquiringKeyNum, and the whole array is passed to SkbGetResult and UpdateAIRecord. Unused
     * slots hold 0.
     */
    private char[] mZhuyinIndex = new char[MAX_PHONETIC_NUM];
    /**
     * Output buffer for SkbGetResult. Only the first resultCount characters are copied into
     * mStringCandidates.
     */
    private char[] mZhuyinCandidate = new char[2048]; // 提供注音選字回傳的參數
    /**
     * Set to true when getKeyindex maps a tone or space key. While it is set, the next backspace
     * drops the whole syllable instead of one symbol, and reInit clears it. It is a boxed Boolean
     * that holds no value until onCreate or reInit assigns false.
     */
    private Boolean isSoundFlag;
    /**
     * Set by handleKey from its enable argument and read by SwitchZhuyinKeyIcon for the '-' key,
     * which then uses its alternate icon and popup preview. SwitchZhuyinKeyIcon clears the flag
     * after one use.
     */
    private boolean mUseAltDashIcon = false;
    /**
     * Maps a keyboard character to a Bopomofo symbol. Digits, letters and the keys ',', '.', '/',
     * ';' and '-' each carry one initial, medial or final, while '3', '4', '6' and '7' carry tone
     * marks. A lookup with a character outside the map returns null.
     */
    private static HashMap<String, String> mPhoneticMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("1", "ㄅ");
            put("q", "ㄆ");
            put("a", "ㄇ");
            put("z", "ㄈ");
            put("2", "ㄉ");
            put("w", "ㄊ");
            put("s", "ㄋ");
            put("x", "ㄌ");
            put("e", "ㄍ");
            put("d", "ㄎ");
            put("c", "ㄏ");
            put("r", "ㄐ");
            put("f", "ㄑ");
            put("v", "ㄒ");
            put("5", "ㄓ");
            put("t", "ㄔ");
            put("g", "ㄕ");
            put("b", "ㄖ");
            put("y", "ㄗ");
            put("h", "ㄘ");
            put("n", "ㄙ");
            put("u", "ㄧ");
            put("j", "ㄨ");
            put("m", "ㄩ");
            put("8", "ㄚ");
            put("i", "ㄛ");
            put("k", "ㄜ");
            put(",", "ㄝ");
            put("9", "ㄞ");
            put("o", "ㄟ");
            put("l", "ㄠ");
            put(".", "ㄡ");
            put("0", "ㄢ");
            put("p", "ㄣ");
            put(";", "ㄤ");
            put("/", "ㄥ");
            // These four keys give tone marks rather than sounds. For the same keys, getKeyindex
            // returns the control-character tone indexes declared above and sets isSoundFlag.
            put("3", "ˇ");
            put("4", "ˋ");
            put("6", "ˊ");
            put("7", "˙");
            // '-' gives ㄦ only as the first key of a syllable. After that,
            // addKeyIndexToZhuyinIndexArray sends it as '/', which maps to ㄥ.
            put("-", "ㄦ");
        }
    };

    // 注音鍵盤上的按鍵index
    private char[] zhuyinIndexCode = {
            '-', ',', '.', '/', ';',
            '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e',
            'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o',
            'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y',
            'z'
    };

    /**
     * The orientation is read on every call, so a rotation is picked up without any cached value.
     */
    private boolean isLandscape() {
        return mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // Preview 的高度
    private int getPreviewHeightDeviceDensityDpi(PenKeyboard.Key key) {
        // Picks the popup height from the display density and orientation. Every case gives twice
        // the key height except a low-density screen in portrait, which gives one and a half
        // times. For a key 80 px high that is 160 px, or 120 px in the low-density portrait case.
        // The cast drops any fraction, so a key 75 px high gives 112.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int densityDpi = metrics.densityDpi;
        if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            if (isLandscape()) {
                return 2 * key.height;
            } else {
                return 2 * key.height;
            }
        } else if (densityDpi < DisplayMetrics.DENSITY_HIGH && densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
            if (isLandscape()) {
                return 2 * key.height;
            } else {
                return 2 * key.height;
            }
        } else {
            if (isLandscape()) {
                return 2 * key.height;
            } else {
                return (int) (1.5 * key.height);
            }
        }
    }

    // 呼叫 Key preview
    public void onLongPress(int primaryCode) {
        // Only the symbol key and code 45 ('-') have a preview. The symbol key shows an emoji
        // image with the choice "☺", and '-' shows ㄥ with the choice "/". Any other code leaves
        // sLabel empty, which closes any open preview and returns. The choice is left in
        // SecondChoice for onTouch to send when the finger lifts.
        PPLog.releaseLog(TAG, "onLongPress");

        String sLabel = "";
        switch (primaryCode) {
            case KEYCODE_SYMBOL:
                SecondChoice = "☺";
                sLabel = "☺";
                break;
            case 45:
                sLabel = "/";
                break;
        }

        // An earlier preview is closed first, so at most one popup from this method is on screen,
        // and its pending choice is cleared with it.
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }
        // With no label, or no input view to anchor to, nothing is shown and the pending choice
        // stays empty, so a later finger-up sends nothing.
        if (sLabel.isEmpty() || null == mInputView) {
            mPreviewPopup = null;
            SecondChoice = "";
            return;
        }
        // This is the keyboard's own lookup by key code, not the sentinel searchKey defined in
        // this class. The key supplies the position and size used for placement below.
        ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurrentKeyboard.searchKey(primaryCode);

        // 代表一張新的 popupWindow 的說
        mPreviewPopup = new PopupWindow(mInputView);

        // 有懸浮視窗權限時，改用 overlay 類型顯示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, so it is chosen
            // only when Settings.canDrawOverlays grants it. The same test later switches Y to
            // screen coordinates.
            if (Settings.canDrawOverlays(mInputMethodService)) {
                mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
        }

        LayoutInflater inflater = (LayoutInflater) mInputView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The preview never takes text input, so it asks for no input method.
        mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        mPreviewPopup.setAttachedInDecor(false);

        View previewObj;
        // The emoji choice uses an image layout. The inner check repeats the outer test, so d is
        // loaded from emoji_popup and given its intrinsic size as bounds.
        if ("☺".equalsIgnoreCase(sLabel)) {
            ImageView imageView = (ImageView) inflater.inflate(R.layout.keyboard_key_preview_image, null);
            previewObj = imageView;
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Drawable d = null;
            if ("☺".equalsIgnoreCase(sLabel)) {
                d = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
            }
            if (d != null) {
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
            imageView.setImageDrawable(d);
            mPreviewPopup.setContentView(previewObj);
        } else {
            // Text choices use the text preview layout. Compound drawables are cleared so that
            // only the label is drawn.
            mPreviewText = (TextView) inflater.inflate(R.layout.keyboard_key_preview, null);
            previewObj = mPreviewText;
            mPreviewText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mPreviewText.setTextColor(Color.BLACK);

            mPreviewText.setCompoundDrawables(null, null, null, null);
            // The "/" choice is displayed as ㄥ, the symbol that mPhoneticMap gives '/'. Any other
            // label is shown as it is.
            if (sLabel.equalsIgnoreCase("/")) {
                mPreviewText.setText("ㄥ");
            } else {
                mPreviewText.setText(sLabel);
            }

            int[] textSizeAttrs = {
                    R.attr.keyPopupTextSize
            };

            // Reads keyPopupTextSize and falls back to 30 px when the attribute is not defined.
            // The TypedArray is recycled right after reading, as its contract requires.
            TypedArray a = mInputMethodService.obtainStyledAttributes(2, textSizeAttrs);
            int PopupTextSize = a.getDimensionPixelSize(0, 30);
            a.recycle();
            mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PopupTextSize);
            mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
            mPreviewText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            // The text view is measured as a square whose side equals the text size, for example
            // 30 x 30 px with the default. mPreviewTextSizeLarge then records the size actually
            // applied.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(PopupTextSize, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(PopupTextSize, View.MeasureSpec.EXACTLY);
            mPreviewText.measure(widthMeasureSpec, heightMeasureSpec);
            mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
            PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
            mPreviewPopup.setContentView(mPreviewText);
        }

        // Should be calculated in each time of popup start showing
        int popupPreviewYOffset = mInputView.mPreviewOffset;

        // Positions are in the input view's window. The popup's bottom edge sits at key.y plus
        // mPreviewOffset, so the popup rises previewHeight above the key's top. Its left edge is
        // pulled back by the preview's left padding so that its content lines up with the key.
        int previewHeight = getPreviewHeightDeviceDensityDpi(key);

        // Example: a key at x 100, y 20, padding 10, preview offset 0, window offset (0, 300) and
        // previewHeight 160 gives X = 100 - 10 + 0 = 90 and Y = 20 - 160 + 0 + 300 = 160.
        int popupPreviewX = key.x - previewObj.getPaddingLeft();
        int popupPreviewY = key.y - previewHeight + popupPreviewYOffset;

        // Add the keyboard window offset
        popupPreviewX += mInputView.mOffsetInWindow[0];
        popupPreviewY += mInputView.mOffsetInWindow[1];

        // Get relative keyboard top-left coordinate
        int[] mWindowLocation = new int[2];
        // Screen position of the input view. It is used to tell whether the popup would start
        // above the top of the screen and, in overlay mode, to convert Y to screen coordinates.
        mInputView.getLocationOnScreen(mWindowLocation);

        // Use max to avoid popup window width to be zero.
        int popupWidth = Math.max(1, key.width + previewObj.getPaddingLeft() + previewObj.getPaddingRight());

        // 預覽視窗超出螢幕上方時，移到按鍵旁邊顯示
        if (popupPreviewY + mWindowLocation[1] < 0) {

            // When the popup would start above the screen, it moves beside the key instead. It
            // shifts 2.5 key widths right if the key ends in the left half of the input view,
            // otherwise left, and down by previewHeight so that its top is level with the key.
            // With a view 1080 px wide and a key at x 100 with width 80, 180 <= 540, so X grows by
            // 200.
            if (key.x + key.width <= mInputView.getWidth() / 2) {
                popupPreviewX += (int) (key.width * 2.5);
            } else {
                popupPreviewX -= (int) (key.width * 2.5);
            }
            popupPreviewY += previewHeight;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Overlay windows are placed in screen coordinates, so Y is rebuilt from the view's
            // screen position minus the status bar height. This replaces the Y computed earlier,
            // including any downward shift made above, and X is left as computed.
            if (Settings.canDrawOverlays(mInputMethodService)) {
                // Overlay window uses screen coordinates, so adjust by the status bar height
                popupPreviewY = mWindowLocation[1] + key.y - previewHeight - Const.mStatusBarHeight;
            }
        }

        // The popup does not take touches, so the finger's events keep reaching the input view,
        // whose listener is onTouch.
        mPreviewPopup.setTouchable(false);
        mPreviewPopup.setWidth(popupWidth);
        // Set specified preview window height in key data.
        mPreviewPopup.setHeight(previewHeight);
        mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY, popupPreviewX, popupPreviewY);

        // The choice is stored only after the popup is shown. onTouch reads it on ACTION_UP and
        // then clears it.
        SecondChoice = sLabel;

    }

    /**
     * Completes a long press. Finger up while a preview popup holds a choice sends that choice as
     * a key. The symbol-switch label goes to -107. Any other choice sends its first code point:
     * "☺" becomes 9786 and opens the emoji keyboard, and "/" becomes 47 and enters ㄥ. The event is
     * consumed only in that case.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only finger-up is handled here. Every other action returns false, so the input view
        // keeps its normal key handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PPLog.debugLog(TAG, "******** 手指已經離開 : " + SecondChoice);
            if (mPreviewPopup != null && SecondChoice != null && !SecondChoice.isEmpty()) {
                PPLog.debugLog(TAG, "******** 文字釋放 : " + SecondChoice);
                if(mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice))
                    onKey(KEYCODE_SYMBOL, null);
                else
                    onKey(SecondChoice.codePointAt(0), null);

                // Both the popup and the choice are reset, so a later finger-up without a new long
                // press sends nothing.
                if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
                    mPreviewPopup.dismiss();
                }
                mPreviewPopup = null;
                SecondChoice = "";
                // 消耗此 event
                return true;
            }
        }

        return false;

    }

    /*
     * onCreate()：建立鍵盤時呼叫，拷貝注音辨識所需的核心檔案
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.releaseLog(TAG, "Zhuyin onCreate");

        // 拷貝Zhuyin辨識時所需要的Core檔案
        Manager.copyCoreFileForZhuyin(mInputMethodService);
        // Gives the boxed flag a value before any backspace reads it.
        isSoundFlag = false;
    }

    /*
     * onConfigurationChanged(): 當橫豎屏切換時，或軟鍵盤升起時，或螢幕解鎖時，
     * 皆會呼叫onConfigurationChanged()，
     * 例如：橫屏切換時，會呼叫onConfigurationChanged()，
     * 並更改輸入的文字大小。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // reInit drops any syllable in progress and resets the key set through enableAllKeys, so
        // after a configuration change typing starts from an empty syllable.
        reInit();
    }

    /*
     * onInitializeInterface()：（一次性即可)
     * 當鍵盤類型發生變化時，或在建立鍵盤視圖後，呼叫此函式； 因此，須返回重繪鍵盤。
     */
    @Override
    public void onInitializeInterface() {
        // Any earlier engine session is closed before connecting again. The recognition and AI
        // data files come from the app data directory and are passed as bytes in the platform
        // default charset. The connect result is only logged.
        JNISDK_SKB.SkbDisconnect();
        String strRecFile = mInputMethodService.getApplicationInfo().dataDir + "/ppb5zy.bin";
        String strAiFile = mInputMethodService.getApplicationInfo().dataDir + "/ppb5zy_ai.bin";

        int skbConnectResult = JNISDK_SKB.SkbConnect(strRecFile.getBytes(), strAiFile.getBytes());
        PPLog.debugLog(TAG, "skbConnectResult=" + skbConnectResult);
        // initial Chinese character keyboard
        super.onInitializeInterface();

        // The Zhuyin layout is built after the base initialisation. The candidate and relation
        // views are then wired to this class's click listeners, and the system candidate view gets
        // none.
        mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.chinese_zhuyin_layout);

        mCandidateView.onInitialize(onBtnClickListener);
        mRelationView.onInitialize(onRelationBtnClickListener);
        mSystemCandidateView.onInitialize(null);

        // Passes the 41 key codes of zhuyinIndexCode to the base class and then styles the new
        // keyboard. enableAllKeys and handleKey later read keyIndex, so this must run before
        // either is used.
        initKeyIndex(zhuyinIndexCode);

        initKeyStyle(mCurrentKeyboard);
    }

    /**
     * onUpdateSelection(): 當 TextView 中的游標位置變化時，或正在輸入 Text 值的情況下。
     * TextView 中的游標位置會發生變化， onUpdateSelection() 都會被呼叫。 例如：
     * 2. 使用者插入或修剪文字時。 3. 插入或終止候選文字時。
     *
     * @param oldSelStart
     *            舊的游標開始位置
     * @param oldSelEnd
     *            舊的游標結束位置
     * @param newSelStart
     *            新的游標開始位置
     * @param newSelEnd
     *            新的游標結束位置
     * @param candidatesStart
     *            新的候選字開始位置
     * @param candidatesEnd
     *            新的候選字結束位置
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        // 判斷條件為 r r t 第三筆 t 為 start -> composition 為 rr t
        //        end -> r r t
        // 若使用者按住 Shift + 游標(上下左右) 會使得 composition start 到游標後end的之間被選取
        // 狀況例如, (1)Shift+上，會選取此句子成為反白。 (2)Shift + End 會從此句首選取到句尾
        if (candidatesEnd != candidatesStart && candidatesStart >= 0 && candidatesEnd > 0) {

            // Runs only when a composing span exists, meaning it is non-empty and starts at 0 or
            // later. If the cursor is anywhere other than collapsed at the span's end, the span is
            // committed as it stands and the syllable state is reset. Example: composing 3..5 with
            // the cursor moved to 2..2 finishes composition, while a cursor at 5..5 leaves it
            // alone.
            if (newSelStart != candidatesEnd || newSelEnd != candidatesEnd) {
                InputConnection ic = mInputMethodService.getCurrentInputConnection();
                if (null != ic) {
                    ic.finishComposingText();
                }
                setStringLengthIsZero(mStringCandidates);
                reInit();
            }
        }
    }

    /**
     * onStartInputView(): 使用者打開軟鍵盤上的按鍵，會呼叫 onStartInputView()
     *
     * @param attribute
     *            EditorInfo attribute
     * @param restarting
     *            是否為重新啟動
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        // 初始化 ASW SDK
        RelationModel.getInstance(mInputMethodService).initASWSDK(950);
        // 啟用所有鍵盤的按鍵
        enableAllKeys();
        // Keys are reset on the current keyboard before it is attached, so the view opens in its
        // starting state. The touch listener is set each time input starts so that finger-up
        // always reaches onTouch.
        mInputView.setKeyboard(mCurrentKeyboard);

        // Set touch listener on input view for popup window
        mInputView.setOnTouchListener(this);
        super.onStartInputView(attribute, restarting);
    }

    /*
     * onFinishInput()：當如視圖（input view）結束時，會呼叫 onFinishInput()
     */
    @Override
    public void onFinishInput() {
        // Any composing text is committed as it stands before the state is reset, so a half-typed
        // syllable stays in the editor.
        if (mInputMethodService != null
                && mInputMethodService.getCurrentInputConnection() != null) {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }
        reInit();
        super.onFinishInput();
    }

    /**
     * onKey(): 當軟鍵盤上的一個按鍵被觸摸時，會呼叫此函式。
     *
     * @param primaryCode
     *            按鍵代碼
     * @param keyCodes
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Routes each key. The symbol and emoji switches and backspace have their own cases. Every
        // other code goes to the default branch, which either handles it as a function key or
        // feeds it to the phonetic engine.
        switch (primaryCode) {
            // Clearing mStringCandidates and pushing the empty list to the popup empties the
            // candidate bar before the switch. Composition is then finished so that no phonetic
            // text is left composing.
            case KEYCODE_SYMBOL:
                PPLog.debugLog(TAG, "切換到符號數字鍵盤");
                if (mCandidateView != null) {
                    setStringLengthIsZero(mStringCandidates);
                    mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                    newCandidateView(mCandidateView.getLayout());
                    adjustCandidateViewLocation(mCandidateView.getLayout());
                }
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
                mInputMethodService.switchToSymbolKeyboard();
                break;

            // 9786 is the code point of '☺', which onTouch sends after the emoji long-press
            // preview. It takes the same steps as the symbol switch but opens the image keyboard.
            case 9786:
                PPLog.debugLog(TAG, "切換到表情符號鍵盤");
                if (mCandidateView != null) {
                    setStringLengthIsZero(mStringCandidates);
                    mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                    newCandidateView(mCandidateView.getLayout());
                    adjustCandidateViewLocation(mCandidateView.getLayout());
                }
                if (mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }
                mInputMethodService.switchToImageKeyboard();
                break;

            // The candidate bar is emptied first. handleBackspace then edits the syllable and
            // returns true only when the base class should perform its own delete, for example
            // when no phonetic text is pending.
            case -5:
                if (mCandidateView != null) {
                    setStringLengthIsZero(mStringCandidates);
                    mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                    newCandidateView(mCandidateView.getLayout());
                    adjustCandidateViewLocation(mCandidateView.getLayout());
                }
                if (handleBackspace()) {
                    super.onKey(primaryCode, keyCodes);
                }
                break;

            default:
                // Counted before the new key is handled, from the status left by the previous
                // query. A count of 40 means the last syllable already resolved to a single
                // character.
                int disableKeyNum = countDisableKeyNum(mKeyStatus,
                        MAX_ZHUYIN_BTN_NUM);
                // Function keys take this branch, except space while a syllable is pending and
                // some keys are still enabled; that space falls through and is handled as a
                // phonetic key below. Space with a pending syllable that has already resolved to
                // one character comes here and commits it. If that syllable has no candidates,
                // nothing is committed and only the reInit below runs.
                if (isFunctionKey(primaryCode)
                        && !(primaryCode == KEYCODE_SPACE
                        && mPhoneticStr.length() > 0 && MAX_ZHUYIN_BTN_NUM != disableKeyNum)) {

                    // 如果按下 Spacebar 時，拿取候選字的第一個
                    if (primaryCode == KEYCODE_SPACE && mPhoneticStr.length() > 0) {
                        // 有候選字時
                        if (mStringCandidates.length() > 0) {
                            // The first character of mStringCandidates is taken as the top choice.
                            String firstCandidate = mStringCandidates.substring(0, 1);
                            // Without composing mode, the mPhoneticStr.length() characters before
                            // the cursor are deleted and the character is committed inside one
                            // batch edit, so the editor sees a single change. With composing mode,
                            // commitText is used alone, and it replaces any composing text.
                            if (!ImeShareProcess.CheckEnableCompose()) {
                                mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                                // 刪除注音 FIXME:clear the mPhoneticStr consider correct/wrong composition behavior
                                mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                                mInputMethodService.getCurrentInputConnection().commitText(firstCandidate, 1);
                                mInputMethodService.getCurrentInputConnection().endBatchEdit();
                            } else {
                                //中文預設不使用組字，所以在此不需要特別finish
                                mInputMethodService.getCurrentInputConnection().commitText(firstCandidate, 1);
                            }
                            // Candidates are cleared and the state reset before the relation
                            // lookup, which then fills the bar with words associated with the
                            // committed character.
                            setStringLengthIsZero(mStringCandidates);
                            reInit();
                            // After a commit the candidate bar switches to associated words of
                            // the committed character. The bar stays visible only if associations
                            // were found.
                            if (setRelationOnCandidates(firstCandidate)) {
                                mShowCandidate = true;
                                mInputMethodService.setCandidatesViewShown(true);
                            } else {
                                mShowCandidate = false;
                            }
                            // Returns early because reInit has already run above.
                            return;
                        }
                    } else {
                        // Any other function key first commits the composing text, so a half-typed
                        // syllable is kept before the base class acts.
                        if (mInputMethodService.getCurrentInputConnection() != null) {
                            mInputMethodService.getCurrentInputConnection().finishComposingText();
                        }

                        // The switch key also resets the popup window before the base class handles the key.
                        if (primaryCode == KEYCODE_SWITCH_KEYBOARD) {
                            resetPopupWindow();
                        }

                        super.onKey(primaryCode, keyCodes);
                    }
                    // Reached after the base class has handled the key, or after space found no
                    // candidates. In both cases the syllable is dropped and the keys are reset.
                    reInit();
                    return;
                }

                // Reset the bopomofo when there is no key enable
                if (disableKeyNum == MAX_ZHUYIN_BTN_NUM) {
                    // After a single-character result, the next phonetic key starts a new
                    // syllable, so the index buffer, key count and symbol string are emptied
                    // first.
                    clearZhuyinIndexArr();
                    setStringLengthIsZero(mPhoneticStr);
                }

                // Get the key index of the zhuyin keys
                addKeyIndexToZhuyinIndexArray(primaryCode);
                // The key is recorded first so that the query reads the updated mZhuyinIndex and
                // mPhoneticStr.
                mShowCandidate = true;
                getResultCandidates(primaryCode);
                if (mCandidateView != null) {
                    // The system candidate layout is set as the candidates view only while it has
                    // no parent, because a view that already has a parent cannot be added again.
                    if (mSystemCandidateView != null
                            && mSystemCandidateView.getLayout() != null
                            && mSystemCandidateView.getLayout().getParent() == null) {
                        mInputMethodService.setCandidatesView(mSystemCandidateView.getLayout());
                    }
                    mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                    mInputMethodService.setCandidatesViewShown(true);
                    newCandidateView(mCandidateView.getLayout());
                    adjustCandidateViewLocation(mCandidateView.getLayout());
                }
                break;
        }
    }

    // 根據輸入的按鍵事件，更新注音鍵盤
    private void addKeyIndexToZhuyinIndexArray(int keyValue) {
        // Records one key: its engine index goes to mZhuyinIndex at mInquiringKeyNum, its symbol
        // goes to mPhoneticStr, and then the count advances. Example: keys '1' then '8' fill slots
        // 0 and 1, set mPhoneticStr to "ㄅㄚ" and leave a count of 2.
        try {
            // 非第一碼時，'-' 鍵改為 '/'(ㄥ)
            if (mPhoneticStr != null && mPhoneticStr.length() != 0 && keyValue == '-')
                keyValue = '/';
            char engineIndex = getKeyindex(keyValue);
            // If this write throws, for example for a sixth key when all five slots are used, the
            // exception is caught and logged before mPhoneticStr or the count changes.
            mZhuyinIndex[mInquiringKeyNum] = engineIndex;
            // A space mapped to ZHUYIN_TONE_0 has no entry in the map, so a blank is appended for
            // it. This keeps mPhoneticStr at one character per recorded key.
            if (engineIndex != ZHUYIN_TONE_0) {
                mPhoneticStr.append(consonantMap.get(String.valueOf((char) keyValue)));
            } else {
                mPhoneticStr.append(" ");
            }
            mInquiringKeyNum++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the engine for candidates for the keys in mZhuyinIndex. The engine also fills
     * mKeyStatus, which tells which keys may follow. The query is skipped once mPhoneticStr holds
     * MAX_PHONETIC_NUM (5) or more characters. keyCode picks the symbol shown as composing text;
     * DELETE means no new key, as when called from handleBackspace.
     */
    public void getResultCandidates(int keyCode) {
        PPLog.debugLog(TAG, "setResultOnInputText() zhuyin");
        StringBuilder resultCandidate = new StringBuilder();
        try {
            PPLog.debugLog(TAG, "mPhoneticStr.length = " + mPhoneticStr.length());
            // When the engine returns zero or fewer results, the candidates, keys and composing
            // text all keep their previous state.
            if (mPhoneticStr != null && MAX_PHONETIC_NUM > mPhoneticStr.length()) {
                // 取得提供的搜尋結果個數
                int resultCount = JNISDK_SKB.SkbGetResult(mZhuyinIndex, mZhuyinCandidate, mKeyStatus);
                if (resultCount > 0) {
                    // The whole 2048-character buffer is appended, and then only its first
                    // resultCount characters are kept as the candidate list.
                    resultCandidate.append(mZhuyinCandidate);
                    setStringLengthIsZero(mStringCandidates);
                    mStringCandidates.append(resultCandidate.substring(0, resultCount));

                    // 根據結果來更新鍵盤的 Layout
                    handleKey(mKeyStatus, MAX_ZHUYIN_BTN_NUM, true);

                    // handleKey has already applied mKeyStatus to the keys with the alternate '-'
                    // icon armed. Since a length is never negative, the space label depends only
                    // on this count: fewer than 40 disabled keys give the tone label, and all 40
                    // give the composed label.
                    int disablekeyNum = countDisableKeyNum(mKeyStatus, MAX_ZHUYIN_BTN_NUM);

                    // 根據打出來的結果調整空白鍵的文字顯示
                    if (mPhoneticStr.length() >= 0
                            && disablekeyNum < MAX_ZHUYIN_BTN_NUM) {
                        ChangeKeySpaceLabel(KEY_SPACE_STATE_TONE_1);
                    } else if (disablekeyNum >= MAX_ZHUYIN_BTN_NUM) {
                        ChangeKeySpaceLabel(KEY_SPACE_STATE_COMPOSED);
                    }
                    // Redraws every key so that the new enabled set and the space label appear
                    // together.
                    mInputView.invalidateAllKeys();

                    /** disablekeyNum == 40 表示只打出唯一字 **/
                    if (disablekeyNum == MAX_ZHUYIN_BTN_NUM) {
                        // When all keys are disabled, the first candidate is shown as composing
                        // text. Without composing mode, mPhoneticStr.length() - 1 characters
                        // before the cursor are deleted and mPhoneticStr is replaced by that one
                        // character, so a later space or candidate tap deletes exactly one
                        // character. Example: with "ㄅㄚ", one character is deleted and mPhoneticStr
                        // becomes the candidate.
                        if (!ImeShareProcess.CheckEnableCompose()) {
                            mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length() - 1, 0);
                            /** FIXME: 付注音內碼值 **/
                            setStringLengthIsZero(mPhoneticStr);
                            mPhoneticStr.append(String.valueOf(mStringCandidates
                                    .charAt(0)));

                        }
                        mInputMethodService.getCurrentInputConnection().setComposingText(String.valueOf(mStringCandidates.charAt(0)), 1);
                    } else {
                        // Without composing mode, only the symbol of the key just typed is set as
                        // composing text. With composing mode, the whole mPhoneticStr is shown,
                        // for example "ㄅㄚ".
                        if (!ImeShareProcess.CheckEnableCompose()) {

                            String symbolLabel = consonantMap.get(String.valueOf((char) keyCode));
                            // DELETE means the call came from backspace with no new key, so there is
                            // no symbol to show and the composing text is left as it is.
                            if (keyCode != DELETE) {
                                mInputMethodService.getCurrentInputConnection().setComposingText(symbolLabel, 1);
                            }
                        } else {
                            /** FIXME: 付注音內碼值 **/
                            mInputMethodService.getCurrentInputConnection().setComposingText(mPhoneticStr.toString(), 1);

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the zero entries in the first length slots, so statusArr must hold at least length
     * entries. Example: 40 slots with 38 zeros return 38, and a result of 40 means no key may
     * follow.
     */
    public int countDisableKeyNum(char[] statusArr, int length) {
        int disableNum = 0;
        for (int i = 0; i < length; i++) {
            if (statusArr[i] == 0) {
                disableNum++;
            }
        }
        return disableNum;
    }

    /**
     * Handles a tap on a candidate button. The chosen character is committed in place of the
     * phonetic input, the state is reset, and the bar switches to associated words when any exist.
     */
    View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Button pressedButton = (Button) v;
            CharSequence pressedText = pressedButton.getText();
            if (null != pressedText && pressedText.length() > 0) {
                // The AI record is updated only when the tapped button is not the first child of
                // the candidate list. The update pairs the chosen character with the current key
                // indexes.
                if (pressedButton != ((LinearLayout) ((CandidateView) mCandidateView.getLayout()
                        .findViewById(R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1)).getChildAt(0)
                    ){
                    // 更新 AI 記錄
                    JNISDK_SKB.UpdateAIRecord(pressedText.charAt(0), mZhuyinIndex);
                }

                // Uses the same delete-then-commit batch as space in onKey. With composing mode,
                // setComposingText followed by finishComposingText commits the text in place.
                if (!ImeShareProcess.CheckEnableCompose()) {
                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                    // 刪除注音 FIXME:clear the mPhoneticStr consider correct/wrong composition behavior
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(pressedText, 1);
                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                } else {
                    mInputMethodService.getCurrentInputConnection().setComposingText(pressedText, 1);
                    mInputMethodService.getCurrentInputConnection().finishComposingText();
                }

                // reInit runs before the relation lookup. The text is non-empty here, so the
                // lookup always has a character to start from.
                setStringLengthIsZero(mStringCandidates);
                reInit();
                if (setRelationOnCandidates(pressedText)) {
                    mShowCandidate = true;
                    mInputMethodService.setCandidatesViewShown(true);
                } else {
                    mShowCandidate = false;
                }

            }
        }
    };

    /**
     * Handles a tap on an association button. The full button text is reported to the relation
     * model, but only the text after its first character is committed.
     */
    View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button pressedButton = (Button) v;
            CharSequence pressedText = pressedButton.getText();
            if (null != pressedText && pressedText.length() > 0) {
                RelationModel.getInstance(mInputMethodService)
                        .updateAssociate(pressedButton.getText().toString());
                // Example: for "ab", committedText is "b". A one-character button gives an empty
                // committedText, which ends in the reset branch below.
                CharSequence committedText = pressedText.subSequence(1, pressedText.length());

                if (!ImeShareProcess.CheckEnableCompose()) {
                    mInputMethodService.getCurrentInputConnection().beginBatchEdit();
                    // 刪除注音 FIXME:clear the mPhoneticStr consider correct/wrong composition behavior
                    mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
                    mInputMethodService.getCurrentInputConnection().commitText(committedText, 1);
                    mInputMethodService.getCurrentInputConnection().endBatchEdit();
                } else {
                    mInputMethodService.getCurrentInputConnection().setComposingText(committedText, 1);
                    mInputMethodService.getCurrentInputConnection().finishComposingText();

                }
                setStringLengthIsZero(mStringCandidates);
                // Associations continue from the last committed character; after committing "bc",
                // the lookup uses "c". If none are found, or nothing was committed, mShowCandidate
                // is cleared and the state reset.
                if (committedText.length() > 0) {
                    CharSequence pressedCharSequence = committedText.subSequence(
                            committedText.length() - 1, committedText.length());
                    if (setRelationOnCandidates(pressedCharSequence)) {
                        mShowCandidate = true;
                        mInputMethodService.setCandidatesViewShown(true);
                    } else {
                        mShowCandidate = false;
                        reInit();
                    }
                } else {
                    mShowCandidate = false;
                    reInit();
                    return;
                }
            }
        }
    };

    /**
     * 處理刪除的行為 1.全部打完時: 刪除最後一個字 2.鍵盤全部打開時: 則去量測是否原先打出是聲韻或是聲(a e...)
     * 3.原先若為聲韻先消滅聲韻並恢復第一層鍵盤
     */
    public boolean handleBackspace() {
        // Returns true when onKey should let the base class perform its normal delete, which
        // happens when no phonetic text is pending or when an exception is caught. Every other
        // path edits the syllable here and returns false.
        try {
            // After a tone or space key, the whole syllable is dropped at once: candidates are
            // emptied, composing text is cleared and the state is reset.
            if (isSoundFlag) {
                setStringLengthIsZero(mStringCandidates);
                if (mInputMethodService != null
                        && mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                }
                reInit();
                isSoundFlag = false;
                return false;
            }
            // Nothing is being composed, so the delete belongs to the editor. The candidate view
            // stays shown and its list is emptied.
            if (mPhoneticStr == null || mPhoneticStr.length() == 0) {
                if (mInputMethodService != null) {
                    mInputMethodService.setCandidatesViewShown(true);
                }
                setStringLengthIsZero(mStringCandidates);
                return true;
            }

            // 將mPhoneticStr刪除最後一個字
            if (mPhoneticStr.length() > 1) {
                // Removes the last symbol and its engine index, then queries again with the
                // shorter syllable. Example: "ㄅㄚ" with a count of 2 becomes "ㄅ" with a count of 1
                // and slot 1 set to 0. Without composing mode, one character before the cursor is
                // also deleted.
                int mPhoneticStrLength = mPhoneticStr.length();
                if (mPhoneticStr != null) {
                    mPhoneticStr.delete(mPhoneticStrLength - 1,
                            mPhoneticStrLength);
                }
                if (mInquiringKeyNum > 0) {
                    mInquiringKeyNum--;
                    if (mZhuyinIndex != null) {
                        mZhuyinIndex[mInquiringKeyNum] = 0;
                    }
                }
                setStringLengthIsZero(mStringCandidates);
                mShowCandidate = true;
                if (!ImeShareProcess.CheckEnableCompose()) {
                    // 刪除已輸入的注音
                    if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
                        mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                    }
                }
                getResultCandidates(DELETE); //給定keyCode=DELETE但實際上無意義，純粹為了呼叫getResultCandidates()
                if (mCandidateView != null) {

                    // Refreshes the candidate popup with whatever the new query produced.
                    mCandidateView.SetCandidatePopupWindow(mStringCandidates);
                    newCandidateView(mCandidateView.getLayout());
                    adjustCandidateViewLocation(mCandidateView.getLayout());
                }
            } else if (mPhoneticStr.length() == 1) {
                // Only one symbol remains. Candidates and composing text are cleared, and reInit
                // then zeroes every index slot and resets the count.
                if (mInquiringKeyNum > 0) {
                    if (mZhuyinIndex != null) {
                        mZhuyinIndex[mInquiringKeyNum] = 0;
                    }
                    mInquiringKeyNum--;
                }
                setStringLengthIsZero(mStringCandidates);
                if (!ImeShareProcess.CheckEnableCompose()) {
                    // 刪除已輸入的注音
                    if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
                        mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
                    }
                }
                if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
                    mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
                }
                reInit();

            } else {
                setStringLengthIsZero(mPhoneticStr);
                if (mInputMethodService != null) {
                    mInputMethodService.setCandidatesViewShown(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Resets this keyboard's syllable state, then the base class's. handleKey runs with enable
     * false, which clears mUseAltDashIcon. enableAllKeys then sets every key again, leaving the
     * tone keys grey and disabled and '-' enabled. The space key goes back to its plain space
     * label.
     */
    @Override
    public void reInit() {
        isSoundFlag = false;
        clearZhuyinIndexArr();
        handleKey(mKeyStatus, MAX_ZHUYIN_BTN_NUM, false);
        if (null!=mCurrentKeyboard)
            enableAllKeys();
        // 根據打出來的結果調整空白鍵的文字顯示
        ChangeKeySpaceLabel(KEY_SPACE_STATE_SPACE);
        super.reInit();
    }

    // 清空存放注音index
    public void clearZhuyinIndexArr() {
        // Zeroes all MAX_PHONETIC_NUM index slots and resets mInquiringKeyNum, so the next key is
        // stored at slot 0.
        try {
            if (mZhuyinIndex.length > 0) {
                for (int i = 0; i < MAX_PHONETIC_NUM; i++) {
                    mZhuyinIndex[i] = 0;
                }
            }
            mInquiringKeyNum = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a key code to the engine's index. Letters a to z are upper-cased before the engine
     * lookup, so 'q' is looked up as 'Q'. The tone keys '3', '4', '6' and '7' become ZHUYIN_TONE_1
     * to ZHUYIN_TONE_4 and set isSoundFlag, and a space becomes ZHUYIN_TONE_0. Any other code goes
     * to the engine unchanged, and an exception gives ' '.
     */
    public char getKeyindex(int keyCode) {
        char index = ' ';
        try {
            // searchKey runs for every code, letters included, and writes the code into soundKey's
            // spare last slot.
            int searchFlag = searchKey(soundKey, SOUND_KEY_NUM,
                    (char) keyCode);

            // 針對二級注音，轉換大小寫
            if (keyCode >= 97 && keyCode <= 122) {
                index = (char) keyCode;
                index = Character.toUpperCase(index);
                index = (char) JNISDK_SKB.SkbGetKeyIndex(index);
            } else if (searchFlag >= 0) {
                isSoundFlag = true;
                if ('3' == keyCode) {
                    index = ZHUYIN_TONE_1;
                } else if ('4' == keyCode) {
                    index = ZHUYIN_TONE_2;
                } else if ('6' == keyCode) {
                    index = ZHUYIN_TONE_3;
                } else if ('7' == keyCode) {
                    index = ZHUYIN_TONE_4;
                } else {
                    index = ZHUYIN_TONE_0;
                }

            } else {
                index = (char) JNISDK_SKB.SkbGetKeyIndex((char) keyCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ' ';
        }
        return index;
    }

    /**
     * Sentinel linear search: the key is stored at nums[nlength] so the loop always stops, and a
     * stop before nlength is a real hit. Example with soundKey: '6' stops at 2, so 2 is returned;
     * 'q' stops at the sentinel, 5, so -1 is returned. nums must have more than nlength slots;
     * otherwise the write throws and -1 is returned.
     */
    public int searchKey(char[] nums, int nlength, char key) {
        int i;
        try {
            nums[nlength] = key;
            i = 0;
            while (key != nums[i]) {
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        if (i < nlength) {
            return i;
        } else {
            return -1;
        }
    }

    @Override
    public View getInputView() {
        return mInputView;
    }

    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mCurrentKeyboard;
    }

    // 啟用所有的按鍵 (由於注音為 40 個，所以須將 1~40 的 index 手動設為 true)
    public void enableAllKeys() {
        // Sets every key listed in keyIndex back to its starting look. The tone keys '3', '4', '6'
        // and '7' lose their labels, take grey icons and are disabled. '-' takes its dash icon and
        // stays enabled, and any other key drops its icon and shows its text label from mLabel. An
        // exception stops the loop and is logged, so keys after that point keep their old state.
        if (mCurrentKeyboard != null) {
            try {
                List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
                for (int i = 0; i < keyIndex.length; i++) {
                    int index = keyIndex[i];
                    ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) keys.get(index);
                    key.mbEnable =true;
                    if (key.codes[0] == '3') {
                        key.label = null;
                        key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_03_word_g);
                        key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_03_word_popup);
                        if (key.iconPreview != null) {
                            // Popup preview icons get their intrinsic size as bounds so that they
                            // can be drawn at full size.
                            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                        }
                        key.mbEnable = false;
                    } else if (key.codes[0] == '4') {
                        key.label = null;
                        key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_04_word_g);
                        key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_04_word_popup);
                        if (key.iconPreview != null) {
                            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                        }
                        key.mbEnable = false;
                    } else if (key.codes[0] == '6') {
                        key.label = null;
                        key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_06_word_g);
                        key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_06_word_popup);
                        if (key.iconPreview != null) {
                            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                        }
                        key.mbEnable = false;
                    } else if (key.codes[0] == '7') {
                        key.label = null;
                        key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_07_word_g);
                        key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_07_word_popup);
                        if (key.iconPreview != null) {
                            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                        }
                        key.mbEnable = false;
                    } else if (key.codes[0] == '-') {
                        key.icon = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_42_word);
                        key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.phonetic_btn_42_word_popup_2);
                        if (key.iconPreview != null) {
                            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
                        }
                        key.mbEnable = true;
                    } else {
                        key.icon = null;
                        key.label = mLabel[index];
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 更新注音鍵盤的 Layout
    public void handleKey(char[] keyStatus, int totalCount, boolean enable) {
        // Applies an engine status array to the keys: slot i of keyIndex follows keyStatus[i], and
        // a zero disables the key with a grey icon. Enabled tone keys and '-' use icons, while
        // other enabled keys show text labels. The enable argument only arms mUseAltDashIcon. The
        // method returns at once when there is no status array or keyboard.
        PPLog.debugLog(TAG, "handleKey : Start");
        if(keyStatus==null || mCurrentKeyboard == null)
            return;
        ZenvetiaSkb.SkbKey key;
        mUseAltDashIcon = enable;
        try {
            List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
            for (int i = 0; i < keyIndex.length; i++) {
                int index = keyIndex[i];
                key = (ZenvetiaSkb.SkbKey) keys.get(index);
                // Slot 0 is enabled whenever status entry 3 is set, whatever its own entry says.
                if (i == 0 && keyStatus[3] == 1) {
                    key.mbEnable = true;
                    SwitchZhuyinKeyIcon(key, true);
                } else if (keyStatus[i] == 0) {
                    // A disabled key loses its label, so only the grey icon is drawn.
                    key.label = null;
                    key.mbEnable = false;
                    SwitchZhuyinKeyIcon(key, false);
                } else {
                    key.mbEnable = true;
                    char primaryCode = (char) key.codes[0];
                    if (primaryCode == '3' || primaryCode == '4'
                            || primaryCode == '6'
                            || primaryCode == '7'
                            || primaryCode == '-') {
                        key.icon = null;
                        key.label = null;
                        SwitchZhuyinKeyIcon(key, true);
                    } else {
                        key.label = mLabel[index];
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        PPLog.debugLog(TAG, "handleKey : End");
    }

    /**
     * Swaps a key's icon according to its code. Enabled keys get their normal drawable, disabled
     * keys get the grey "_g" drawable, and mbEnable is set to match. Before greying, the current
     * icon is saved in mIconDrawed. Codes not listed leave the key unchanged.
     */
    private void SwitchZhuyinKeyIcon(ZenvetiaSkb.SkbKey key, boolean isEnable) {
        Context context = mInputMethodService;
        switch (key.codes[0]) {
            case 'a':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_22_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_22_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'b':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_36_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_36_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'c':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_34_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_34_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'd':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_24_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_24_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'e':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_14_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_14_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'f':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_25_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_25_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'g':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_26_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_26_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'h':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_27_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_27_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'i':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_19_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_19_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'j':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_28_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_28_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'k':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_29_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_29_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'l':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_30_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_30_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'm':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_38_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_38_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'n':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_37_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_37_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'o':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_20_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_20_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'p':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_21_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_21_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'q':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_12_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_12_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'r':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_15_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_15_word_g);
                    key.mbEnable = false;
                }
                break;
            case 's':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_23_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_23_word_g);
                    key.mbEnable = false;
                }
                break;
            case 't':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_16_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_16_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'u':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_18_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_18_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'v':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_35_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_35_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'w':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_13_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_13_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'x':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_33_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_33_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'y':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_17_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_17_word_g);
                    key.mbEnable = false;
                }
                break;
            case 'z':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_32_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_32_word_g);
                    key.mbEnable = false;
                }
                break;
            case ';':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_31_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_31_word_g);
                    key.mbEnable = false;
                }
                break;
            case '1':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_01_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_01_word_g);
                    key.mbEnable = false;
                }
                break;
            case '2':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_02_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_02_word_g);
                    key.mbEnable = false;
                }
                break;
            case '3':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_03_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_03_word_g);
                    key.mbEnable = false;
                }
                break;
            case '4':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_04_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_04_word_g);
                    key.mbEnable = false;
                }
                break;
            case '5':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_05_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_05_word_g);
                    key.mbEnable = false;
                }
                break;
            case '6':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_06_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_06_word_g);
                    key.mbEnable = false;
                }
                break;
            case '7':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_07_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_07_word_g);
                    key.mbEnable = false;
                }
                break;
            case '8':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_08_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_08_word_g);
                    key.mbEnable = false;
                }
                break;
            case '9':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_09_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_09_word_g);
                    key.mbEnable = false;
                }
                break;
            case '0':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_10_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_10_word_g);
                    key.mbEnable = false;
                }
                break;
            case ',':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_39_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_39_word_g);
                    key.mbEnable = false;
                }
                break;
            case '.':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_40_word);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_40_word_g);
                    key.mbEnable = false;
                }
                break;
            // Enabling '/' also sets its popup preview icon.
            case '/':
                if (isEnable) {
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_41_word);
                    key.iconPreview = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_41_word_popup);
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_41_word_g);
                    key.mbEnable = false;
                }
                break;
            // For '-', an armed mUseAltDashIcon picks the alternate icon and popup preview once
            // and is then cleared. Later calls fall back to the normal icon until handleKey arms
            // the flag again.
            case '-':
                if (isEnable) {
                    if (mUseAltDashIcon) {
                        key.icon = context.getResources().getDrawable(R.drawable.phonetic_btn_41_word_1);
                        key.iconPreview = context.getResources().getDrawable(R.drawable.phonetic_btn_41_word_popup);
                        if (key.iconPreview != null) {
                            key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(),
                                    key.iconPreview.getIntrinsicHeight());
                        }
                        mUseAltDashIcon = false;
                    } else {
                        key.icon = context.getResources().getDrawable(R.drawable.phonetic_btn_41_word);
                    }
                    key.mbEnable = true;
                } else {
                    key.mIconDrawed = key.icon;
                    key.icon = context.getResources().getDrawable(
                            R.drawable.phonetic_btn_41_word_g);
                    key.mbEnable = false;
                }
                break;
        }
    }
}
