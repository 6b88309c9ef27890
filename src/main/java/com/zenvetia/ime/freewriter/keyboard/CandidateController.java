/*
 * Runs a horizontal strip of candidate buttons for an input method keyboard. The strip is filled
 * either with one character per button from a character buffer or with one phrase per button from
 * a string list. setService must run before any onInitialize overload, because the keyboard it
 * stores supplies the InputMethodService used to inflate the layout, build buttons and read
 * dimensions; onInitialize must then run before any fill, paging or reset. The previous and next
 * buttons page the strip by scrolling to button edges, and mCurBtn records the button the paging
 * starts from, which the CandidateView also updates through setCurrentBtn. When paging nears the
 * end and more characters are held than buttons exist, sixty buttons are appended and the whole
 * strip is refilled.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.handwrite.HandwriteKeyboard;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

public class CandidateController {

    /**
     * Caps how many phrases setRelationData copies from its array; entries past the first 30 are
     * dropped.
     */
    private final int RELATION_NUM = 30;
    private final String TAG = "ChineseCandidate";

    private BaseKeyboard mKeyboard = null;
    public View.OnClickListener mListener;
    public View.OnTouchListener mTouchListener;
    /**
     * Set to true just before buttons are appended, so the refill that follows keeps the current
     * scroll position and page-button states. Every fill and reset clears it again.
     */
    public boolean mAddBtn = false;
    private CandidateView mHorizontalScrollView;
    private Button mPreviousPageBtn;
    private Button mNextPageBtn;
    private LinearLayout mCandidateLayout;
    /**
     * Number of children in the inner button layout, taken after initialization and after each
     * append. It is compared with mStringCandidates.length() to decide whether more buttons are
     * needed.
     */
    protected int mBtnCount = 0;
    /**
     * Holds the last text given to SetCandidatePopupWindow. A phrase fill replaces it with a
     * builder of zero chars, one per phrase, so its length still gives the candidate count.
     */
    private StringBuilder mStringCandidates = new StringBuilder();
    /**
     * Index of the button that paging treats as the current position. It is reset to 0 by reset
     * and by every fill that is not part of an append.
     */
    private int mCurBtn = 0;
    private WindowManager mWm;
    /**
     * Root of the inflated layout; after each fill or reset it gets requestLayout and
     * postInvalidate so the new texts and widths are laid out and drawn.
     */
    private View mCandidateRootView = null;

    /**
     * With a null keyboard the window manager lookup is skipped, but every other method
     * dereferences mKeyboard, so a non-null keyboard is needed before onInitialize.
     */
    public void setService(BaseKeyboard service) {
        PPLog.debugLog(TAG, "setService");

        mKeyboard = service;
        if (mKeyboard != null) {
            setWindowManager((WindowManager)mKeyboard.getIME().getSystemService(mKeyboard.getIME().WINDOW_SERVICE));
        }
    }

    public LinearLayout getLayout() {
        return mCandidateLayout;
    }

    /**
     * The flag drives both page buttons together: both are shown or both are removed from layout
     * with GONE.
     */
    public void setPageButtonVisibility(boolean isHavePre) {
        if (isHavePre == true) {
            mPreviousPageBtn.setVisibility(View.VISIBLE);
            mNextPageBtn.setVisibility(View.VISIBLE);
        } else {
            mPreviousPageBtn.setVisibility(View.GONE);
            mNextPageBtn.setVisibility(View.GONE);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void onInitialize(View.OnClickListener listener) {
        // Inflates a fresh layout, so each call replaces every view reference and button from an
        // earlier call. This variant has no touch listener, so the 30 appended buttons get none,
        // and the loop below hides every button until a fill shows it.
        mListener = listener;
        mTouchListener = null;

        mCandidateLayout = (LinearLayout)mKeyboard.getIME().getLayoutInflater()
                .inflate(R.layout.chinesekeyboard_candidate, null);
        mCandidateRootView = mCandidateLayout.findViewById(R.id.layout);

        mPreviousPageBtn = (Button)mCandidateLayout.findViewById(R.id.FrontButton);
        mNextPageBtn = (Button)mCandidateLayout.findViewById(R.id.NextButton);

        mPreviousPageBtn.setOnClickListener(onPageBtnClickListener);
        mNextPageBtn.setOnClickListener(onPageBtnClickListener);

        // addButtonToScrollView finds the scroll view by itself, so it can run before
        // mHorizontalScrollView is assigned. It reads mListener and mTouchListener, which is why
        // those are stored first.
        addButtonToScrollView(30);

        mHorizontalScrollView = (CandidateView)mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
        mHorizontalScrollView.setSmoothScrollingEnabled(true);
        mHorizontalScrollView.setEnabled(true);
        mHorizontalScrollView.setService(this);

        LinearLayout linearLay = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
        // Counts every child, meaning any buttons declared in the layout file plus the 30 just
        // added.
        mBtnCount = linearLay.getChildCount();

        PPLog.debugLog(TAG, "mBtnCount = " + mBtnCount);

        for (int i = 0; i < mBtnCount; i++) {
            Button btn = (Button)linearLay.getChildAt(i);
            btn.setTypeface(Typeface.DEFAULT);
            btn.setOnClickListener(listener);
            // Buttons stay hidden until SetCandidatePopupWindow or SetCandidatePhrasePopupWindow
            // gives them text and makes them visible.
            btn.setVisibility(View.INVISIBLE);
        }

        mAddBtn = false;
    }

    //----------------------------------------------------------------------------------------------
    public void onInitialize(View.OnClickListener listener, View.OnTouchListener touchListener) {
        // Same steps as the single-listener version, with the touch listener attached. Buttons are
        // left visible but empty, and smooth scrolling is not set here.
        mListener = listener;
        mTouchListener = touchListener;

        mCandidateLayout = (LinearLayout)mKeyboard.getIME().getLayoutInflater()
                .inflate(R.layout.chinesekeyboard_candidate, null);
        mCandidateRootView = mCandidateLayout.findViewById(R.id.layout);

        mPreviousPageBtn = (Button)mCandidateLayout.findViewById(R.id.FrontButton);
        mNextPageBtn = (Button)mCandidateLayout.findViewById(R.id.NextButton);

        mPreviousPageBtn.setOnClickListener(onPageBtnClickListener);
        mNextPageBtn.setOnClickListener(onPageBtnClickListener);

        // mTouchListener is already set, so the appended buttons receive it inside
        // addButtonToScrollView as well as in the loop below.
        addButtonToScrollView(30);

        mHorizontalScrollView = (CandidateView)mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
        mHorizontalScrollView.setService(this);

        LinearLayout linearLay = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
        mBtnCount = linearLay.getChildCount();

        PPLog.releaseLog(TAG, "mBtnCount = " + mBtnCount);

        for (int i = 0; i < mBtnCount; i++) {
            Button btn = (Button)linearLay.getChildAt(i);
            btn.setTypeface(Typeface.DEFAULT);
            btn.setOnClickListener(listener);
            btn.setOnTouchListener(touchListener);
        }

        mAddBtn = false;
    }

    //----------------------------------------------------------------------------------------------
    public void onInitialize(View.OnClickListener listener, int count) {
        // Variant with a caller-chosen button count. It sets no typeface, leaves buttons visible
        // and attaches no touch listener.
        mListener = listener;
        mTouchListener = null;

        mCandidateLayout = (LinearLayout)mKeyboard.getIME().getLayoutInflater()
                .inflate(R.layout.chinesekeyboard_candidate, null);
        mCandidateRootView = mCandidateLayout.findViewById(R.id.layout);

        mPreviousPageBtn = (Button)mCandidateLayout.findViewById(R.id.FrontButton);
        mNextPageBtn = (Button)mCandidateLayout.findViewById(R.id.NextButton);
        mPreviousPageBtn.setOnClickListener(onPageBtnClickListener);
        mNextPageBtn.setOnClickListener(onPageBtnClickListener);

        mHorizontalScrollView = (CandidateView)mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
        mHorizontalScrollView.setService(this);
        // A count of zero or less appends nothing, so mBtnCount then covers only the layout file's
        // own children.
        addButtonToScrollView(count);

        LinearLayout linearLay = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
        mBtnCount = linearLay.getChildCount();

        PPLog.releaseLog(TAG, "mBtnCount = " + mBtnCount);

        for (int i = 0; i < mBtnCount; i++) {
            Button btn = (Button)linearLay.getChildAt(i);
            btn.setOnClickListener(listener);
        }

        mAddBtn = false;
    }

    //----------------------------------------------------------------------------------------------
    public void onInitialize(View.OnClickListener listener, View.OnTouchListener touchListener,
                             int count) {
        // Variant taking both listeners and a caller-chosen button count; apart from that it
        // matches the touch-listener version.
        mListener = listener;
        mTouchListener = touchListener;

        mCandidateLayout = (LinearLayout)mKeyboard.getIME().getLayoutInflater()
                .inflate(R.layout.chinesekeyboard_candidate, null);
        mCandidateRootView = mCandidateLayout.findViewById(R.id.layout);

        mPreviousPageBtn = (Button)mCandidateLayout.findViewById(R.id.FrontButton);
        mNextPageBtn = (Button)mCandidateLayout.findViewById(R.id.NextButton);

        mPreviousPageBtn.setOnClickListener(onPageBtnClickListener);
        mNextPageBtn.setOnClickListener(onPageBtnClickListener);

        mHorizontalScrollView = (CandidateView)mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
        mHorizontalScrollView.setService(this);

        addButtonToScrollView(count);

        LinearLayout linearLay = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
        mBtnCount = linearLay.getChildCount();

        PPLog.releaseLog(TAG, "mBtnCount = " + mBtnCount);

        for (int i = 0; i < mBtnCount; i++) {
            Button btn = (Button)linearLay.getChildAt(i);
            btn.setOnClickListener(listener);
            btn.setOnTouchListener(touchListener);
        }
        mAddBtn = false;
    }

    //----------------------------------------------------------------------------------------------
    public void addButtonToScrollView(int count) {
        // Appends count themed buttons to the inner layout. Each button uses wrap-content width
        // and parent height, and a zero or negative count adds none.
        Button btn = null;

        InputMethodService service = mKeyboard.getIME();
        CandidateView scrollView = (CandidateView)mCandidateLayout.findViewById(R.id.ChineseCandidateScrollView);
        LinearLayout panelLayout = (LinearLayout)scrollView.findViewById(R.id.linearLayout1);

        for (int i = 0; i < count; i++) {
            btn = new Button(new ContextThemeWrapper(service, R.style.Key_Style), null, R.style.Key_Style);
            // Clearing the transformation method drops any style transformation such as all-caps,
            // so candidate text shows exactly as given. Single line with no ellipsis keeps each
            // label whole.
            btn.setTransformationMethod(null);
            btn.setSingleLine();
            btn.setEllipsize(null);

            // The listeners come from the fields, so the onInitialize overloads must store them
            // before calling this.
            btn.setOnClickListener(mListener);
            if (mTouchListener != null) {
                btn.setOnTouchListener(mTouchListener);
            }

            btn.setVisibility(View.VISIBLE);

            btn.setBackgroundResource(R.drawable.key_group_normal_img);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));
            btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            panelLayout.addView(btn);

        }

    }

    //----------------------------------------------------------------------------------------------
    View.OnClickListener onPageBtnClickListener = new View.OnClickListener() {
        // Pages the strip left or right by whole buttons, using the button edges recorded in the
        // last layout pass, and keeps the two page buttons' enabled states in step.
        public void onClick(View v) {

            int scrollWidth = 0;

            PPLog.debugLog(TAG, "view height = " + v.getHeight());

            LinearLayout linearLay = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
            Button theBtn = (Button)v;

            // Both page buttons share this listener, so the view id tells the direction.
            if (theBtn.getId() == mPreviousPageBtn.getId()) {
                // Moving back always leaves something ahead, so next is re-enabled.
                setNextBtn(true);

                // Walks back from mCurBtn to the first button whose left edge lies more than one
                // view width left of the current scroll. The strip then scrolls so that button's
                // right edge is at the start. Example: width 300, scrollX 600, button at 250–290:
                // 250 < 300, so the scroll goes to 290 and mCurBtn becomes i+1. Reaching a button
                // at left 0 instead leaves scrollWidth at 0.
                for (int i = mCurBtn - 1; i >= 0; i--) {
                    Button btn = (Button)linearLay.getChildAt(i);
                    if (btn.getLeft() < mHorizontalScrollView.getScrollX()
                            - mHorizontalScrollView.getWidth()) {
                        scrollWidth = btn.getRight();
                        mCurBtn = i + 1;
                        break;
                    } else if (btn.getLeft() == 0) {
                        mCurBtn = 0;
                        break;
                    }
                }
                mHorizontalScrollView.scrollTo(scrollWidth, mHorizontalScrollView.getScrollY());

                // Previous is disabled only once the scroll actually sits at the start.
                if (mHorizontalScrollView.getScrollX() == 0) {
                    PPLog.debugLog(TAG, "At Begin Position");
                    setFrontBtn(false);
                }
            } else if (theBtn.getId() == mNextPageBtn.getId()) {
                // Moving forward leaves something behind, so previous is re-enabled.
                setFrontBtn(true);

                Button btn;
                int displayChildCount = 0;
                // Scans forward from mCurBtn+1 and counts the buttons seen. The first button whose
                // right edge passes the visible right edge becomes the new left edge and mCurBtn.
                // Example: scrollX 0, width 300, 60-pixel buttons: the button at 240–300 does not
                // pass, the one at 300–360 does, so the scroll goes to 300.
                for (int i = mCurBtn + 1; i < linearLay.getChildCount(); i++) {
                    btn = (Button)linearLay.getChildAt(i);

                    displayChildCount++;

                    if (btn.getRight() > mHorizontalScrollView.getScrollX() + mHorizontalScrollView.getWidth()) {
                        scrollWidth = btn.getLeft();
                        mCurBtn = i;
                        break;
                    } else if (btn.getRight() == mHorizontalScrollView.computeHorizontalScrollRange()) {
                        scrollWidth = 0;
                        break;
                    }
                }

                // Checks the buttons after the new mCurBtn, as many as the scan counted and capped
                // at the child count. An empty label there means the candidates have run out,
                // which disables next further down.
                boolean isBlankExist = false;
                int lastIndex = Math.min(mCurBtn + displayChildCount, linearLay.getChildCount());
                for (int i = mCurBtn + 1; i < lastIndex; i++) {
                    btn = (Button)linearLay.getChildAt(i);

                    if (btn.getText().isEmpty()) {
                        isBlankExist = true;
                        break;
                    }
                }

                mHorizontalScrollView.scrollTo(scrollWidth, mHorizontalScrollView.getScrollY());

                // At the end of the scroll range, next is disabled only if the held characters do
                // not outnumber the buttons, since otherwise more buttons can still be appended.
                if (mHorizontalScrollView.getScrollX() >= mHorizontalScrollView
                        .computeHorizontalScrollRange()
                        - mHorizontalScrollView.getWidth()
                        && mStringCandidates.length() <= mBtnCount) {

                    setNextBtn(false);
                }

                if (isBlankExist == true) {
                    setNextBtn(false);
                }

                // Near the end of the strip: append more buttons for the remaining candidates
                if (mHorizontalScrollView.getScrollX() >= mHorizontalScrollView
                        .computeHorizontalScrollRange()
                        - (mHorizontalScrollView.getWidth() * 2)) {
                    // The trigger zone is within two view widths of the end. Example: range 3000,
                    // width 300, so it fires at scrollX 2400 or more. The called method decides by
                    // itself whether anything is appended.
                    addButtonToScrollView();
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------

    public void reset() {
        // Blanks and hides every button, scrolls home, disables both page buttons and zeroes
        // mCurBtn. Buttons stay in the layout, so mBtnCount is unchanged, and mStringCandidates is
        // not cleared.
        PPLog.releaseLog(TAG, "reset");
        LinearLayout mPanelLayout1 = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
        for (int i = 0; i < mPanelLayout1.getChildCount(); i++) {
            Button btn = (Button)mPanelLayout1.getChildAt(i);
            btn.setText("");
            btn.setVisibility(View.INVISIBLE);
        }
        mHorizontalScrollView.scrollTo(0, 0);
        mHorizontalScrollView.setSmoothScrollingEnabled(true);
        mHorizontalScrollView.setEnabled(true);

        mCurBtn = 0;

        setNextBtn(false);
        setFrontBtn(false);

        mAddBtn = false;

        if (mCandidateRootView != null) {
            PPLog.debugLog(TAG, "***** request layout, postInvalidate");
            mCandidateRootView.requestLayout();
            mCandidateRootView.postInvalidate();
        }

    }

    public void setFrontBtn(Boolean enable) {
        mPreviousPageBtn.setEnabled(enable);
    }

    public void setNextBtn(Boolean enable) {
        mNextPageBtn.setEnabled(enable);
    }

    /**
     * Appends buttons only for non-handwriting keyboards, and only while the held candidates
     * outnumber the buttons.
     */
    public void addButtonToScrollView() {
        PPLog.debugLog(TAG, "addButtonToScrollView");
        // not for handwriting
        if (!(mKeyboard instanceof HandwriteKeyboard)) {
            // Length here is in chars. Example: 100 held chars and 30 buttons gives 90 buttons
            // after one append, still short, so a later page near the end appends 60 more.
            if (mStringCandidates.length() > mBtnCount) {
                // Tells the refill below not to scroll back to the start or reset the page
                // buttons.
                mAddBtn = true;
                int added_btn_num = 60;
                Button btn = null;
                LinearLayout linearLay = (LinearLayout)mHorizontalScrollView
                        .findViewById(R.id.linearLayout1);

                for (int i = 0; i < added_btn_num; i++) {

                    btn = new Button(new ContextThemeWrapper(mKeyboard.getIME(), R.style.Key_Style),
                            null, R.style.Key_Style);
                    btn.setTransformationMethod(null);
                    btn.setSingleLine();
                    btn.setEllipsize(null);

                    btn.setText("");
                    btn.setVisibility(View.VISIBLE);

                    btn.setBackgroundResource(R.drawable.key_group_normal_img);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));
                    btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // These buttons get only the click listener, never mTouchListener, unlike
                    // those from addButtonToScrollView(int).
                    btn.setOnClickListener(mListener);

                    linearLay.addView(btn);
                }// End add new Button loop
                mBtnCount = linearLay.getChildCount();

                // refill all buttons, including the new ones
                SetCandidatePopupWindow(mStringCandidates);
            }
        }
    }

    private void setWindowManager(WindowManager wm) {
        PPLog.debugLog(TAG, "setWindowManager");
        mWm = wm;
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
    }

    /**
     * A null array clears the strip through reset. Otherwise the chars are turned into a builder
     * and spread one character per button.
     */
    public void setData(final char[] data) {
        PPLog.debugLog(TAG, "******** setData, data = " + data);

        final StringBuilder sbBuilder;
        PPLog.debugLog(TAG, "setData");

        if (data != null) {
            sbBuilder = Utility.chars2sb(data);
            PPLog.debugLog(TAG, "******** setData, sbBuilder = " + sbBuilder);
            SetCandidatePopupWindow(sbBuilder);
            mHorizontalScrollView.setEnabled(true);

        } else {
            PPLog.debugLog(TAG, "no result calling result");
            reset();
        }
    }

    /**
     * Copies at most RELATION_NUM phrases. An empty array gives an empty list, which hides every
     * button, while null goes through reset.
     */
    public void setRelationData(String[] data) {
        if (data != null) {
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < data.length && i < RELATION_NUM; i++)
                list.add(data[i]);

            SetCandidatePhrasePopupWindow(list);
            mHorizontalScrollView.setEnabled(true);

        } else {
            reset();
        }
    }

    /**
     * Puts one code point on each button in order and blanks and hides the spare buttons.
     * Characters beyond the button count stay unshown until buttons are appended.
     */
    public void SetCandidatePopupWindow(final StringBuilder candidates) {
        int lastBtnPos = 0;

        // The builder reference itself is kept, not a copy, so later changes by the caller show up
        // in the next length check or refill.
        mStringCandidates = candidates;

        PPLog.releaseLog(TAG, "SetCandidatePopupWindow Size " + candidates.length());

        LinearLayout linearLay = (LinearLayout)mHorizontalScrollView
                .findViewById(R.id.linearLayout1);

        PPLog.releaseLog(TAG, "******** SetCandidatePopupWindow, srcBuilder.length=" + candidates.length());
        PPLog.releaseLog("Debug20260226", "******** SetCandidatePopupWindow, srcBuilder.length=" + candidates.length());

        final String srcTemp = candidates.toString();
        // The loop is capped by code points, so a surrogate pair takes one button. Example: "a"
        // plus one supplementary character is 3 chars but 2 code points, which gives two buttons.
        final int length = srcTemp.codePointCount(0, srcTemp.length());
        final char[] tempBuilder = srcTemp.toCharArray();

        int k = 0;
        // index into tempBuilder; advances by two for surrogate pairs
        int charIndex = 0;
        PPLog.releaseLog(TAG, "********setCandidatePopupWindow, length = " + length);
        PPLog.releaseLog("Debug20260226", "********setCandidatePopupWindow, length = " + length);
        for (k = 0; k < linearLay.getChildCount() && k < length; k++) {

            Button btn = (Button)linearLay.getChildAt(k);

            char highChar = tempBuilder[charIndex];
            char lowChar = 0;
            // A pair is formed only when a high surrogate is directly followed by a low one; a
            // lone surrogate gets its own button. charIndex advances by 2 for a pair and by 1
            // otherwise.
            if (Character.isHighSurrogate(highChar) && charIndex + 1 < tempBuilder.length) {
                if (Character.isLowSurrogate(tempBuilder[charIndex + 1])) {
                    lowChar = tempBuilder[charIndex + 1];
                    charIndex++;
                }
            }
            charIndex++;

            // A low surrogate is never 0, so 0 reliably means no pair was formed.
            if (lowChar != 0) {
                PPLog.releaseLog("Debug20260226",
                        "********setCandidatePopupWindow, Character AA = "
                                + String.valueOf(Character.toChars(Character.toCodePoint(highChar, lowChar))));
                btn.setText(String.valueOf(Character.toChars(Character.toCodePoint(highChar, lowChar))));
                btn.setTag(String.valueOf(Character.toChars(Character.toCodePoint(highChar, lowChar))));
            } else {
                PPLog.releaseLog("Debug20260226",
                        "********setCandidatePopupWindow, Character BB = " + String.valueOf(highChar));
                btn.setText(String.valueOf(highChar));
                // The tag carries the same string as the label.
                btn.setTag(String.valueOf(highChar));
            }

            btn.setVisibility(View.VISIBLE);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));
            // getWidth returns the width from the last layout pass, so buttons not yet laid out
            // count as 0 and the sum reflects the previous layout.
            lastBtnPos += btn.getWidth();
            btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        for (; k < linearLay.getChildCount(); k++) {
            Button btn = (Button)linearLay.getChildAt(k);
            btn.setText("");
            btn.setVisibility(View.INVISIBLE);
        }

        PPLog.releaseLog(TAG, "in SetCandidatePopupWindow, mAddBtn = " + mAddBtn);
        // Skipped during an append so the user's page position is kept. Otherwise next is enabled
        // once the summed widths reach the view width. Example: five 60-pixel buttons make 300
        // against a width of 300, which is not below it, so next is enabled.
        if (!mAddBtn) {
            PPLog.debugLog(TAG, "******** scroll to first element");
            mHorizontalScrollView.scrollTo(0, 0);
            mHorizontalScrollView.setSmoothScrollingEnabled(true);
            mCurBtn = 0;

            PPLog.releaseLog(TAG, "in SetCandidatePopupWindow, lastBtnPos = " + lastBtnPos);
            PPLog.releaseLog(TAG, "in SetCandidatePopupWindow, getWidth = "
                    + mHorizontalScrollView.getWidth());

            if (lastBtnPos < mHorizontalScrollView.getWidth()) {
                setNextBtn(false);
            } else {
                setNextBtn(true);
            }

            setFrontBtn(false);
        }
        mAddBtn = false;

        PPLog.releaseLog(TAG, "******** mCandidateRootView = " + mCandidateRootView);
        if (mCandidateRootView != null) {
            PPLog.releaseLog(TAG, "***** request layout, postInvalidate");
            mCandidateRootView.requestLayout();
            mCandidateRootView.postInvalidate();
        }
    }// End SetCandidatePopupWindow()

    /**
     * Puts one phrase on each button and sets every width from measured text. Phrases containing
     * "@" are shown shortened over two lines.
     */
    public void SetCandidatePhrasePopupWindow(final ArrayList<String> phrases) {

        PPLog.releaseLog(TAG, "SetCandidatePhrasePopupWindow");
        // A builder of zero chars, one per phrase, so length checks elsewhere compare the phrase
        // count with mBtnCount.
        mStringCandidates = new StringBuilder().append(new char[phrases.size()]);
        PPLog.releaseLog(TAG, "SetCandidatePhrasePopupWindow Size " + phrases.size());

        Paint paint = new Paint();
        ArrayList<String> new_list = new ArrayList<String>();

        int lastBtnPos = 0;
        LinearLayout linearLay = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);

        int i = 0;
        for (i = 0; i < linearLay.getChildCount() && i < phrases.size(); i++) {

            Button btn = (Button)linearLay.getChildAt(i);
            int strwid;

            if (phrases.get(i).contains("@")) {

                // split drops trailing empty pieces, so "abc@" yields one piece and takes the
                // single-line branch below. With several "@" only the first two pieces are shown.
                String[] array = phrases.get(i).split("@");

                PPLog.releaseLog(TAG, "分割電子郵件的結果: " + array.length);

                String displayTitle = "";
                String displayAdress = "";

                if (array != null && array.length > 1) {

                    // A name part over 13 chars keeps its first and last 5 around "..."; for
                    // example 20 chars become 13. A domain part over 13 chars keeps its first 10
                    // plus "...".
                    if (array[0].length() > 13) {
                        displayTitle = array[0].substring(0, 5) + "..."
                                + array[0].substring(array[0].length() - 5);
                    } else {
                        displayTitle = array[0];
                    }

                    if (array[1].length() > 13) {
                        displayAdress = array[1].substring(0, 10) + "...";
                    } else {
                        displayAdress = array[1];
                    }
                }

                PPLog.releaseLog(TAG, "分割電子郵件, 文字大小設為 14dp, 計算 Padding Start/End ");
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.getIME().getResources()
                        .getDimension(R.dimen.keyboardview_email_text_size));
                btn.setGravity(Gravity.CENTER | Gravity.CLIP_VERTICAL);

                PPLog.releaseLog(TAG, "分割電子郵件, 文字大小設為 16dp, 計算 Padding Start/End ");
                paint.setTextSize(mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_email_paint_size));
                if (array.length > 1) {

                    PPLog.releaseLog(TAG, "分割電子郵件, 成功");
                    String btnStr = displayTitle + "\n@" + displayAdress;
                    // new_list gains exactly one entry per earlier phrase, so index i is always
                    // its end and both branches append.
                    if (i < new_list.size())
                        new_list.add(i, btnStr);
                    else
                        new_list.add(btnStr);

                    // The label takes two lines, so the wider line sets the width.
                    strwid = (int)Math.max(paint.measureText(displayTitle), paint.measureText("@" + displayAdress));

                    btn.setSingleLine(false);
                    btn.setMaxLines(2);
                    btn.setEllipsize(null);
                } else {
                    PPLog.releaseLog(TAG, "分割電子郵件, 失敗");
                    new_list.add(phrases.get(i));

                    // Without a usable split, the width comes from at most the first 13 chars and
                    // the middle of the text is ellipsized.
                    strwid = (int)paint.measureText(phrases.get(i), 0, Math.min(phrases.get(i).length(), 13));
                    btn.setSingleLine(true);
                    btn.setMaxLines(1);
                    btn.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
            } else {
                new_list.add(i, phrases.get(i));

                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));
                btn.setSingleLine(true);
                btn.setMaxLines(1);
                btn.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                btn.setGravity(Gravity.CENTER | Gravity.CLIP_VERTICAL);

                paint.setTextSize(mKeyboard.getIME().getResources().getDimension(R.dimen.keyboardview_text_size));

                // Phrases under 13 chars are measured whole.
                if (phrases.get(i).length() < 13) {
                    strwid = (int)paint.measureText(phrases.get(i));
                } else {
                    // Longer phrases get the width of their first 13 chars; the middle is ellipsized.
                    strwid = (int)paint.measureText(phrases.get(i), 0, 13);
                }

                PPLog.releaseLog(TAG, "strwid=" + (strwid));
            }

            PPLog.releaseLog(TAG, "******** new_list.get(i) = " + new_list.get(i));
            btn.setText(new_list.get(i));
            // The tag keeps the full phrase while the label may be shortened.
            btn.setTag(phrases.get(i));
            btn.setVisibility(View.VISIBLE);
            btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Adds twice the left padding, treating padding as equal on both sides. Example: text
            // width 120 and padding 16 give 152. setWidth then fixes that width in place of
            // wrap_content.
            int btnNewWidth = strwid + btn.getPaddingLeft() * 2;

            PPLog.releaseLog(TAG, "******** btn.getPaddingLeft() = " + btn.getPaddingLeft());
            PPLog.releaseLog(TAG, "******** btnNewWidth = " + btnNewWidth);

            btn.setWidth(btnNewWidth);
            lastBtnPos += btnNewWidth;
        }
        for (; i < linearLay.getChildCount(); i++) {
            Button btn = (Button)linearLay.getChildAt(i);
            btn.setText("");
            btn.setVisibility(View.INVISIBLE);
        }

        if (!mAddBtn) {
            mHorizontalScrollView.scrollTo(0, 0);
            mHorizontalScrollView.setSmoothScrollingEnabled(true);
            mCurBtn = 0;

            // Uses <= here where the character fill uses <, so a strip exactly as wide as the view
            // disables next.
            if (lastBtnPos <= mHorizontalScrollView.getWidth()) {
                setNextBtn(false);
            } else {
                setNextBtn(true);
            }

            setFrontBtn(false);
        }
        mAddBtn = false;

        PPLog.releaseLog(TAG, "******** mCandidateRootView = " + mCandidateRootView);
        if (mCandidateRootView != null) {
            PPLog.releaseLog(TAG, "***** request layout, postInvalidate");
            mCandidateRootView.requestLayout();
            mCandidateRootView.postInvalidate();
        }

    }// End SetCandidatePhrasePopupWindow()

    /**
     * Sets mCurBtn to the first button whose span contains the scroll position; if none does,
     * mCurBtn is left as it was. At a shared edge the earlier button wins: x 300 with buttons at
     * 240–300 and 300–360 picks the first.
     */
    public void setCurrentBtn(int left) {
        PPLog.debugLog(TAG, "in setCurrentBtn");
        PPLog.debugLog(TAG, "scrollX = " + left);
        PPLog.debugLog(TAG, "mCurBtn = " + mCurBtn);
        LinearLayout linearLay = (LinearLayout)mHorizontalScrollView.findViewById(R.id.linearLayout1);
        for (int i = 0; i < linearLay.getChildCount(); i++) {
            Button btn = (Button)linearLay.getChildAt(i);
            if (btn.getLeft() <= left && btn.getRight() >= left) {
                mCurBtn = i;
                break;
            }
        }
        PPLog.debugLog(TAG, "new mCurBtn = " + mCurBtn);
    }

}
