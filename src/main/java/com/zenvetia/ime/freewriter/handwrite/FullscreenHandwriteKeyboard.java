/*
 * Runs the full-screen handwriting input view of the input method. onStartInputView builds a
 * stacked layout: a buffer row with a cursor-move keypad, the candidate, relation and symbol
 * areas, and the toolbar. It then creates two HandwriteView canvases, which a delayed timer shows
 * in PopupWindows above that layout. The full-screen mode from HWSettings (0, 1 or 2) decides
 * which recognize overload does the work, and bRepeatRecongize carries that choice between them.
 * The processRecogResult overloads fill the candidate and relation controllers, the composing text
 * and, in mode 2 only, the buffer row, whose highlighted button follows mCurrentBufferIndex.
 * onFinishInputView drops the popups, views and controllers, so every onStartInputView rebuilds
 * them.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.PenKeyboard;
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
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.util.ArrayList;
import java.util.List;

public class FullscreenHandwriteKeyboard extends HandwriteKeyboard implements
		OnTouchListener {
	
	// true - using DoubleDraw feature - Large buffer (Canvas) is used.
	// false - DoubleDraw feature disabled
	private static boolean DoubleDraw = true;

	private static final String TAG = "FHK";
	private static final int LANDSCAPE_CANDIDATE_NUM = 4;
	private static final int LANDSCAPE_RELATION_NUM = 4;
	private static final int LANDSCAPE_RELATION_START_INDEX = 6;
	/**
	 * Base delay in milliseconds; onStartInputView multiplies it by 10, so the handwriting popups
	 * appear 50 * 10 = 500 ms after the input view starts.
	 */
	private static final long MAX_POPUPTIME = 50L;

	/**
	 * Height of the drawing area above the keyboard. It is computed as visible display height
	 * minus input view height, so 1920 - 700 gives 1220 pixels. It is also used as the negative y
	 * offset that lifts both popups above the toolbar.
	 */
	private int mFullscreenHWGridHeight;
	/**
	 * Full-height popup holding mHWGridView. The timer shows it once and dismisses it at once; the
	 * temp view's ACTION_DOWN listener shows it again. It is null between onFinishInputView and
	 * the next timer run.
	 */
	protected PopupWindow mFullscreenHWPopupWindow;
	/**
	 * Popup holding mTempView, sized to mFullscreenHWGridHeight. Under DoubleDraw it takes the
	 * first touch, then forwards each event to mHWGridView.
	 */
	private PopupWindow mFullscreenTempPopupWindow;
	private LinearLayout mInputView;
	private ZenvetiaSkb mMoveCursorKeyboard;
	private ZenvetiaSkbView mMoveCursorKeyboardView;
	/**
	 * Buffer-row controller. It stays non-null only in full-screen mode 2, so setBufferWords,
	 * setKeybarLabel and the buffer drawable helpers do nothing in modes 0 and 1.
	 */
	private CandidateController mMultiRecogBufferKeyboard;
	private CandidateView mMultiRecogBufferSkbView;
	private ZenvetiaSkb mSymbolKeyboard;
	private ZenvetiaSkbView mSymbolSkbView;
	private HandwriteView mTempView;
	private WindowManager.LayoutParams mTipsLayoutParam;
	private PopupWindow mTipsPopup;
	private WindowManager mWindowManager;

	/**
	 * A single Handler instance, so a new startTimer call replaces any show still pending from an
	 * earlier onStartInputView.
	 */
	private FullscreenPopupDelayShowTimer mPopupDelayShowTimer = new FullscreenPopupDelayShowTimer();

	/**
	 * Reused output for getWindowVisibleDisplayFrame. Both onStartInputView and the timer
	 * overwrite it before reading it.
	 */
	Rect mVisibleDisplayRect = new Rect();
	/**
	 * Index of the buffer character whose candidates are shown. It is used to index mRecogResults
	 * and the buffer buttons, so it must stay below both lengths.
	 */
	private int mCurrentBufferIndex = 0;
	/**
	 * Original backgrounds of the buffer buttons, captured only in mode 2. While it is null,
	 * resetBufferKeyDownDrawable returns without doing anything.
	 */
	private Drawable[] mBufferNormalKeyBackground = null;
	/**
	 * Set from ImeShareProcess.CheckEnableCompose on each onStartInput. When false, every
	 * composing update first deletes mComposingText.length() characters before the cursor, then
	 * sets the composing text again.
	 */
	private boolean mUseComposing = true;
	private int mSelectedButton = 0;
	/**
	 * Number of buffer buttons holding recognized characters. setBufferKeyDownDrawable resets
	 * backgrounds only on this many buttons.
	 */
	private int mActiveButtons = 0;
	/**
	 * Set when a candidate, relation or buffer button receives ACTION_DOWN. While it is set,
	 * onTouch on the toolbar and symbol views consumes every event, and other buttons are ignored
	 * until the locked view gets UP or CANCEL.
	 */
	private boolean mFunctionKeyLocked = false;
	private View mFunctionKeyLockedView = null;

	/**
	 * Delayed one-shot task that places the two handwriting popups over the screen area above the
	 * input view once that view has been laid out. mTimerPending tracks whether a post is still
	 * queued, so removeTimer knows whether there is a callback to cancel.
	 */
	private class FullscreenPopupDelayShowTimer extends Handler implements Runnable {
		private boolean mTimerPending = false;
		/**
		 * Cancels any pending run before posting, so at most one delayed show is ever queued.
		 */
		public void startTimer(long time) {
			PPLog.debugLog(TAG, "Popupwindow startTimer ");
			removeTimer();
			mTimerPending = true;
			postDelayed(this, time);
			}
		/**
		 * Returns true only when a queued run was actually removed.
		 */
		public boolean removeTimer() {
			if (mTimerPending) {
				mTimerPending = false;
				removeCallbacks(this);
				return true;
				}
			return false;
			}
		/**
		 * Each guard returns quietly when the IME window or the input view is not on screen,
		 * because a popup anchored to a view that is not shown cannot be placed. The measured
		 * height of mInputView is read here rather than in onStartInputView, because the layout
		 * pass has run by now.
		 */
		@Override
		public void run() {
			
			if(!mInputMethodService.getWindow().isShowing()){
				PPLog.debugLog(TAG, "mInputMethodService.getWindow().isShowing return false");
				return;
			}
			
			if(mInputView == null){
				PPLog.debugLog(TAG, "mInputView==null");
				return;
			}
			
			// make sure mInputView is really showing on the screen
			if(mInputView.isShown()==false){
				PPLog.debugLog(TAG, "mInputView.isShown()==false");
				return;
			}
			
			
			if (mHWGridView != null) {
				PPLog.debugLog(TAG, "Popupwindow HW Fulscreen ");
				
				// The visible frame excludes system bars, so the popups cover only the usable
				// screen area.
				mInputMethodService.getWindow().getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(mVisibleDisplayRect);
				
				// get the top of keyboardView
				mFullscreenHWGridHeight = (mVisibleDisplayRect.height() - mInputView
						.getMeasuredHeight());

				// re-use the handwriting buffer (temp view) popup if it already exists
				if (mFullscreenTempPopupWindow == null) {
					// The temp popup is exactly as tall as the drawing area above the keyboard.
					// The grid popup below uses the full visible height.
					mFullscreenTempPopupWindow = new PopupWindow(mTempView,
							mVisibleDisplayRect.width(),
							mFullscreenHWGridHeight);
					mFullscreenTempPopupWindow.setBackgroundDrawable(null);
					mFullscreenTempPopupWindow.setAttachedInDecor(false);
					}
				else {
					mFullscreenTempPopupWindow.setWidth(mVisibleDisplayRect
							.width());
					mFullscreenTempPopupWindow.setHeight(mFullscreenHWGridHeight);
					}
				mFullscreenTempPopupWindow.setContentView(mTempView);

				// re-use the handwriting popup if it already exists
				if (mFullscreenHWPopupWindow == null) {
					mFullscreenHWPopupWindow = new PopupWindow(mHWGridView,
							mVisibleDisplayRect.width(),
							mVisibleDisplayRect.height());
					mFullscreenHWPopupWindow.setBackgroundDrawable(null);
					mFullscreenHWPopupWindow.setAttachedInDecor(false);
					}
				else {
					mFullscreenHWPopupWindow.setWidth(mVisibleDisplayRect
							.width());
					mFullscreenHWPopupWindow.setHeight(mVisibleDisplayRect
							.height());
					}
				mFullscreenHWPopupWindow.setContentView(mHWGridView);

				PPLog.debugLog(TAG, "show popup window onStartInputView");

				// Before Android O the overlay type is TYPE_SYSTEM_ALERT; from O on it must be
				// TYPE_APPLICATION_OVERLAY, since the older type is no longer accepted for app
				// overlays.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
					mFullscreenTempPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}else {
					mFullscreenTempPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				}

				// positioned relative to mToolbarSkbView
				mFullscreenTempPopupWindow.showAtLocation(mToolbarSkbView,
						Gravity.TOP | Gravity.LEFT, 0,
						-mFullscreenHWGridHeight);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
					mFullscreenHWPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}else {
					mFullscreenHWPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				}
				// Showing and then dismissing the grid popup right away leaves it configured and
				// sized. The temp view's ACTION_DOWN listener can then re-show it with the same
				// anchor and offset.
				mFullscreenHWPopupWindow.showAtLocation(mToolbarSkbView,
						Gravity.TOP | Gravity.LEFT, 0,
						-mFullscreenHWGridHeight);
				mFullscreenHWPopupWindow.dismiss();
				}
			}
		}

	/**
	 * Dismisses both popups before the base class re-creates its interface, so no popup stays
	 * attached to a view that is being replaced.
	 */
	@Override
	public void onInitializeInterface() {
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
		super.onInitializeInterface();
		}

	/**
	 * The composing policy is read once per input session, before the base class handles the new
	 * editor.
	 */
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		ImeShareProcess.setService(mInputMethodService);
		mUseComposing = ImeShareProcess.CheckEnableCompose();
		PPLog.debugLog(TAG, "mUseComposing="+mUseComposing);
		super.onStartInput(attribute, restarting);
		}

	/**
	 * Builds the whole input view from scratch on each call. The children are added in this order:
	 * buffer row, candidate/relation/symbol row(s), toolbar. The handwriting views are created
	 * next, the input view is installed, and then the popup timer, the tips and the layout
	 * listener are started.
	 */
	@Override
	public void onStartInputView(EditorInfo editor, boolean restarting) {
		WindowManager window = (WindowManager) mInputMethodService
				.getSystemService(Context.WINDOW_SERVICE);
		// Starts each input session at the first buffer character. The cursor position is taken
		// from the end of the editor's initial selection.
		mCurrentBufferIndex = 0;
		mCurrentEditor = editor;

		mCurrentCursorPos = editor.initialSelEnd;

		// A fresh LinearLayout is inflated on each start and emptied, so only the views added
		// below appear in it.
		mInputView = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.sbk, null);
		if (mInputView != null) {
			mInputView.removeAllViews();
			}

		// Popups from a previous session are dismissed here; the timer later rebuilds or resizes
		// them for the new layout.
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		Utility.dismissPopupWindow(mFullscreenTempPopupWindow);

		// Mode 2 is multi-character recognition; it decides whether the buffer controller is kept.
		final int multiRecogMode = HWSettings.getFullScreenMode();

		// Buffer KeyBoard for AI system
		final LinearLayout bufferKeyboardArea = (LinearLayout) mInputMethodService
				.getLayoutInflater().inflate(R.layout.handwriting_buffer_row,
						null);
		bufferKeyboardArea.setBackgroundColor(Color.BLACK);
		bufferKeyboardArea.setOrientation(LinearLayout.HORIZONTAL);
		bufferKeyboardArea.setWeightSum(1.0f);
		// Child 0 is replaced with the buffer controller's layout below. Child 1 must stay the
		// move-cursor ZenvetiaSkbView, since it is fetched by index.
		bufferKeyboardArea.removeViewAt(0); // the buffer keyboard is removed
											// here and added again below

		final Resources res = mInputMethodService.getResources();
		// Weight 0.5 of the row's 1.0 weightSum; the move-cursor keypad gets the other 0.5.
		final LinearLayout.LayoutParams bufferkeyboardLayoutParams = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 0.5f);
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				res.getDisplayMetrics());

		// Only in mode 2 are the controller and its CandidateView kept, and the normal backgrounds
		// of the buttons recorded, for the highlight logic in setBufferKeyDownDrawable.
		if (multiRecogMode == 2) { // multi-character mode
			mMultiRecogBufferKeyboard = new CandidateController();
			mMultiRecogBufferKeyboard.setService(this);
			mMultiRecogBufferKeyboard.onInitialize(
					onMultiRecogBufferBtnClickListener, onBtnTouchListener, 6);
			mMultiRecogBufferKeyboard.setPageButtonVisibility(false); // hide the page buttons
			mMultiRecogBufferKeyboard.getLayout().setPadding(0, 0, 0, 0);
			mMultiRecogBufferKeyboard.getLayout().setLayoutParams(
					bufferkeyboardLayoutParams);
			bufferKeyboardArea.addView(mMultiRecogBufferKeyboard.getLayout(), 0);

			final LinearLayout multiRecogBufferLayout = (LinearLayout) bufferKeyboardArea
					.getChildAt(0);
			mMultiRecogBufferSkbView = (CandidateView) multiRecogBufferLayout
					.getChildAt(1);

			final LinearLayout multiRecogLayout = (LinearLayout) mMultiRecogBufferSkbView
					.getChildAt(0);
			final int multiRecogButtonCount = multiRecogLayout.getChildCount();

			// store the normal background of the buffer buttons so it can be
			// restored later
			mBufferNormalKeyBackground = new Drawable[multiRecogButtonCount];

			// One background per button present at this moment. Buttons added later by
			// addButtonToScrollView have no entry; the reset code uses only entry 0.
			for (int i = 0; i < multiRecogButtonCount; i++) {
				mBufferNormalKeyBackground[i] = multiRecogLayout.getChildAt(i)
						.getBackground();
				}
			}
		else {
			// the buffer keyboard layout is still added in the other modes,
			// but the controller itself is not kept
			mMultiRecogBufferKeyboard = new CandidateController();
			mMultiRecogBufferKeyboard.setService(this);
			mMultiRecogBufferKeyboard.onInitialize(
					onMultiRecogBufferBtnClickListener, onBtnTouchListener, 0);
			mMultiRecogBufferKeyboard.setPageButtonVisibility(false);
			mMultiRecogBufferKeyboard.getLayout().setPadding(0, 0, 0, 0);
			mMultiRecogBufferKeyboard.getLayout().setLayoutParams(
					bufferkeyboardLayoutParams);
			bufferKeyboardArea.addView(mMultiRecogBufferKeyboard.getLayout(), 0);

			// The layout stays in the row to keep its width, but dropping the reference makes all
			// buffer-row updates no-ops in modes 0 and 1.
			mMultiRecogBufferKeyboard = null;
			}

		// set layout params to move cursor keyboard view
		final LinearLayout.LayoutParams movecursorKeyboardLayoutParams = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 0.5f);

		// set move cursor keyboard view
		mMoveCursorKeyboardView = (ZenvetiaSkbView) bufferKeyboardArea
				.getChildAt(1);
		mMoveCursorKeyboard = new ZenvetiaSkb(mInputMethodService,
				R.xml.handwriting_move_cursor_continuous);
		PPLog.debugLog(TAG, "mMoveCursorKeyboard = " + mMoveCursorKeyboard);
		mMoveCursorKeyboardView.setKeyboard(mMoveCursorKeyboard);
		PPLog.debugLog(TAG,
				"mMoveCursorKeyboardView width: " + mMoveCursorKeyboardView.getWidth());
		mMoveCursorKeyboardView.setOnKeyboardActionListener(this);
		mMoveCursorKeyboardView.setPreviewEnabled(false); // move cursor
															// keyboard won't
															// have a preview
															// keyboard
		mMoveCursorKeyboardView.setLayoutParams(movecursorKeyboardLayoutParams);

		// The buffer row becomes the first child of the input view, above the candidates.
		mInputView.addView(bufferKeyboardArea);

		// Step1: Setup Candidate
		mCandidateView = new CandidateController();
		mCandidateView.setService(this);
		// Mode 1 uses onNewCandidateBtnClickListener, which commits a tapped candidate at once.
		// Other modes use onCandidateBtnClickListener, which replaces a character inside the
		// composing text.
		if (HWSettings.getFullScreenMode() != 1) {
			mCandidateView.onInitialize(onCandidateBtnClickListener,
					onBtnTouchListener);
			}
		else {
			mCandidateView.onInitialize(onNewCandidateBtnClickListener, 
					onBtnTouchListener);
			}

		// Step2:Setup Relation
		mRelationView = new CandidateController();
		mRelationView.setService(this);
		mRelationView.onInitialize(onRelationBtnClickListener, onBtnTouchListener);

		// Step3: Setup Symbol Keyboard
		mSymbolSkbView = (ZenvetiaSkbView) (mInputMethodService
				.getLayoutInflater().inflate(R.layout.handwriting_symbol_view,
						null));
		mSymbolKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.handwriting_symbols);
		mSymbolSkbView.setKeyboard(mSymbolKeyboard);
		mSymbolSkbView.setOnKeyboardActionListener(this);
		mSymbolSkbView.setOnTouchListener(this);

		final Resources tempRes = mInputMethodService.getResources();

		// In landscape, candidates (0.35), relations (0.5) and symbols (0.15) share one row with
		// weightSum 1, split by two fixed 14 dp spacers. In portrait, candidates (0.75) and
		// symbols (0.25) share a row and the relations take a full row below.
		if (Utility.isPortrait(mInputMethodService) == false) { // Setting for
																// Landscape
																// Screen
			// Step 4: CandidateView in landscape keyboard-->Append into
			// candidateRelationSymbolLayout
			final LinearLayout candidateRelationSymbolLayout = new LinearLayout(
					mInputMethodService);
			candidateRelationSymbolLayout.setBackgroundColor(Color.BLACK);
			candidateRelationSymbolLayout
					.setOrientation(LinearLayout.HORIZONTAL);
			candidateRelationSymbolLayout.setWeightSum(1f);
			final LinearLayout.LayoutParams candidateLayoutParams = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, 0.35f);
			final float space_between_candidate_and_relation = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,   
							tempRes.getDisplayMetrics());
			mCandidateView.getLayout().setPadding(0, 0, 0, 0);
			mCandidateView.getLayout().setLayoutParams(candidateLayoutParams);
			mCandidateView.setPageButtonVisibility(false);

			// Step 5: RelationView in landscape keyboard-->Append into
			// candidateRelationSymbolLayout
			final LinearLayout.LayoutParams relationLayoutParams = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, 0.5f);
			mRelationView.getLayout().setPadding(0, 0, 0, 0);
			mRelationView.getLayout().setLayoutParams(relationLayoutParams);
			mRelationView.setPageButtonVisibility(false);

			// add some space between candidate and relation areas
			final LinearLayout space = new LinearLayout(
					mInputMethodService);
			final LinearLayout space2 = new LinearLayout(
					mInputMethodService);
			// The spacer width is a fixed pixel value converted from dp, so it does not take part
			// in the weight split. At density 2.0, 14 dp becomes 28 pixels.
			final LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(
					(int) space_between_candidate_and_relation, LayoutParams.MATCH_PARENT);                                           
			space.setLayoutParams(spaceLayoutParams);
			space.setOrientation(LinearLayout.HORIZONTAL);
			space.setBackgroundColor(Color.BLACK);

			space2.setLayoutParams(spaceLayoutParams);
			space2.setOrientation(LinearLayout.HORIZONTAL);
			space2.setBackgroundColor(Color.BLACK);

			// Step 6: SymbolView in landscape keyboard-->Append into
			// candidateRelationSymbolLayout
			final LinearLayout.LayoutParams symbolLayoutParams = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, 0.15f);
			mSymbolSkbView.setLayoutParams(symbolLayoutParams);

			candidateRelationSymbolLayout.addView(mCandidateView.getLayout());
			candidateRelationSymbolLayout.addView(space);
			candidateRelationSymbolLayout.addView(mRelationView.getLayout());
			candidateRelationSymbolLayout.addView(space2);
			candidateRelationSymbolLayout.addView(mSymbolSkbView);
			// Step 7: candidateRelationSymbolLayout-->Append into mInputView
			mInputView.addView(candidateRelationSymbolLayout);

			}
		else {
			// Step 4: CandidateView-->Append into candidateSymbolLayout
			final LinearLayout candidateSymbolLayout = new LinearLayout(
					mInputMethodService);
			candidateSymbolLayout.setBackgroundColor(Color.BLACK);
			candidateSymbolLayout.setOrientation(LinearLayout.HORIZONTAL);
			candidateSymbolLayout.setWeightSum(1f);

			final LinearLayout.LayoutParams candidateLayoutParams = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, 0.75f); 
			final float space_between_candidate_and_symbol = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							10, tempRes.getDisplayMetrics());
			mCandidateView.getLayout().setPadding(0, 0, 0, 0);
			mCandidateView.getLayout().setLayoutParams(candidateLayoutParams);
			mCandidateView.setPageButtonVisibility(false);
			candidateSymbolLayout.addView(mCandidateView.getLayout());

			final LinearLayout.LayoutParams symbolLayoutParams = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, 0.25f);
			mSymbolSkbView.setLayoutParams(symbolLayoutParams);

			final LinearLayout space = new LinearLayout(
					mInputMethodService);
			final LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(
					(int) space_between_candidate_and_symbol,
					LayoutParams.MATCH_PARENT);                                           
			space.setLayoutParams(spaceLayoutParams);
			space.setOrientation(LinearLayout.HORIZONTAL);
			space.setBackgroundColor(Color.BLACK);
			candidateSymbolLayout.addView(space);
			candidateSymbolLayout.addView(mSymbolSkbView);

			// Step 5: candidateSymbolLayout-->Append into mInputView
			mInputView.addView(candidateSymbolLayout);

			final DisplayMetrics dm = mInputMethodService.getResources().getDisplayMetrics();

			// Step 6: RelationView
			final LinearLayout.LayoutParams relationLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mRelationView.getLayout().setLayoutParams(relationLayoutParams);
			mRelationView.setPageButtonVisibility(false);
			// The relation row keeps at least 50 pixels of height even when its controller has no
			// data.
			mRelationView.getLayout().setMinimumHeight(50); // minimum height of the relation view
			// Step 7: RelationView-->Append into mInputView
			mInputView.addView(mRelationView.getLayout());
			}

		// The toolbar is rebuilt from its XML on each start. mToolbarSkbView also anchors both
		// popups and the tips, so it must be added before the timer fires.
		mToolbarKeyboard = new ZenvetiaSkb(mInputMethodService,
				R.xml.handwriting_fullscreen);
		initKeyStyle(mToolbarKeyboard);
		mToolbarSkbView.setPreviewEnabled(true);
		mToolbarSkbView.setKeyboard(mToolbarKeyboard);
		mToolbarSkbView.setOnKeyboardActionListener(this);
		mToolbarSkbView.setOnTouchListener(this);
		mInputView.addView(mToolbarSkbView);

		// The first estimate of the grid height uses mInputView.getHeight() before any layout
		// pass; the timer recomputes it from the measured height before the popups are shown.
		mInputMethodService.getWindow().getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(mVisibleDisplayRect);

		mFullscreenHWGridHeight = mVisibleDisplayRect.height()
				- mInputView.getHeight();

		// mHWGridView receives this as its callback owner. Under DoubleDraw the temp view is given
		// null and only mirrors strokes.
		mHWGridView = (HandwriteView) (mInputMethodService.getLayoutInflater()
				.inflate(R.layout.fullscreen_input, null));

		mHWGridView.mIsFullScreen = true;
		mHWGridView.mFullScreenColor = 0;
		mHWGridView.setBackgroundDrawable(null);
		mHWGridView.init(this, window.getDefaultDisplay().getWidth(),
				mFullscreenHWGridHeight);

		mTempView = (HandwriteView) (mInputMethodService.getLayoutInflater()
				.inflate(R.layout.fullscreen_input, null));

		// The bottom label on the pad is the settings entry whose index equals the current mode. A
		// mode outside 0 to 2 leaves mBottomString unchanged.
		final String[] mHandWriteFullScreenModeArray = mInputMethodService
				.getResources().getStringArray(
						R.array.setting_fullscreen_mode_list);
		mTempView.setBackgroundDrawable(null);
		// this setting is used to display a string in the bottom area of
		// handwriting pad.
		if (HWSettings.getFullScreenMode() == 2) {
			mTempView.mBottomString = mHandWriteFullScreenModeArray[2];
			}
		else if (HWSettings.getFullScreenMode() == 0) {
			mTempView.mBottomString = mHandWriteFullScreenModeArray[0];
			}
		else if (HWSettings.getFullScreenMode() == 1) {
			mTempView.mBottomString = mHandWriteFullScreenModeArray[1];
			}

		// Lite builds append the lite-version string to the label.
		if (Const.isLiteVersion) {
			mTempView.mBottomString = mTempView.mBottomString + " - " + mInputMethodService.getString(R.string.lite_version);
			}

		mTempView.setBackgroundDrawable(null);
		mTempView.mIsFullScreen = true;

		// set up DoubleDraw-implemented TempView's listener
		if (DoubleDraw) {
			// Under DoubleDraw the temp view is the visible surface inside its popup. Its touches
			// are forwarded to mHWGridView, and the grid mirrors back only when wait-writing is
			// on.
			mTempView.init(null, window.getDefaultDisplay().getWidth(),
					mFullscreenHWGridHeight);
			mTempView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) { 
					// The first ACTION_DOWN brings the full-height grid popup back, using the same
					// anchor and offset as the timer.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
							&& mFullscreenHWPopupWindow != null) {
						PPLog.debugLog(TAG, "show popup window while onTouch");

						mFullscreenHWPopupWindow.showAtLocation(mToolbarSkbView,
								Gravity.TOP | Gravity.LEFT, 0,
								-mFullscreenHWGridHeight);
						}

					if (mHWGridView != null) {
						// the touch event is passed on to the grid view
						mHWGridView.onTouchEvent(motionEvent);
						}

					// Returning false leaves the event unconsumed, so the temp view still handles
					// its own drawing.
					return false;
					}
				});
			mHWGridView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) { 
					// Mirroring back into the temp view happens only with wait-writing on. The
					// strokes then stay visible in the temp view while the grid handles
					// recognition.
					if (HWSettings.getWaitWriting()
							&& mTempView != null) {
						mTempView.onTouchEvent(motionEvent); // mirror the touch to the temp view for DoubleDraw
						}

					return false;
					}
				});
			}
		else
			mTempView
					.init(this, window.getDefaultDisplay().getWidth(),
							mFullscreenHWGridHeight);

		// The input view must be installed before super.onStartInputView and before the timer,
		// because the timer checks mInputView.isShown().
		mInputMethodService.setInputView(mInputView);

		// Clears candidates, relations, buffer row and composing text left from the previous
		// session.
		resetAllKeybar(); // reset buffer when on Start Input

		super.onStartInputView(editor, restarting);

		// The delay gives the new input view time to be laid out. If it is not yet shown when the
		// timer fires, no popup is created for this session.
		mPopupDelayShowTimer.startTimer(MAX_POPUPTIME * 10);
		// Forces another layout pass after the view is attached, so the timer reads a real
		// measured height.
		if(mInputView!=null)mInputView.post(new Runnable(){
			public void run() {
				if(mInputView!=null)mInputView.requestLayout();
				}
			});
		PPLog.debugLog(TAG, "onStartInputView : popup window show delay = " + MAX_POPUPTIME * 10);
		
		// show the tips the first time the keyboard is opened
		if (mInputView != null) {
			// Tips are tried 500 ms after start; showOneTipsRunnable returns early if the view is
			// gone or the tips were already seen.
			mInputView.postDelayed(showOneTipsRunnable, 500L);
			}
		
		// The listener is removed in onFinishInputView only when finishingInput is true.
		if (mInputView != null && mInputView.getViewTreeObserver() != null) {
			mInputView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
			}
		}
	
    // dismiss the preview popup when the keyboard is hidden
    protected final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener =
    		new ViewTreeObserver.OnGlobalLayoutListener() {
    			// Runs on every layout of the input view. When the view is gone or its window
    			// visibility is GONE, an open long-press preview is dismissed and SecondChoice is
    			// cleared, so a later ACTION_UP in onTouch commits nothing.
    			@Override
		        public void onGlobalLayout() {
		            // Dropping the popup and SecondChoice together with the dismiss leaves a later
		            // ACTION_UP to the key itself.
		            if ((mInputView == null 
		            		|| mInputView.getWindowVisibility() == View.GONE)
		    			&& mPreviewPopup != null && mPreviewPopup.isShowing()) {
		    			mPreviewPopup.dismiss();
		    			mPreviewPopup = null;
		    			SecondChoice = "";
		    			}
		        	}
            };
    
	/**
	 * Passes a committed relation word to RelationModel so it can update its associations. With
	 * the PUA converter on, the word first goes through the native UTF-32 to UTF-16 conversion.
	 * For a two-character word the buffers hold 5 entries; indexes 0 and 1 are filled and the
	 * conversion count is 2.
	 */
	private void updateAssociate(String word) {
		RelationModel relatModel = RelationModel.getInstance(mInputMethodService);
		if (HWSettings.getPUAConverter(mInputMethodService)) {
			int[] u32buffer;
			short[] u16buffer;
			PPLog.debugLog(TAG, "******** value = " + word);

			// Buffers are sized twice the char count plus one; only the first word.length()
			// entries are used.
			u16buffer = new short[word.length() * 2 + 1];
			u32buffer = new int[word.length() * 2 + 1];

			int index = 0;
			for (index = 0; index < word.length(); index ++) {
				u32buffer[index] = word.codePointAt(index);
				}
			JNISDK_HWR.HWRConvertUTF32_2_UTF16(u32buffer, u16buffer, index);

			String newvalue = "";
			// Rebuilds the string from the first word.length() converted 16-bit values, each
			// masked to an unsigned char before Character.toChars.
			for (index = 0; index < word.length(); index ++) {
				newvalue = newvalue + String.copyValueOf(Character.toChars((u16buffer[index]) & 0xFFFF));
				}
			relatModel.updateAssociate(newvalue);
			}
		else { 	
			// 取自動聯想字詞
			relatModel.updateAssociate(word); 
			}
		}
	
	/**
	 * Clears both candidate controllers and the buffer row, restores the normal buffer
	 * backgrounds, then clears the composing text. Nearly every commit, cursor and switch path
	 * calls it.
	 */
	@Override
	protected void resetAllKeybar() {
		if (mCandidateView != null) {
			mCandidateView.setData(null);
			}
		if (mRelationView != null) {
			mRelationView.setData(null);
			}
		// Passing null data resets the buffer buttons; with the controller null in modes 0 and 1
		// this does nothing.
		setKeybarLabel(mMultiRecogBufferKeyboard, 0, null, 0);
		resetBufferKeyDownDrawable(true);

		// reset composing text
		resetComposingText();
		}

	/**
	 * Hides both handwriting popups and finishes any composing text in the editor before clearing
	 * the bars, so the text already shown stays in place.
	 */
	@Override
	public void DismissPopup() {
		PPLog.debugLog("CustomerReport_20180409", 
				"FullscreenHandwriteKeyboard.DismissPopup");
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
		if (mInputMethodService.getCurrentInputConnection() != null) {
			mInputMethodService.getCurrentInputConnection().finishComposingText();
			}
		resetAllKeybar();
		}

	/**
	 * Fills the candidate bar from one recognition result and the relation bar from its first
	 * character. The first code point is masked to 16 bits and wrapped as a one-character string
	 * for convertRelations. Any exception is logged and leaves the bars as they stood.
	 */
	@Override
	protected void showCandidateAndRelation(char[] candidateStr, int num) {
		PPLog.releaseLog(TAG, "showCandidateAndRelation");
		if (mCandidateView == null || mRelationView == null) {
			// prevent NullPointerException.
			return;
			}

		char[] newArray = null;

		try {
			newArray = convertCode(candidateStr);

			// set candidates
			mCandidateView.setData(newArray);

			CharSequence word = null;

			// relation hint update
			if (HWSettings.getPUAConverter(mInputMethodService)) {
				// Only the first character of the candidates feeds the relation lookup.
				word = String.copyValueOf(Character.toChars(String.valueOf(
						candidateStr).codePointAt(0) & 0xFFFF));
				
				word = word.subSequence(0, word.length());
				String[] strArray = convertRelations(word);

				// When evaluation is not allowed and not all functions are enabled, the relation
				// bar shows a single lite-limitation message and the candidate bar is cleared.
				if (!Utility.allowEvaluation(mInputMethodService) && !Utility.isAllFunctionsEnabled(mInputMethodService)) {
					strArray = new String[1];
					strArray[0] = getApplicationContext().getResources()
						.getString(R.string.lite_version_limition);
					mCandidateView.setData(null);
					PPLog.debugLog(TAG, "Dev showCandidateAndRelatio :"
							+ strArray[0]);
					}
				mRelationView.setRelationData(strArray);
				
				} 
			else {
				word = String.valueOf(Character.toChars(String.valueOf(candidateStr)
						.codePointAt(0) & 0xFFFF));
				word = word.subSequence(0, word.length());

				String[] strArray = convertRelations(word);
				
				if (!Utility.allowEvaluation(mInputMethodService)
						&& !Utility.isAllFunctionsEnabled(mInputMethodService)) {
					strArray = new String[1];
					strArray[0] = getApplicationContext().getResources()
							.getString(R.string.lite_version_limition);
					mCandidateView.setData(null);
					PPLog.debugLog(TAG, "Dev showCandidateAndRelatio :"
							+ strArray[0]);
					}

				mRelationView.setRelationData(strArray);
				}
		} catch (Exception e) {
			PPLog.releaseLog(TAG, "showCandidateAndRelation exception, " + e.getMessage(), e);
			}
		}


	/**
	 * Recognition entry used outside repeat mode. Mode 1 sets bRepeatRecongize and returns null,
	 * which leaves the work to the three-argument overload. Mode 2 calls multiRecognize and every
	 * other mode calls singleRecognize. The result is kept in mRecogResults for the buffer and
	 * candidate listeners.
	 */
	@Override
	public RecogResult[] recognize(short[] stroke_data) {
		int multiRecogMode = HWSettings.getFullScreenMode();
		PPLog.debugLog(TAG, "full screen mode = ? " + multiRecogMode);
		PPLog.debugLog(TAG, "overlap write = " + HWSettings.getOverlapWritingState());

		if (multiRecogMode == 1) { // single line mode (multi-level mode)
			bRepeatRecongize = true;
		} else {
			bRepeatRecongize = false;
		}

		PPLog.debugLog(TAG, "bRepeatRecognize = " + bRepeatRecongize);

		try {
			if (bRepeatRecongize == false) {
				// When the evaluation counter refuses the update, elements 4 and 5 of stroke_data
				// are overwritten before the model sees the strokes.
				if (!(Utility.updateEvaluationCount(mInputMethodService))) {
					stroke_data[4] = (short) 0xFFFF;
					stroke_data[5] = 0;
					}

				if (multiRecogMode == 2) { // multi-character mode
					PPLog.debugLog(TAG, "multi recog");
					mRecogResults = mModel.multiRecognize(getSignatureString(),
							stroke_data);
					}
				else { 
					PPLog.debugLog(TAG, "single recog");
					mRecogResults = mModel.singleRecognize(getSignatureString(),
							stroke_data);
					}

				return mRecogResults;
				}
			return null;
		} catch (Exception e) {
			PPLog.releaseLog(TAG, e.getMessage(), e);
			return mRecogResults;
			}
		}

	/**
	 * Repeat (overlap) recognition of the strokes written so far. It runs only when
	 * bRepeatRecongize is true. This method sets the flag only to true (mode 1 with overlap on);
	 * otherwise it keeps the value the other overload last set. A null model or null strokes (off
	 * canvas) return null without recognition.
	 */
	@Override
	public char[] recognize(short[] stroke_data, short lastStroke, char[] inputChars) {
		PPLog.releaseLog(TAG, "recognize");
		char[] result = null;

		int multiRecogMode = HWSettings.getFullScreenMode();

		if (multiRecogMode == 1 // single line mode
				&& HWSettings.getOverlapWritingState() == true) { 
			bRepeatRecongize = true;
			} 

		PPLog.debugLog(TAG, "bRepeatRecognize = " + bRepeatRecongize);

		if (bRepeatRecongize == false) {
			PPLog.debugLog(TAG, "in repeat recognize function, but not for repeat recognition!");
			return null;
			}

		if (mModel == null || stroke_data == null) {
			// stroke_data = null means out of canvas, we don't have to recognize
			return null;
			}

		try {
			PPLog.debugLog(TAG, "calling repeatInkRecognize");
			// The same evaluation-count rule as the other overload applies before
			// repeatInkRecognize.
			if (!(Utility.updateEvaluationCount(mInputMethodService))) {
				stroke_data[4] = (short) 0xFFFF;
				stroke_data[5] = 0;
				}

			result = mModel.repeatInkRecognize(getSignatureString(),
					stroke_data, lastStroke, inputChars);
			PPLog.debugLog(TAG, "repeatInkRecognize done");
			} catch (Exception e) {
				PPLog.releaseLog(TAG, e.getMessage());
				e.printStackTrace();
		}

		PPLog.debugLog(TAG, "lastStroke = " + lastStroke);

		return result;
		}

	/**
	 * Shows a list of overlap results. mString[0] becomes the composing text and the relations
	 * come from its last code point. With the PUA converter on, each relation of up to 16 code
	 * units goes through the native UTF-16 to UTF-32 conversion and gets a 0 character appended.
	 */
	private void showCandidateAndRelation(String mString[]) {
		PPLog.releaseLog(TAG, "showCandidateAndRelation");
		if (mCandidateView == null || mRelationView == null) {
			// prevent NullPointerException.
			return;
			}

		RelationModel relatModel = RelationModel.getInstance(mInputMethodService);

		mCandidateView.setRelationData(mString);

		// mString must be non-empty; processRecogResult calls this only when at least one entry
		// was parsed.
		mComposingText = new StringBuilder(mString[0]);
		InputConnection ic = mInputMethodService.getCurrentInputConnection();

		if (!mUseComposing) {
			ic.beginBatchEdit();
			ic.deleteSurroundingText(mComposingText.length(), 0);
			ic.endBatchEdit();
			}
		ic.setComposingText(mComposingText, 1);

		// relations are looked up for the last character
		String word = mString[0];
		// codePointBefore(length) takes the last full code point, so a trailing surrogate pair
		// counts as one character.
		word = String.copyValueOf(Character
				.toChars(word.codePointBefore(word.length())));

		String[] strArray = convertRelations(word.subSequence(0, word.length()));

		if (!Utility.allowEvaluation(mInputMethodService)
				&& !Utility.isAllFunctionsEnabled(mInputMethodService)) {
			strArray = new String[1];
			strArray[0] = getApplicationContext().getResources().getString(
					R.string.lite_version_limition);
			mCandidateView.setData(null);
			PPLog.debugLog(TAG, "Dev showCandidateAndRelatio :" + strArray[0]);
			}

		int num_associate = 0;

		if (strArray != null) {
			num_associate = strArray.length;
			}

		if (HWSettings.getPUAConverter(mInputMethodService)
				&& num_associate != 0) {
			String[] strArrayNew = null;
			short[] u16buffer;
			int[] u32buffer;
			strArrayNew = new String[num_associate];
			u16buffer = new short[16];
			u32buffer = new int[16];

			int i, j;

			for (i = 0; i < num_associate; i++) {
				String value = strArray[i];

				// Relation words longer than 16 units are cut to 16, the size of the fixed
				// buffers.
				for (j = 0; j < value.length() && j < 16; j++) {
					u16buffer[j] = (short) value.codePointAt(j);
				}
				JNISDK_HWR.HWRConvertUTF16_2_UTF32(u16buffer, u32buffer, j);

				strArrayNew[i] = "";
				for (j = 0; j < value.length() && j < 16; j++) {
					strArrayNew[i] = strArrayNew[i]
							+ String.valueOf(Character.toChars(u32buffer[j]));
				}

				// Each converted relation ends with a 0 character; the relation click listener
				// strips trailing 0 characters from button text.
				strArrayNew[i] = strArrayNew[i]
						+ String.copyValueOf(Character.toChars(0));
			}
			// set relations
			mRelationView.setRelationData(strArrayNew);
		} else {
			// set relations
			mRelationView.setRelationData(strArray);
		}
	}
	
	/**
	 * Parses the flat result array of repeat recognition. Each entry is a count n followed by n
	 * characters and occupies 2n+1 slots, so [2,a,b,x,y,1,c,z,0] yields "ab" (i moves 0 to 5),
	 * then "c" (i moves 5 to 8), then stops at the 0 count. Non-empty strings become
	 * mOverlapResult and are shown.
	 */
	public void processRecogResult(char[] result) {
		PPLog.debugLog(TAG, "result length = " + result.length);
		PPLog.debugLog(TAG, "processRecogResult(char[] result");

		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);

		int i = 0;
		int length = 0;
		List<String> resultList = new ArrayList<String>();

		// each entry: a count followed by the characters of the candidate
		while (i < result.length) {
			// A zero count marks the end of the entries.
			if (result[i] == 0) {
				break;
				}

			short[] u16buffer;
			int[] u32buffer;
			u16buffer = new short[16]; 
			u32buffer = new int[16];
			String value = "";
			boolean pua_setting = HWSettings.getPUAConverter(mInputMethodService);
			length = (int) (result[i]);

			// An entry that would run past the array end is read as empty and skipped, but i still
			// advances by 2n+1.
			if ((i + length + 1) < result.length) {
				for (int j = 0; j < length; j++) {

					if (pua_setting) {
						u16buffer[0] = (short) result[i + 1 + j];
						JNISDK_HWR.HWRConvertUTF16_2_UTF32(u16buffer,
								u32buffer, 1);
						value = value
								+ String.valueOf(Character
										.toChars(u32buffer[0]));
						}
					else {
						PPLog.debugLog(TAG, "******** result[index + 1 + i] = 0x"
								+ Integer.toHexString(result[i + 1 + j]));
						value = value + result[i + 1 + j];
						}
					} 
				}
			i = i + length * 2 + 1;
			// a non-empty value means a candidate exists
			if (value.length() != 0) {
				resultList.add(value);
				}
		}

		// With no parsed entry, mOverlapResult is set to null and the bars are left unchanged.
		if (resultList.size() != 0) {

			mOverlapResult = resultList.toArray(new String[resultList.size()]);
			showCandidateAndRelation(mOverlapResult);

			}
		else {
			mOverlapResult = null;
			}

		mToolbarSkbView.invalidateAllKeys();
		}
	
	/**
	 * Returns the candidates unchanged when the PUA converter is off. When it is on, each index's
	 * code point is cast to a 16-bit value, converted by the native UTF-16 to UTF-32 call, and
	 * rebuilt one code point per index with Character.toChars. A converted value above U+FFFF adds
	 * two chars, so the returned array can be longer than the input.
	 */
	private char[] convertCode(char[] candidateStr) {
		int[] u32buffer;
		short[] u16buffer;

		u16buffer = new short[candidateStr.length * 2 + 1];
		u32buffer = new int[candidateStr.length * 2 + 1];
		
		if (HWSettings.getPUAConverter(mInputMethodService)) {

			int count = 0;
			int i = 0;
			for (count = 0; count < candidateStr.length; count++) {
				u16buffer[count] = (short) Character.codePointAt(candidateStr,
						count);
				PPLog.debugLog(TAG, "******** FullscreenHandwriteKeyboard, oldvalue["
								+ count + "]="
								+ "0x"
								+ Integer.toHexString(u16buffer[count]));
			}

			JNISDK_HWR.HWRConvertUTF16_2_UTF32(u16buffer, u32buffer, count);

			String value = "";
			for (i = 0; i < candidateStr.length; i++) {
				PPLog.debugLog(TAG, "******** FullscreenHandwriteKeyboard, newvalue["
								+ i + "]="
								+ "0x"
								+ Integer.toHexString(u32buffer[i]));
				value = value + String.valueOf(Character.toChars(u32buffer[i]));
			}
			PPLog.debugLog(TAG, "******** FullscreenHandwriteKeyboard, candidate = "
							+ value);
			candidateStr = value.toCharArray();

		}
		
		return candidateStr;
		}
	
	/**
	 * Reverse of convertCode for button text, used when the PUA converter is on. It walks the
	 * string by code points, joining a high and low surrogate pair into one value, and converts
	 * them with the native UTF-32 to UTF-16 call. It then builds one char per code point. For "a"
	 * plus one surrogate pair, codePointNum is 2 and the result has 2 chars.
	 */
	private String convertCode3216(String SrcStr) {
		short[] u16buffer;
		int[] u32buffer;

		u16buffer = new short[SrcStr.length() * 2 + 1];
		u32buffer = new int[SrcStr.length() * 2 + 1];
		
		if (HWSettings.getPUAConverter(mInputMethodService)) {
			char[] charBuffer = SrcStr.toCharArray();
			int i = 0;
			int index = 0;
			char highSurrogate;
			char lowSurrogate;
			int length = SrcStr.length();
			int codePointNum = SrcStr.codePointCount(0, length);

			for (int m = 0; m < codePointNum; m++) {
				highSurrogate = 0;
				lowSurrogate = 0;
				if (Character.isHighSurrogate(charBuffer[index])) {
					// A high surrogate followed by a low one consumes two chars; index moves one
					// extra step here and one more below.
					if (Character.isLowSurrogate(charBuffer[index + 1])){
						highSurrogate = charBuffer[index];
						lowSurrogate = charBuffer[index + 1];
						index = index + 1;
					}
				}
				index = index + 1;

				if (lowSurrogate != 0) {
					u32buffer[m] = Character.toCodePoint(highSurrogate, lowSurrogate);
					} 
				else {
					u32buffer[m] = charBuffer[index - 1];
					}
				}

			JNISDK_HWR.HWRConvertUTF32_2_UTF16(u32buffer, u16buffer, codePointNum);

			String value = "";

			for (i = 0; i < codePointNum; i++) {
				value = value + String.valueOf(Character.toChars(u16buffer[i] & 0xFFFF));
				}

			SrcStr = value;
			}
		
		return SrcStr;
		}
	
	/**
	 * Handles the results of single or multi recognition. The last result supplies the candidate
	 * and relation bars, and the first candidate of every result, in order, forms the composing
	 * text and the buffer row. A gesture detected in the first candidate stops processing before
	 * any text is composed.
	 */
	@Override
	protected void processRecogResult(RecogResult[] recogResults) {

		PPLog.releaseLog(TAG, "processRecogResult");

		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		if (recogResults == null)
			return;

		final int count = recogResults.length;
		// recogResults must be non-empty, or count - 1 is out of range.
		char[] result = recogResults[count - 1].mCandidate;
		result = convertCode(result);

		int num = recogResults[count - 1].num;

		resetComposingText();

		PPLog.debugLog(TAG, "candidateStr num=" + num);
		PPLog.debugLog(TAG, "candidateStr[0] =" + result[0]);

		// When exactly one candidate is returned and it equals this specific character, it is
		// replaced by '`' before gesture checking.
		if (num == 1 && result[0] == '\u9f98') {
			PPLog.debugLog(TAG, "Inking data is not enough!!!!");
			result[0] = '`';
		}

		// The composing text has already been reset above, so a gesture result leaves the bars as
		// they stood and the composing text empty.
		if (processGesture(result[0]) == true) { // CheckGesture
			return;
		}

		showCandidateAndRelation(recogResults[count - 1].mCandidate, num);

		char[] word = null;
		String composing = "";
		// Only mCandidate[0] of each result is used here; the other candidates stay available for
		// buffer and candidate clicks.
		for (int i = 0; i < count; i++) {
			word = String.valueOf(recogResults[i].mCandidate[0]).toCharArray();
			word = convertCode(word);
			composing = composing + String.copyValueOf(word);
			appendComposingText(String.copyValueOf(word));
		}

		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (ic != null) {
			ic.setComposingText(mComposingText, 1);
			}

		// In modes 0 and 1 the buffer controller is null, so this only logs and returns.
		setBufferWords(composing.toCharArray());
	}
	
	/**
	 * length is not read; the controller sets its buttons from label and then marks index as
	 * current. A null controller is ignored.
	 */
	protected void setKeybarLabel(final CandidateController skbController, final int index,
			final char[] label, final int length) {
		if (skbController == null) {
			return;
		}

		skbController.setData(label);
		skbController.setCurrentBtn(index);
	}

	/**
	 * Puts the composed characters on the buffer buttons and highlights the last one. If there are
	 * more code points than buttons, it adds the difference plus 10 spare buttons: 6 buttons and 9
	 * characters add 13. A null label only resets the buttons.
	 */
	protected void setBufferWords(final char[] label) {
		PPLog.releaseLog(TAG, "setBufferWords");
		if (mMultiRecogBufferKeyboard == null) { // single recognition mode or
													// mix recognition mode
			PPLog.debugLog(TAG, "mMultiRecogBufferKeyboard==null");
			return;
		}

		if (label == null) { // buffer keyboard's all keys should
								// return to normal
			setKeybarLabel(mMultiRecogBufferKeyboard, 0, null, 0);
			return;
		}

		CandidateView candidateView = (CandidateView) mMultiRecogBufferKeyboard
				.getLayout()
				.findViewById(R.id.ChineseCandidateScrollView);
		final int btnCount = ((LinearLayout) candidateView
				.findViewById(R.id.linearLayout1)).getChildCount();
		final String labelString = String.copyValueOf(label);
		final int btnLabelCount = labelString.codePointCount(0,
				labelString.length());
		
		// add more buttons when there are more characters than buttons
		if (btnCount < btnLabelCount) {
			mMultiRecogBufferKeyboard.addButtonToScrollView(btnLabelCount - btnCount + 10);
		}

		// The newest character becomes current, so a buffer of 9 characters selects index 8.
		mCurrentBufferIndex = btnLabelCount - 1;
		setKeybarLabel(mMultiRecogBufferKeyboard, 0, label, btnLabelCount);
		mSelectedButton = mCurrentBufferIndex;
		mActiveButtons = btnLabelCount;
		setBufferKeyDownDrawable(mCurrentBufferIndex);
	}

	/**
	 * Restores every buffer button, including buttons added later, to the first stored normal
	 * background. The parameter is not read.
	 */
	private void resetBufferKeyDownDrawable(boolean _useCurrentBufferIndex) {
		PPLog.releaseLog(TAG, "resetBufferKeyDownDrawable");
		
		if (mBufferNormalKeyBackground == null) { // we do nothing when the
													// mBufferNormalKeyBackground
													// array is not newed
			return;	
		}

		if (mMultiRecogBufferKeyboard == null) { // no buffer keyboard in this mode
			return;	
		}

		CandidateView candidateView = (CandidateView) mMultiRecogBufferKeyboard
				.getLayout()
				.findViewById(R.id.ChineseCandidateScrollView);
		final LinearLayout candidateLayout = (LinearLayout) candidateView
				.findViewById(R.id.linearLayout1);
		final int btnCount = candidateLayout.getChildCount();

		for
		(int i = 0; i < btnCount; i++) {
			candidateLayout.getChildAt(i).setBackground(
						mBufferNormalKeyBackground[0]);
			}

		candidateView.invalidate();
		}

	/**
	 * Gives the active buttons other than currentBufferIndex their normal background and the
	 * current one the pressed background. It requires a non-null buffer controller and an index
	 * below the button count.
	 */
	private void setBufferKeyDownDrawable(final int currentBufferIndex) {
		PPLog.releaseLog(TAG, "setBufferKeyDownDrawable");
		PPLog.debugLog(TAG, "currentBufferIndex = " + currentBufferIndex);

		CandidateView candidateView = (CandidateView) mMultiRecogBufferKeyboard
				.getLayout()
				.findViewById(R.id.ChineseCandidateScrollView);
		final LinearLayout candidateLayout = (LinearLayout) candidateView
				.findViewById(R.id.linearLayout1);
		int btnCount = candidateLayout.getChildCount();
		PPLog.debugLog(TAG, "in setBufferKeyDownDrawable : btnCount = " + btnCount);

		// only the active buttons are reset
		if (btnCount > mActiveButtons) {
			// Buttons beyond the recognized characters keep whatever background they already had.
			btnCount = mActiveButtons;
		}

		PPLog.debugLog(TAG, "******** btnCount = " + btnCount);

		for (int i = 0; i < btnCount; i++) {
			if (i != currentBufferIndex && mBufferNormalKeyBackground != null) {
				PPLog.debugLog(TAG, "********" +
							  "mBufferNormalKeyBackground[0] = " +	mBufferNormalKeyBackground[0]);
				candidateLayout.getChildAt(i).setBackgroundDrawable(
						mBufferNormalKeyBackground[0]);
				}
		}

		candidateLayout.getChildAt(currentBufferIndex).setBackgroundResource(
				R.drawable.candidate_btn_bg_down);
		}

	/**
	 * On close the popups are dismissed and the strokes cleared before the composing text is
	 * finished, so no pending stroke can produce new text after the close.
	 */
	@Override
	protected void handleClose() {
		PPLog.releaseLog(TAG, "handleClose");
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		Utility.dismissPopupWindow(mFullscreenTempPopupWindow);
		if (mHWGridView != null) {
			mHWGridView.clearInputStroke();
			}
		if (mInputMethodService.getCurrentInputConnection() != null) {
			mInputMethodService.getCurrentInputConnection().finishComposingText();
			}
		resetAllKeybar();
		if (mToolbarSkbView != null) {
			mToolbarSkbView.closing();
			}
		}
	
	/**
	 * Dispatches toolbar, keypad and symbol keys. Each branch except delete then falls through to
	 * super.onKey. A null InputConnection returns before any handling, including the super call.
	 * Button ids are read from integer resources on each call.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		Resources res = mInputMethodService.getResources();
		int CandidateBtnIDStart = res.getInteger(R.integer.candidate_1);
		int CandidateBtnIDEnd = res.getInteger(R.integer.candidate_8);
		int RelationBtnIDStart = res.getInteger(R.integer.relation_1);
		int RelationBtnIDEnd = res.getInteger(R.integer.relation_8);
		int BufferBtnIDStart = res.getInteger(R.integer.buffer_mode_char1);
		int BufferBtnIDEnd = res.getInteger(R.integer.buffer_mode_char8);
		int toLeftCursorKeyCode = res
				.getInteger(R.integer.move_cursor_left);
		int toRightCursorKeyCode = res.getInteger(R.integer.move_cursor_right);
		int toUpCursorKeyCode = res.getInteger(R.integer.move_cursor_up);
		int toDownCursorKeyCode = res.getInteger(R.integer.move_cursor_down);

		// With wait-writing on, any key press throws away strokes not yet recognized on both
		// canvases.
		if (HWSettings.getWaitWriting()) {
			if (mHWGridView != null) {
				mHWGridView.clearInputStroke();
				}
			if (mTempView != null) {
				mTempView.clearInputStroke();
				}
			}

		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (ic == null) {
			PPLog.debugLog(TAG, "******** FHK : 0 ic == null");
			return;
			}
		// Space with composing text commits that text instead of inserting a space; super.onKey
		// still receives the space key afterwards.
		if ((primaryCode == KEYBOARD_SPACE) && mComposingText.length() > 0) {
			resetComposingText();
			if (ic != null) {
				ic.finishComposingText();
				}
			else
				PPLog.debugLog(TAG, "onKey : ic == null");
			resetAllKeybar();
			Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
			} /* Spacebar actions - end */
		else if (primaryCode == toLeftCursorKeyCode
				|| primaryCode == toRightCursorKeyCode
				|| primaryCode == toUpCursorKeyCode
				|| primaryCode == toDownCursorKeyCode) { // cursor move: the
															// cursor-move key
															// event is sent
															// directly
			PPLog.debugLog(TAG, "ic = " + ic + " mCurrentEditor + " + mCurrentEditor);
			if (ic != null) {
				// Spos, Epos and the label length are only logged; the cursor actually moves
				// through the DPAD key event below.
				int Spos = mCurrentEditor.initialSelStart, Epos = mCurrentEditor.initialSelEnd;
				if (mCurrentEditor.label != null) {
					int length = mCurrentEditor.label.length();

					PPLog.debugLog(TAG, "mCurrentEditor.label = "
							+ mCurrentEditor.label + " length = " + length);
				}

				PPLog.debugLog(TAG, "********* onCursorMove, Start = " + Spos
						+ " End = " + Epos);

				PPLog.debugLog(TAG, "********* mCurrentCursorPos = "
						+ mCurrentCursorPos);

				if (primaryCode == toLeftCursorKeyCode) {
					CharSequence text = ic.getTextBeforeCursor(1, 0);
					if (text != null) {
						Log.d(TAG, "******** text = " + text);
						}
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
					}
				else if (primaryCode == toRightCursorKeyCode) {
					CharSequence text = ic.getTextAfterCursor(1, 0);
					if (text != null) {
						Log.d(TAG, "******** text = " + text);
						}
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
					}
				else if (primaryCode == toUpCursorKeyCode) {
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
					}
				else
					mInputMethodService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
				} 
			// After any cursor move the composing text is finished and the bars are cleared, so
			// stale candidates are not applied at the new position.
			resetComposingText();
			if (ic != null) {
				ic.finishComposingText();
				}
			else
				PPLog.debugLog(TAG, "******** FHK : 2 ic == null");
			resetAllKeybar();
			Utility.dismissPopupWindow(mFullscreenHWPopupWindow);

			} /* Cursor move - end */
		else if ((primaryCode <= CandidateBtnIDStart && primaryCode >= CandidateBtnIDEnd)
				|| (primaryCode <= RelationBtnIDStart && primaryCode >= RelationBtnIDEnd)) {
			// candidate and relation buttons are handled by their own listeners
			} /* Candidate or relation btn click - end */
		else if (primaryCode <= BufferBtnIDStart && primaryCode >= BufferBtnIDEnd) {
			PPLog.debugLog(TAG, "click on buffer");
			// The buffer ids run downward from char1, so the index is the distance from the start
			// id; a code 2 below the start gives index 2. mRecogResults must hold that index.
			mCurrentBufferIndex = Math.abs(primaryCode - BufferBtnIDStart);

			showCandidateAndRelation(
					mRecogResults[mCurrentBufferIndex].mCandidate,
					mRecogResults[mCurrentBufferIndex].num);
			// unmark the old rectangle, and mark the new rectangle
			setBufferKeyDownDrawable(mCurrentBufferIndex);
			}
		else if (primaryCode == -5) { // delete
			// Delete first shortens the composing text. Only when it is already empty is the
			// delete passed to super.onKey for the editor.
			if (mComposingText.length() > 0) {                                                 
				if (!mUseComposing) {
					if(ic!=null)ic.beginBatchEdit();
					if(ic!=null)ic.deleteSurroundingText(mComposingText.length(), 0);
					if(ic!=null)ic.endBatchEdit();
					}
				deleteLastComposingChar();
				if(ic!=null)ic.setComposingText(mComposingText, 1);

				if (mComposingText.length() > 0) {
					// In mode 1 with overlap writing, the shortened text gets empty bars, because
					// overlap results are not kept per character.
					if (HWSettings.getFullScreenMode() == 1
							&& HWSettings.getOverlapWritingState() == true) {
						PPLog.debugLog(TAG, "onKey : Delete");

						mCandidateView.setData(null);
						mRelationView.setData(null);
						return;
						}
					// The last remaining character becomes current and its candidates and buffer
					// row are shown again.
					if (mRecogResults != null) {
						mCurrentBufferIndex = mComposingText.length() - 1;
						char[] candidates = mRecogResults[mCurrentBufferIndex].mCandidate;

						if (candidates != null) {
							showCandidateAndRelation(
									mRecogResults[mCurrentBufferIndex].mCandidate,
									mRecogResults[mCurrentBufferIndex].num);
							}
						setBufferWords(mComposingText.toString().toCharArray());
						}

					}
				else {
					resetAllKeybar();
					}
				return;
				}
			else {
				resetAllKeybar();
				super.onKey(primaryCode, keyCodes);
				return;
				}
			
		} /* Delete - end */
		else if (primaryCode == KEYCODE_ENTER) { // done
				resetComposingText();
				resetAllKeybar();
			} /* Done - end */
		else if (primaryCode == 9786) { // emoji switcher
			PPLog.debugLog(TAG, "切換到表情符號鍵盤");
			resetComposingText();
			if (ic != null) {
				ic.finishComposingText();
			}
			resetAllKeybar();
			mInputMethodService.switchToImageKeyboard();
			
		} else if (primaryCode == KEYCODE_SYMBOL) { // symbol switcher
			PPLog.debugLog(TAG, "切換到符號數字鍵盤");

			resetComposingText();
			if (ic != null) {
				ic.finishComposingText();
			}
			resetAllKeybar();
			mInputMethodService.switchToSymbolKeyboard();
			
		} else if (isFunctionKey(primaryCode) == false) {
			resetComposingText();
			if (ic != null) {
				ic.finishComposingText();
			}
			resetAllKeybar();
			// Any non-function key first commits the pending composing text, then inserts its own
			// code as one char.
			if(ic!=null) ic.commitText(String.valueOf((char) primaryCode), 1);
			} /* Non-Composing Key */

		super.onKey(primaryCode, keyCodes);
		}
	
	/**
	 * Stores whether the first-use tips were shown and hides a tips popup if one is open.
	 */
	@Override
	void setCheckFirstTips(boolean check){                                                       
		Settings.setFullScreenCheckFirstTips(mInputMethodService, check);                         
		if(mTipsPopup!=null)mTipsPopup.dismiss();
		}

	/**
	 * Returns true (treated as already shown) when the input view is not visible, so
	 * showOneTipsRunnable does not try to show tips on a hidden keyboard.
	 */
	@Override
	boolean getCheckFirstTips() {
			if (mInputMethodService != null && mInputMethodService.isInputViewShown()) {
				return Settings.getFullScreenCheckFirstTips(mInputMethodService);
				}                  
				else {                 
				PPLog.debugLog("DevTrace20180725", 
								"getCheckFirstTips, 任務已經結束或者即將結束, 所以不檢查 語音按鈕的 Tips");
				}  
		// the tips are not checked when the input view is not shown
		return true;                                                  
		}

	/**
	 * A pen-down on the canvas decides whether the current composing text is finished. In modes
	 * other than 2, an empty temp canvas finishes it. Otherwise it is finished when wait-writing
	 * is off, or when wait-writing is on and the canvas is empty. In every case the local
	 * composing text and bars are then reset.
	 */
	@Override
	protected void viewActionDown() {

		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (ic == null) {
			return;	
		}
		
		if (mTempView.mIsFullScreen && HWSettings.getFullScreenMode() != 2
				&& mTempView.isEmptyCanvas() ) {
					PPLog.debugLog(TAG, "finishCompositingText 0");
					if (ic != null) {
						ic.finishComposingText();
						}
		}
			else {
				if (!HWSettings.getWaitWriting()) {
					PPLog.debugLog(TAG, "finishCompositingText 1");
					if (ic != null) {
						ic.finishComposingText();
						}
					}
				else {
						if (mTempView.isEmptyCanvas() ) {
							PPLog.debugLog(TAG, "finishCompositingText 2");
							if (ic != null) {
								ic.finishComposingText();
								}
							}
					}
		}

		resetComposingText();
		resetAllKeybar();
	}

	@Override
	protected void viewActionUp() {
		PPLog.releaseLog(TAG, "viewActionUp");
		}
	
	// returns the stroke data from first_stroke to last_stroke
	// (strokes separated by -1), terminated by 0
	private short[] getStrokeArrayByIndex(short strokes[], int first_stroke,
			int last_stroke) {

		// strokes holds (x, y) pairs, and each stroke ends with a pair whose first value is -1.
		// The first loop skips first_stroke strokes by walking pairs up to and past each -1.
		int start = 0;
		if (strokes == null) {
			return null;
			}

		// With first_stroke 0 the loop does not run and start stays 0.
		for (int n = 0; n < first_stroke; n++) {
			while (strokes[start] != -1) {
				start = start + 2;
				}
			start = start + 2; // past the -1 pair that closes stroke n
			}

		int end = start;
		// Each step moves at least one pair before testing, so end lands on the -1 that closes
		// last_stroke.
		for (int m = 0; m <= last_stroke - first_stroke; m++) {
			do {
				end = end + 2;
				} 
			while (strokes[end] != -1);
			}

		// For the array [x,y,x,y,-1,?,...] with strokes 0 to 0, end stops at 4 and becomes 5, so
		// len is 5. The output holds 6 values: the stroke, its -1 pair marker, and a 0 at index 5
		// instead of the copied sixth value.
		end = end + 1; // absolute end position

		int len = end - start;
		short[] output = new short[len + 1]; // one more for the 0 at the end
		System.arraycopy(strokes, start, output, 0, len + 1);
		output[len] = 0; // add 0 at the end

		return output;
		}  

	/**
	 * true re-shows the temp popup and shows and hides the grid popup, the same sequence the timer
	 * uses. false dismisses both popups. Popups that are still null are skipped.
	 */
	public void changeAlertAttribute(boolean activity_alert) {

		if (activity_alert == true) {
			if (mFullscreenTempPopupWindow != null) {
				mFullscreenTempPopupWindow
						.showAtLocation(mToolbarSkbView, Gravity.TOP
								| Gravity.LEFT, 0, -mFullscreenHWGridHeight);
				}
			if (mFullscreenHWPopupWindow != null)
				mFullscreenHWPopupWindow
						.showAtLocation(mToolbarSkbView, Gravity.TOP
								| Gravity.LEFT, 0, -mFullscreenHWGridHeight);
			if (mFullscreenHWPopupWindow != null)
				mFullscreenHWPopupWindow.dismiss();

			}
		else {
			if (mFullscreenTempPopupWindow != null) {
				mFullscreenTempPopupWindow.dismiss();
				}
			if (mFullscreenHWPopupWindow != null) {
				mFullscreenHWPopupWindow.dismiss();
				}
			}
		}

	/**
	 * Tears down the whole session. Both popups are set to null, so the next timer run creates new
	 * ones. mHWGridView and mTempView are recycled, and the toolbar, controllers and editor are
	 * dropped. Any later callback must therefore check these fields for null.
	 */
	@Override
	public void onFinishInputView(boolean finishingInput) {
		
		if (finishingInput) {
			if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
		        if (mPreviewPopup != null) { 
		            mPreviewPopup.dismiss();
		            }
		        SecondChoice = "";
				}
			try {
				if (mInputView != null && mInputView.getViewTreeObserver() != null) {
					mInputView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
					}
				} catch (Exception e) {
					PPLog.releaseLog("DevDebug20211110", e.getMessage(), e);
					}
			}
		
		if (mInputView != null) {
			mInputView.removeCallbacks(showOneTipsRunnable);
			}
		
		PPLog.releaseLog(TAG, "onFinishInputView");	
		if (mTipsPopup != null) {
			if (mTipsPopup.isShowing()) {
				Utility.dismissPopupWindow(mTipsPopup);
				}
				mTipsPopup = null;
			}
		Utility.dismissPopupWindow(mFullscreenHWPopupWindow);
		Utility.dismissPopupWindow(mFullscreenTempPopupWindow);

		// Nulling after the dismiss keeps the timer from re-showing popups that hold views
		// recycled below.
		mFullscreenHWPopupWindow = null;
		mFullscreenTempPopupWindow = null;
		
		if (mInputView != null) {
			mInputView.removeAllViews();
			}
		this.mInputView = null;

		if (mHWGridView != null) {
			mHWGridView.recycle();
			mHWGridView = null;	
			}
		if (mTempView != null) {
			mTempView.recycle();
			mTempView = null;	
			}

		if (mToolbarSkbView != null) {
			mToolbarSkbView.closing(); 
			mToolbarSkbView = null; 
			}

		if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
			mPreviewPopup.dismiss();	
			mPreviewPopup = null; 
			SecondChoice = "";
			}
		mCandidateView = null;
		mRelationView = null;
		mCurrentEditor = null;

		super.onFinishInputView(finishingInput);
		}

	/**
	 * Drops the toolbar keyboard and the input view so the next session inflates both again.
	 */
	@Override
	public void onFinishInput() {
		PPLog.releaseLog(TAG, "onFinishInput");
		mToolbarKeyboard = null;

		if (mInputView != null)
			mInputView.removeAllViews(); 
		this.mInputView = null;
		super.onFinishInput();

		}

	@Override
	public View getInputView() {
		return mInputView;
		}

	@Override
	protected ZenvetiaSkb getKeyboard() {
		return mToolbarKeyboard;
		}
	
	/**
	 * Reads the current configuration each time instead of caching the orientation.
	 */
	private boolean isLandscape() {
		PPLog.releaseLog(TAG,"isLandscape");
		Configuration config = mInputMethodService.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
			}else
			return false;
		}
	
	/**
	 * Preview popup height for a key. It is 2x the key height in every case but one: below 160 dpi
	 * in portrait it is 1.5x, so a 40-pixel key gives 60 pixels. A null key gives 0.
	 */
	private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key key) {
		if(key==null)
			return 0;
		int DensityDpi = 0;
		int height = 0;
		DisplayMetrics metric = new DisplayMetrics();
		WindowManager mWM = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
		mWM.getDefaultDisplay().getMetrics(metric);
		DensityDpi = metric.densityDpi;
		if (DensityDpi >= 240) {
			if (isLandscape()) {
				height = 2 * key.height;
				} 
			else {
				height = 2 * key.height; 
				}
			} 
		else if (DensityDpi < 240 && DensityDpi >= 160) {
			if (isLandscape()) {
				height = 2 * key.height;
				} 
			else {
				height = 2 * key.height;
				}
			} 
		else {
			if (isLandscape()) {
				height = 2 * key.height;
				} 
			else {
				height = (int) (1.5 * key.height);
				}
			}
		return height;
		}
	
	//Toolbar keyboard used for Handwriting fullscreen mode
	@Override
	public void onLongPress(int primaryCode) {
		// A long press, like a key press, discards unrecognized strokes when wait-writing is on,
		// then commits the pending composing text.
		if (HWSettings.getWaitWriting()) {
			if (mHWGridView != null) {
				mHWGridView.clearInputStroke();
				}
			if (mTempView != null) {
				mTempView.clearInputStroke();
				}
			}
		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (ic == null) {
			PPLog.debugLog(TAG, "onLongPres, ic == null");
			return;
			}
		resetComposingText();
		if (ic != null) {
			ic.finishComposingText();
			}
		resetAllKeybar();
		
		ZenvetiaSkbView targetKeyboardView = mSymbolSkbView;
		ZenvetiaSkb targetKeyboard = mSymbolKeyboard;
		String tmp = "";
		
		// Only these keys get a second choice. The period shows "！", the comma shows "？", and the
		// symbol key shows the emoji switcher image on the toolbar. The voice key clears any
		// preview without showing one, and other keys return at once.
		switch (primaryCode) {
		case VOICE_INPUT:
			tmp = "";
			break;
			
		case 12290: // "。"
			tmp = "！";
			break;

		case 65292: // "，"
			tmp = "？";
			break;
			
		case KEYCODE_SYMBOL: // symbol switcher on the toolbar
			targetKeyboardView = mToolbarSkbView;
			targetKeyboard = mToolbarKeyboard;
			SecondChoice = Const.TOEMOJIKEYBOARD;
			tmp = Const.TOEMOJIKEYBOARD;
			break; 
			
		default:
			return;
		}

		// Only one preview exists at a time; an old one is dismissed and its SecondChoice cleared.
		if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
			mPreviewPopup.dismiss();
			mPreviewPopup = null;
			SecondChoice = "";
			}

		View PreviewView = null;
		if (!tmp.isEmpty() && targetKeyboardView != null) {
			ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) targetKeyboard.searchKey(primaryCode);
			mPreviewPopup = new PopupWindow(targetKeyboardView);
			// From Android P on, and only with overlay permission, the preview is an application
			// overlay positioned in screen coordinates below.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				// show the preview popup on top of the keyboard
				if (android.provider.Settings.canDrawOverlays(mInputMethodService)) {
					mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
					}
				}
			LayoutInflater inflate = (LayoutInflater) targetKeyboardView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			mPreviewPopup.setAttachedInDecor(false); 
			
			PPLog.debugLog(TAG, "******** tmp = " + tmp 
							+ " condition " 
							+ "!Const.TOEMOJIKEYBOARD.equalsIgnoreCase(tmp) = " 
							+ !Const.TOEMOJIKEYBOARD.equalsIgnoreCase(tmp)); 
			
			// Switch choices show an image; plain characters show styled text.
			if (Const.TOEMOJIKEYBOARD.equalsIgnoreCase(tmp) || (Integer.toString(KEYCODE_SWITCH_FULLSCREEN).equalsIgnoreCase(tmp))) {
				ImageView imgView = (ImageView) inflate.inflate(R.layout.keyboard_key_preview_image, null);
				imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				Drawable drawable = null;

				if (Const.TOEMOJIKEYBOARD.equalsIgnoreCase(tmp)) {
					drawable = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
					} 
				else if (Integer.toString(KEYCODE_SWITCH_FULLSCREEN).equalsIgnoreCase(tmp)) {
					drawable = mInputMethodService.getResources().getDrawable(R.drawable.switch_to_unfullscreen_popup);
					}
				if (drawable != null) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					}
				imgView.setImageDrawable(drawable);
				mPreviewPopup.setContentView(imgView);
				PreviewView = imgView;
			} 
			else {
				mPreviewText = (TextView) inflate.inflate(R.layout.keyboard_key_preview, null);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mPreviewText.setLayoutParams(layoutParams);
				mPreviewText.setTextColor(Color.BLACK);
				mPreviewText.setCompoundDrawables(null, null, null, null);
				mPreviewText.setText(tmp);
				
				// The text size comes from keyPopupTextSize in the theme, with 30 pixels when the
				// attribute is missing.
				int[] attrs = { R.attr.keyPopupTextSize };
				TypedArray typedArray = mInputMethodService.obtainStyledAttributes(2, attrs);
				int idx2 = typedArray.getIndex(0);
				int expected_size = typedArray.getDimensionPixelSize(0, 30);
				typedArray.recycle();
				mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
				mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
				PPLog.debugLog(TAG, "******** expected_size = " + expected_size);
				
				mPreviewText.measure(MeasureSpec.makeMeasureSpec(expected_size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(expected_size, MeasureSpec.EXACTLY));
				mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
				PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
				mPreviewPopup.setContentView(mPreviewText);
				PreviewView = mPreviewText;
				}

			PPLog.debugLog(TAG, "******** pView = " 
							+ PreviewView + 
							" valid? " 
							+ PreviewView.getSystemUiVisibility());
			PPLog.debugLog(TAG, "******** primaryCode = " + primaryCode 
								+ " key = " + key 
								+ " targetKeyBoard = "
								+ targetKeyboard);
			int mPreviewOffset = targetKeyboardView.mPreviewOffset;
			int mPreviewHeight = getPreviewheightDevcesDensityDpi(key);
			int popupPreviewX = key.x - PreviewView.getPaddingLeft();
			// The preview sits one preview height above the key. Take key.y 0, key height 50 at
			// 320 dpi, and no offsets: the preview height is 100, so y is -100.
			int popupPreviewY = key.y - mPreviewHeight + mPreviewOffset;

			int[] mOffsetInWindow = targetKeyboardView.mOffsetInWindow;

			popupPreviewX += mOffsetInWindow[0];
			popupPreviewY += mOffsetInWindow[1];
			int[] location = new int[2];
			targetKeyboardView.getLocationOnScreen(location);
			// If the preview would start above the top of the screen, it moves 2.5 key widths
			// toward the middle of the keyboard and drops by its own height, so it sits beside the
			// key.
			if (popupPreviewY + location[1] < 0) {
				// The popup doesn't fit above the key. Try to align the
				// preview with the key instead.
				if (key.x + key.width <= targetKeyboardView.getWidth() / 2) {
					popupPreviewX += (int) (key.width * 2.5);
					} 
				else {
					popupPreviewX -= (int) (key.width * 2.5);
					}
				popupPreviewY += mPreviewHeight;
				}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {	// overlay popups are placed in screen coordinates
				if (android.provider.Settings.canDrawOverlays(mInputMethodService)) {
					// Overlay windows use screen coordinates, so y is recomputed from the view's
					// screen position minus the status bar height.
					popupPreviewY = location[1] + key.y - mPreviewHeight - Const.mStatusBarHeight;
					}
				}
			
			mPreviewPopup.setTouchable(false);
			// The width is at least 1 pixel, so a zero-size key still yields a valid popup.
			mPreviewPopup.setWidth(Math.max(1,key.width + PreviewView.getPaddingLeft() + PreviewView.getPaddingRight()));
			mPreviewPopup.setHeight(mPreviewHeight);
			mPreviewPopup.showAtLocation(targetKeyboardView, Gravity.NO_GRAVITY, popupPreviewX, popupPreviewY);
			// SecondChoice is what onTouch commits, or uses to switch keyboards, when the finger
			// lifts.
			SecondChoice = tmp;
		} else {
			mPreviewPopup = null;
			SecondChoice = "";
			}
		}
	
	/**
	 * Listener for the toolbar and symbol views. While a function button is locked, every event is
	 * consumed. On ACTION_UP with a preview open, the second choice is acted on and the event
	 * consumed, which keeps the key itself from also firing.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();

		if (GetIfKeyLocked()) {
			return true;
			}

		// The symbol-switch label routes through onKey; the emoji and full-screen markers switch
		// keyboards; any other text is committed as typed.
		if (action == MotionEvent.ACTION_UP && mPreviewPopup != null) {
			PPLog.debugLog(TAG, "文字釋放 : " + SecondChoice);
			if (mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice)) {
				onKey(KEYCODE_SYMBOL, null);
				}
			else {
				if (Const.TOEMOJIKEYBOARD.equalsIgnoreCase(SecondChoice)) {
					if (mPreviewPopup.isShowing()) {
						mPreviewPopup.dismiss();	
						}
					mPreviewPopup = null; 
					SecondChoice = "";
					mInputMethodService.switchToImageKeyboard();
					return true;
					}
				else if (Integer.toString(KEYCODE_SWITCH_FULLSCREEN).equalsIgnoreCase(SecondChoice)) {
					if (mPreviewPopup.isShowing()) {
						mPreviewPopup.dismiss();	
						}
					mPreviewPopup = null; 
					SecondChoice = "";
					mInputMethodService.switchHandwriteFullscreen();
					return true;
					}
				mInputMethodService.getCurrentInputConnection().commitText(SecondChoice, SecondChoice.length());
				}
			
			if (mPreviewPopup.isShowing()) {
				mPreviewPopup.dismiss();	
				}
			mPreviewPopup = null; 
			SecondChoice = "";
			return true;
			}

		return false;
		}
	
	/**
	 * Clearing the lock also cancels drag, long press, pending input and animation on the view
	 * that held it.
	 */
	private void SetIfKeyLocked(boolean KeyLocked) {
		
		mFunctionKeyLocked = KeyLocked;
		if (!KeyLocked) {
			if (mFunctionKeyLockedView != null) {
				mFunctionKeyLockedView.cancelDragAndDrop();
				mFunctionKeyLockedView.cancelLongPress();
				mFunctionKeyLockedView.cancelPendingInputEvents();
				mFunctionKeyLockedView.clearAnimation();
				}
			}
		}

	private boolean GetIfKeyLocked() {
		return mFunctionKeyLocked;
		}

	// only one button at a time may be pressed; touches on other buttons
	// are consumed while one is locked
	View.OnTouchListener onBtnTouchListener = new View.OnTouchListener() {
		// Whichever button receives ACTION_DOWN first holds the lock; any other button's events
		// are consumed until the lock is released.
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {  
			// DOWN on the locked view itself passes through. The lock is released only by UP or
			// CANCEL on that same view. ACTION_BUTTON_PRESS and ACTION_BUTTON_RELEASE are only logged.
			int action = motionEvent.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (!mFunctionKeyLocked) {
					mFunctionKeyLockedView = view;
					mFunctionKeyLocked = true;
					}
				else {
					if(view != mFunctionKeyLockedView) {
						return true; 
						}
					}
				break;
				
			case MotionEvent.ACTION_CANCEL:
				if (mFunctionKeyLocked && mFunctionKeyLockedView == view) {
					mFunctionKeyLocked = false;
					mFunctionKeyLockedView = null;
					}	
				else if (mFunctionKeyLocked) {
						return true;
						}
				break;
				
			case MotionEvent.ACTION_UP:    
				if (mFunctionKeyLocked && view == mFunctionKeyLockedView) {   
					mFunctionKeyLocked = false;
					mFunctionKeyLockedView = null;
					}	
				else if (mFunctionKeyLocked) {
						return true;
						} 
				break;
			case MotionEvent.ACTION_BUTTON_PRESS:
				PPLog.releaseLog(TAG, "FullscreenWrite, ActionButtonPress");
				break;

			case MotionEvent.ACTION_BUTTON_RELEASE: 
				PPLog.releaseLog(TAG, "FullscreenWrite, ActionButtonRelease");
				break;
				}	
			return false;
			} 
		};

	
	/**
	 * Mode 0 and 2 candidate tap. Selecting a candidate other than the first reports the
	 * correction to HandwriteModel.updateAI. It also replaces the character at mCurrentBufferIndex
	 * in the composing text and swaps the candidate and its AI value into position 0. This keeps
	 * mRecogResults in step with what is shown.
	 */
	OnClickListener onCandidateBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			if (HWSettings.getWaitWriting()) {
				mHWGridView.clearInputStroke(); 
				mTempView.clearInputStroke();
				}

			Button btn = (Button) view;
			String selected_text = btn.getText().toString();
			String selected_char_3216 = convertCode3216(selected_text);
			CharSequence selected_char = selected_char_3216.subSequence(0, selected_char_3216.length());
			
			if (selected_char == null || selected_char.length() <= 0) {
				return;
				}
			HandwriteModel iRecog_Model = HandwriteModel.getInstance();

			CandidateView candidateView = (CandidateView) mCandidateView
					.getLayout()
					.findViewById(R.id.ChineseCandidateScrollView);
			LinearLayout main_linearLlayout = (LinearLayout) candidateView
					.findViewById(R.id.linearLayout1);
			Button button1 = (Button) main_linearLlayout.getChildAt(0);

			// Tapping the first candidate changes nothing but re-shows the bars.
			if (button1 != btn) {

				String orig_text = button1.getText().toString();
				String orig_char_3216 = convertCode3216(orig_text);
				CharSequence orig_char = orig_char_3216.subSequence(0, orig_char_3216.length());

				final int index = main_linearLlayout.indexOfChild(btn);

				// ai info of the selected button, which moves to the first position
				final int selected_btn_ai = mRecogResults[mCurrentBufferIndex].mAI[index];
				// ai info of the first button
				final int orig_btn_ai = mRecogResults[mCurrentBufferIndex].mAI[0];

				final int multiRecogMode = HWSettings.getFullScreenMode();

				// In mode 2 only the strokes of the current character are sent, cut from the full
				// stroke data with the result's first and last stroke indexes; mode 0 sends all
				// strokes.
				if (multiRecogMode == 2) { // multi-character mode: update the
											// ai information with the strokes
											// of the current character

					iRecog_Model.updateAI(orig_char.charAt(0),
							(short) orig_btn_ai, selected_char.charAt(0),
							(short) selected_btn_ai,
							getStrokeArrayByIndex(mHWGridView.mInputStrokeAI,
									mRecogResults[mCurrentBufferIndex].first_stroke,
									mRecogResults[mCurrentBufferIndex].last_stroke));

				}
				else if (multiRecogMode == 0) { // single character mode
					iRecog_Model.updateAI(orig_char.charAt(0),
							(short) orig_btn_ai,
							selected_char.charAt(0),
							(short) selected_btn_ai,
							mHWGridView.mInputStrokeAI);
				} else {
					PPLog.debugLog(TAG, "Bug! It should not be here! for Single/Multi Character(s) in FullScreen");
				}
				// put the selected character into the composing text
				mComposingText.replace(mCurrentBufferIndex,
						mCurrentBufferIndex + orig_text.length(),
						selected_text);

				// The composing text is pushed again so the editor shows the replaced character.
				InputConnection ic = mInputMethodService.getCurrentInputConnection();
				if (!mUseComposing) {
					ic.beginBatchEdit();
					ic.deleteSurroundingText(mComposingText.length(), 0);
					ic.endBatchEdit();
					}
				ic.setComposingText(mComposingText, 1);
				char[] currentComposing = mComposingText.toString().toCharArray();
				mCandidateView.setData(currentComposing);
				setKeybarLabel(mMultiRecogBufferKeyboard, mCurrentBufferIndex, currentComposing, currentComposing.length);

				char temp;

				// swap the selected candidate with the first one
				temp = mRecogResults[mCurrentBufferIndex].mCandidate[0];
				mRecogResults[mCurrentBufferIndex].mCandidate[0] = mRecogResults[mCurrentBufferIndex].mCandidate[index];
				mRecogResults[mCurrentBufferIndex].mCandidate[index] = temp;

				char tempAI = mRecogResults[mCurrentBufferIndex].mAI[0];
				mRecogResults[mCurrentBufferIndex].mAI[0] = mRecogResults[mCurrentBufferIndex].mAI[index];
				mRecogResults[mCurrentBufferIndex].mAI[index] = tempAI;
				}

			// The bars are rebuilt from the swapped array, so the chosen candidate now appears
			// first.
			if (mRecogResults != null) {
				showCandidateAndRelation(
						mRecogResults[mCurrentBufferIndex].mCandidate,
						mRecogResults[mCurrentBufferIndex].num);
				}

			}
		};

	/**
	 * Buffer-button tap in mode 2. It finds the tapped button among the first min(results,
	 * buttons) children; when none matches, it falls back to the last of those. Then it shows that
	 * character's candidates and moves the highlight to it.
	 */
	OnClickListener onMultiRecogBufferBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			if (HWSettings.getWaitWriting()) {
				mHWGridView.clearInputStroke(); 
				mTempView.clearInputStroke();
				}

			if (mRecogResults == null) {
				return;
				}

			Button btn = (Button) view;
			final CharSequence selected_char = (CharSequence) (btn.getTag());

			int index = 0;

			CandidateView candidateView = mMultiRecogBufferSkbView;
			LinearLayout main_linearLlayout = (LinearLayout) candidateView.getChildAt(0);

			final int btnCount = main_linearLlayout.getChildCount();
			final int char_count_in_buffer = mRecogResults.length;
			final int min_count = Math.min(char_count_in_buffer, btnCount);

			if (selected_char == null || selected_char.length() <= 0) {
				return;
				}

			for (index = 0; index < min_count; index++) {
				if (main_linearLlayout.getChildAt(index) == view) {
					break;
					}
				}

			// With 5 results and 8 buttons, a tap on a button past index 4 selects index 4.
			if (index < min_count) {
				mCurrentBufferIndex = index;
				}
			else {
				mCurrentBufferIndex = min_count-1;

				}

			if (mRecogResults != null) {
				showCandidateAndRelation(
						mRecogResults[mCurrentBufferIndex].mCandidate,
						mRecogResults[mCurrentBufferIndex].num);
				// unmark the old rectangle, and mark the new rectangle
				setBufferKeyDownDrawable(mCurrentBufferIndex);
				}

			}
		};

	/**
	 * Mode 1 candidate tap. The button text is committed directly, the composing state is cleared,
	 * and the relation bar is filled from the committed text. The strokes on both canvases are
	 * cleared first.
	 */
	OnClickListener onNewCandidateBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			if (mHWGridView != null) {
				PPLog.debugLog(TAG, "clear input stroke mHWGridView");
				mHWGridView.clearInputStroke();
				}
			if (mTempView != null) {
				PPLog.debugLog(TAG, "clear input stroke mTempView");
				mTempView.clearInputStroke();
				}

			Button btn = (Button) view;
			CharSequence selected_char = btn.getText();

			InputConnection ic = mInputMethodService.getCurrentInputConnection();

			// commit keyboard input
			if (ic != null) {
				ic.commitText(selected_char, 1);
				} 
			resetComposingText();
			if (ic != null) {
				ic.finishComposingText();
				}
			resetAllKeybar();

			PPLog.releaseLog("DevDebug987", "word = " + selected_char);

			if (selected_char == null || selected_char.length() <= 0) {
				return;
				}
			
			String[] strArray = convertRelations(selected_char);
			if(strArray!=null && strArray.length > 0)
				mRelationView.setRelationData(strArray);
			}
		};

	/**
	 * Relation tap. The button tag, or else its text, carries a leading marker character followed
	 * by the word. The word is inserted into the composing text and committed; the commit is
	 * skipped when evaluation is not permitted. The relation bar is then refreshed from the whole
	 * composed string.
	 */
	OnClickListener onRelationBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			try {
			if (HWSettings.getWaitWriting()) {
				mHWGridView.clearInputStroke(); 
				mTempView.clearInputStroke();
				}

			Button btn = (Button) view;
			CharSequence tmp = (CharSequence) (btn.getTag());

			// the first character of the tag/text is a marker, the relation
			// word follows it
			if (tmp == null || tmp.length() < 2) {
				tmp = btn.getText();
				}

			if (tmp == null || tmp.length() < 2) {
				return;
				}

			// Dropping the first character removes the marker; a tag or text shorter than 2 is
			// ignored.
			CharSequence selected_char = tmp.subSequence(1, tmp.length());
			// Strips the 0 characters appended when the relations were converted.
			while (selected_char.charAt(selected_char.length() - 1) == 0) { 
				// strip trailing 0 characters
				selected_char = selected_char.subSequence(0, selected_char.length() - 1);
				}

			if (selected_char == null || selected_char.length() <= 0) {
				return;
				}

			// The association update uses the full button text, marker included.
			String word = btn.getText().toString(); // word is the
																// char for
																// relation
																// finding
			updateAssociate(word); 

			InputConnection ic = mInputMethodService.getCurrentInputConnection();

			if (!mUseComposing && ic != null) {
				ic.beginBatchEdit();
				ic.deleteSurroundingText(mComposingText.length(), 0);
				ic.endBatchEdit();  
				}
			
			PPLog.debugLog(TAG, "mHWGridView.mFullscreen ? " + mHWGridView.mIsFullScreen);
			PPLog.debugLog(TAG, "mTempView.mFullscreen ? " + mTempView.mIsFullScreen);
			PPLog.debugLog(TAG, "overlap writing ? " + HWSettings.getOverlapWritingState());
			PPLog.debugLog(TAG, "full screen mode = ? " + HWSettings.getFullScreenMode());
			PPLog.debugLog(TAG, "mCurrentBufferIndex = " + mCurrentBufferIndex);

			// In mode 1 with overlap writing, the word goes at the end of the composing text.
			// Otherwise it goes right after the current buffer character, or at 0 when nothing is
			// composed.
			if (mHWGridView.mIsFullScreen && mTempView.mIsFullScreen
					&& HWSettings.getOverlapWritingState() && HWSettings.getFullScreenMode() == 1) {
				mHWGridView.clearInputStroke();
				mTempView.clearInputStroke();
				mComposingText.insert(mComposingText.length(), selected_char);
				} 
			else {
				if (mComposingText.length() == 0) {
					mComposingText.insert(0, selected_char);
					}
				else
					mComposingText.insert(mCurrentBufferIndex + 1,
							selected_char);
				}
			

			CharSequence newComposingStr = mComposingText.subSequence(0, mComposingText.length());
			
			// Without evaluation or full functions the composed text is not set in the editor,
			// though composing is still finished and the local text reset.
			if (((Utility.allowEvaluation(mInputMethodService))
							|| (Utility.isAllFunctionsEnabled(mInputMethodService))) && (ic != null)) {
				ic.setComposingText(mComposingText, 1);
			}
			if(ic!=null) ic.finishComposingText();
			
			resetComposingText();
			resetAllKeybar();

			RelationModel relatModel = RelationModel.getInstance(mInputMethodService);
			PPLog.debugLog(TAG, "******** FullscreenHandwriteKeyboard, calling convertRelations with word = " + newComposingStr);
			
			// newComposingStr was captured before the reset, so the relations follow the complete
			// text just composed.
			String[] strArray = convertRelations(newComposingStr);
			if (strArray != null && strArray.length > 0)
				mRelationView.setRelationData(strArray);
			} catch (Exception ex)  {
				PPLog.releaseLog(TAG, "發生錯誤", ex);
				}
			}
		};

		/**
		 * Shared between the two recognize overloads: true routes work to repeatInkRecognize,
		 * false to single or multi recognition.
		 */
		boolean bRepeatRecongize = false;

		/**
		 * Shows the first-use tip once, 500 ms after start. It removes its own posts from the
		 * shared handler, returns if the view is hidden or the tip was already seen, and points a
		 * TipsWindow at the voice key. When the toolbar has no voice key, it uses the full-screen
		 * switch key.
		 */
		private final Runnable showOneTipsRunnable = new Runnable() {
		    public void run() {
		    	
			 /* 移除在共用的 Handler 上已經 Post 的事件 */
		    	mShowTipsHandler.removeCallbacks(showOneTipsRunnable);
		    
		    	// the input view may already be gone
		    	if (mInputMethodService == null || mInputMethodService.isInputViewShown() == false) {
		    		return;
		    		}
				
				// getCheckFirstTips returns true when the tip was already seen or the view is
				// hidden; either way nothing is shown.
				if(getCheckFirstTips()  != false || mInputView == null || mToolbarSkbView == null) {
					return;
					}
				if (mTipsManager == null)	{
					mTipsManager = new TipsManager(mShowTipsHandler); // add it here to start the tips
					}
				final String title[] = {""};
				final String value[] = {mInputMethodService.getString(R.string.Tip1_long_press_to_writing_pad)};

				final ZenvetiaSkb.SkbKey firstKey = (ZenvetiaSkb.SkbKey) mToolbarKeyboard.searchKey(VOICE_INPUT);
				final ZenvetiaSkb.SkbKey key = firstKey == null
						? (ZenvetiaSkb.SkbKey) mToolbarKeyboard.searchKey(KEYCODE_SWITCH_FULLSCREEN) : firstKey;

				InputMethodManager imeManager = (InputMethodManager) mInputMethodService
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				InputConnection localInputConnection = mInputMethodService.getCurrentInputConnection();

				// Posting to the toolbar waits until it is laid out, so the screen position read
				// below is valid.
				mToolbarSkbView.post(new Runnable() { 	
					@Override
					public void run() {
						
						if (Utility.hasNavBar(mInputMethodService) == true) {
							Utility.getNavigationBarHeight(mInputMethodService);
							}

						DisplayMetrics dm = mInputMethodService.getResources()
								.getDisplayMetrics();
						int w_screen = dm.widthPixels;                       
						int h_screen = dm.heightPixels;    
						
						// title has one entry, so one TipsWindow is built and queued.
						for (int i = 0; i < title.length; i++) {
							mTipsWindow = new TipsWindow(mInputMethodService);
							mTipsWindow.setTitle(title[i]);
							mTipsWindow.setDescription(value[i]);
							
							int locationIM[] = new int[2];
							int[] locationSkbView = new int[2];
							if (mInputView == null) {
								return;
								}
							mInputView.getLocationInWindow(locationIM);
							if (mToolbarSkbView == null) {
								return;
								}
							mToolbarSkbView.getLocationOnScreen(locationSkbView);
							
							// The target rectangle is the key's bounds moved by the toolbar's
							// screen position; a key at x 40 on a toolbar at screen x 0 spans x 40
							// to 40 + key.width.
							mTipsWindow.setMainTarget(new ViewTarget(
											(locationSkbView[0] + key.x ), 
											(locationSkbView[1] + key.y ),
											(locationSkbView[0] + key.x + key.width),
											(locationSkbView[1] + key.y + key.height), mToolbarSkbView)); 
							
							mTipsWindow.setMainTargetVisible(true);
							mTipsWindow.setButtonDismiss(true);
							mTipsManager.add(mTipsWindow);
							}
						
						// The queued tips are played only after the loop has added all of them.
						mTipsManager.play();
						}
					}); 
			    }
			};
	 
	}
