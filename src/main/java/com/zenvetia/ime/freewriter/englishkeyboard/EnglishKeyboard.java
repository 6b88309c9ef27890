/*
 * Implements the English soft keyboard of the input method: it loads a lower-case and an
 * upper-case key layout, inflates its views each time input starts, and routes each key press
 * through onKey. Letters build up the pending word in mPhrasePrediction, and a native prefix
 * lookup turns that word into candidates, shown in a popup placed just above the keyboard. A
 * candidate tap, space or punctuation commits the word, and onEngPhraseReset clears the buffer and
 * the list. A long press shows a preview popup holding an alternate character in SecondChoice,
 * which onTouch commits when the finger lifts. onInitializeInterface must run before
 * onStartInputView, because the latter uses the layouts and candidate controllers it creates.
 */
package com.zenvetia.ime.freewriter.englishkeyboard;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.FreeWriterIme;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.contact.ContactManager;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

/**
 * Receives keyboard actions from the keyboard view, which is given this object as its action
 * listener in onStartInputView. It also watches raw touches so it can act on the finger lifting
 * after a long press.
 */
public class EnglishKeyboard extends BaseKeyboard implements View.OnTouchListener {
	private String TAG = "EnglishKeyboard";

    /**
     * Set in onStartInputView. onClick, onKey and onCommitEnglishPhraseInSkb read its input-type
     * variation to detect password, email and URL fields, so those paths need it to be non-null.
     */
    public EditorInfo mAttribute;

	private LinearLayout mInputView;
	private ZenvetiaSkbView mEngKeyboardView;
    /**
     * Its layout sits inside mCandidateRelationPopupWindow and handles candidate taps. The
     * switch-keyboard key sets it to null, and later callers check for null first.
     */
    private CandidateController mCandidateView;
	/**
	 * Given to the service as the standard candidates view, with no click listener. It is also set
	 * to null by the switch-keyboard key.
	 */
	private CandidateController mSystemCandidateView;
	/**
	 * Built once by newCandidateView and then reused. adjustCandidateViewLocation shows it or
	 * moves it.
	 */
	private PopupWindow mCandidateRelationPopupWindow;

	private ZenvetiaSkb mEngNum_LoNum_Keyboard;
	private ZenvetiaSkb mEngNum_UpSym_Keyboard;
	/**
	 * Points at one of the two layouts above: the lower-case one unless shift is on. getKeyboard
	 * hands it to the base class.
	 */
	private ZenvetiaSkb mCurKeyboard;

	/**
	 * A marker passed to handlePhrasePrediction after a delete. It reruns the candidate lookup on
	 * the shortened word without adding a character.
	 */
	private static final int DELETE             = -599;
	private static final int  KEYCODE_MODE_ENG_SWITCH_CASE = -105;

	/**
	 * mShiftOn selects the upper-case layout. mShiftLock is set only by a long press on shift and
	 * keeps shift on after a character is typed. mCapsLock is flipped only by the caps key.
	 */
	private boolean mShiftOn = false;
	private boolean mShiftLock = false;
	private boolean mCapsLock = false;
	/**
	 * Holds the letters typed since the last reset. In non-compose mode its length is the number
	 * of characters deleted before the cursor when a candidate or the word replaces them.
	 */
	private String mPhrasePrediction = "";
	private boolean mEnableMailMode = false;
	private boolean mEnableUrlMode = false;
	/**
	 * Set by non-compose typing. onUpdateSelection uses it to skip one phrase reset after a
	 * selection change, then clears it.
	 */
	private boolean mCandidateShown = false;

	/**
	 * Runs on every layout pass of the input view. It is added in onStartInputView and removed
	 * when input finishes.
	 */
	protected final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// When the input window is gone, a leftover long-press preview is dismissed and its
			// pending choice cleared, so a later release commits nothing. When the view is
			// visible, the candidate popup is moved to follow the keyboard's new position.
			if(mInputView == null ||  mInputView.getWindowVisibility() == View.GONE) {
				if(mPreviewPopup != null && mPreviewPopup.isShowing()) {
					mPreviewPopup.dismiss();
					SecondChoice = "";
				}
			}
			else if( mInputView.isShown() ){
				adjustCandidateViewLocation();
			}
		}
	};

	private final View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The button's tag holds the candidate word. A missing or empty tag makes the tap do
			// nothing.
			CharSequence candidate = (CharSequence) ((Button) v).getTag();
			if( candidate != null && candidate.length() > 0 ) {
				String output = "";
				// Password, email and URL fields never get a trailing space, because it would
				// break the value.
				if( (mAttribute.inputType&InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
						(mAttribute.inputType&InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD	||
						(mAttribute.inputType&InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
						(mAttribute.inputType&InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ||
						(mAttribute.inputType&InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_URI ||
						(mAttribute.inputType&InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
					output = candidate.toString();
				}
				else {
					// In other fields the auto-space setting decides. For example, "hello" is
					// committed as "hello ".
					if(Settings.getAutoSpace(mInputMethodService))
						output = candidate.toString() + " ";
					else output = candidate.toString();
				}

				// In non-compose mode the typed letters are already in the field. The batch
				// deletes mPhrasePrediction.length() characters before the cursor and commits the
				// candidate in their place. For example, typed "helo" (4 chars) becomes "hello ".
				// The connection is fetched again before each step because it can become null at
				// any point.
				if( !ImeShareProcess.CheckEnableCompose() ) {
					if( mInputMethodService.getCurrentInputConnection() != null) {
						mInputMethodService.getCurrentInputConnection().beginBatchEdit();
					}
					if( mInputMethodService.getCurrentInputConnection() != null) {
						mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhrasePrediction.length(), 0);
					}
					if( mInputMethodService.getCurrentInputConnection() != null) {
						mInputMethodService.getCurrentInputConnection().commitText(output, 1);
					}
					if (mInputMethodService.getCurrentInputConnection() != null) {
						mInputMethodService.getCurrentInputConnection().endBatchEdit();
					}
				}		
				else {
					// In compose mode the candidate replaces the composing region and is then
					// fixed into the text.
					if (mInputMethodService.getCurrentInputConnection() != null) {
						mInputMethodService.getCurrentInputConnection().setComposingText(output, 1);
					}
				     
					if (mInputMethodService.getCurrentInputConnection() != null) {
						mInputMethodService.getCurrentInputConnection().finishComposingText();
					}
				}

				// Clears the word buffer and the candidate list, so the next letter starts a new
				// word.
				onEngPhraseReset();		
			}
		}
	};

	@Override
	public void onInitializeInterface() {
		int width = 0;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowManager windowManager = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
			WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
			Rect rect = windowMetrics.getBounds();
			width = rect.width();
		} else {
			DisplayMetrics metrics = mInputMethodService.getResources().getDisplayMetrics();
			width = metrics.widthPixels;
		}
		PPLog.debugLog(TAG, "EnglishKeyboard onInitializeInterface, width="+width+", mEnableMailMode="+mEnableMailMode);
		PPLog.debugLog(TAG, "EnglishKeyboard onInitializeInterface mEnableMailMode="+mEnableMailMode);
		// The layout pair is chosen from the mode flags at this moment. Calls to enableMailMode or
		// enableUrlMode take effect only the next time this method runs.
		if(mEnableMailMode) {
			mEngNum_LoNum_Keyboard = new ZenvetiaSkb(mInputMethodService,
					R.xml.eng_num_lomail_mode2);
			mEngNum_UpSym_Keyboard = new ZenvetiaSkb(mInputMethodService,
					R.xml.eng_num_upmail_mode2);
		} else if(mEnableUrlMode) {
			mEngNum_LoNum_Keyboard = new ZenvetiaSkb(mInputMethodService,
					R.xml.eng_num_lourl_mode2);
			mEngNum_UpSym_Keyboard = new ZenvetiaSkb(mInputMethodService,
					R.xml.eng_num_upurl_mode2);
		} else {
			mEngNum_LoNum_Keyboard = new ZenvetiaSkb(mInputMethodService,
                R.xml.eng_num_lonum_mode2);
			mEngNum_UpSym_Keyboard = new ZenvetiaSkb(mInputMethodService,
                R.xml.eng_num_upsym_mode2);
		}
        initKeyStyle(mEngNum_LoNum_Keyboard);
        initKeyStyle(mEngNum_UpSym_Keyboard);
		
		ImeShareProcess.setService(mInputMethodService);
		mCandidateView = new CandidateController();
		mCandidateView.setService(this);
		mCandidateView.onInitialize(onBtnClickListener, 30);
		// A single LayoutParams object, with weight 0.75, is given to both candidate layouts.
		LinearLayout.LayoutParams layoutPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.75f);
		layoutPara.setMargins(0, 0, 0, 0);
		mCandidateView.getLayout().setLayoutParams(layoutPara);
		mCandidateView.setPageButtonVisibility(false);

		mSystemCandidateView = new CandidateController();
		mSystemCandidateView.setService(this);
		mSystemCandidateView.onInitialize(null, 30);
		mSystemCandidateView.getLayout().setLayoutParams(layoutPara);
		mSystemCandidateView.setPageButtonVisibility(false);

		PPLog.debugLog(TAG, "EnglishKeyboard onInitializeInterface mEngNum_LoNum_Keyboard=" + mEngNum_LoNum_Keyboard);
		mCurKeyboard = mEngNum_LoNum_Keyboard;

		// 還原之前選取的 email 區碼
		selected_diff_email = HWSettings.getSelectedEmailArea(mInputMethodService);
        // Only the lower-case layout is searched for the suffix key, code -52. Its label is set to
        // the suffix at the index restored from settings, which is used directly as an index into
        // diff_email.
        ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(-52);
		if (key != null) {
            key.label = diff_email[selected_diff_email];
		}

		// When this runs before any input view exists, mInputView is null, so only the two shift
		// flags are cleared.
		resetShiftStatus();
	}

    /**
     * Must be called before onInitializeInterface to change which layouts are loaded.
     */
    public void enableMailMode(boolean status) {
        mEnableMailMode = status;
    }

    public void enableUrlMode(boolean status) {
        mEnableUrlMode = status;
    }
	
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);

		PPLog.debugLog(TAG, "EnglishKeyboard onStartInputView restarting=" + restarting);
		PPLog.debugLog(TAG, "******** EditorInfo = " + attribute.toString());
		PPLog.debugLog(TAG, "******** restarting = " + restarting);
		PPLog.debugLog(TAG, "******** if(mInputMethodService.getCurrentInputConnection()!=null)? " + mInputMethodService.getCurrentInputConnection());
		setKeyBoardSource(false);

		boolean bUpdateVoice = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
		enableVoice( mCurKeyboard, bUpdateVoice);

		mAttribute = attribute;

		// A fresh input view is inflated on every start. The layout listener is therefore added
		// again to this new view further down.
		mInputView = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.sbk, null);
		//開始 關於鍵盤
		LinearLayout linearLayout = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.keyboard_view, null);
		// Pads the keyboard container by the system bar and display cutout insets. Returning
		// CONSUMED stops child views from applying the same insets again.
		ViewCompat.setOnApplyWindowInsetsListener(linearLayout, (v, windowInsets) -> {
			Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout());
			PPLog.debugLog(TAG, "EnglishKeyboard.onStartInputView, systemBars.left = "+systemBars.left);
			PPLog.debugLog(TAG, "EnglishKeyboard.onStartInputView, systemBars.top = "+systemBars.top);
			PPLog.debugLog(TAG, "EnglishKeyboard.onStartInputView, systemBars.right = "+systemBars.right);
			PPLog.debugLog(TAG, "EnglishKeyboard.onStartInputView, systemBars.bottom = "+systemBars.bottom);
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		mEngKeyboardView = (ZenvetiaSkbView) linearLayout.findViewById(R.id.root_keyboard);
		PPLog.debugLog(TAG, "EnglishKeyboard.onStartInputView, mEngKeyboardView = "+mEngKeyboardView);
		
		// The traditional UI style draws the keyboard on a black background.
		if( Settings.getUIStyle(mInputMethodService) == Settings.TRADITIONAL_STYLE) {
			mEngKeyboardView.mBackground = mInputMethodService.getResources().getDrawable( R.color.black);
		}
		mEngKeyboardView.setKeyboard(mCurKeyboard);
		mEngKeyboardView.setOnKeyboardActionListener(this);
		mEngKeyboardView.setOnTouchListener(this);
		
		// The standard candidates view is the system candidate layout, shown from the start of
		// input.
		mInputMethodService.setCandidatesView(mSystemCandidateView.getLayout());
		mInputMethodService.setCandidatesViewShown(true);
		
		mInputView.addView(linearLayout);

		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// While the lock screen restricts input, the switch-keyboard and voice keys are disabled.
		// Otherwise they are enabled again, because the view is reused with each layout.
		if( keyguardManager.inKeyguardRestrictedInputMode()) {
			PPLog.debugLog(TAG, "KeyGuard locked.");
			mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.switch_keyboard), false);
			mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.voice_input), false);
		}
		else {
			PPLog.debugLog(TAG, "KeyGuard NOT locked.");
			mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.switch_keyboard), true);
			mEngKeyboardView.setEnabled(mInputMethodService.getResources().getInteger(R.integer.voice_input), true);
		}
		
		PPLog.debugLog(TAG, "setInputView");
        mInputMethodService.setInputView(mInputView);

		super.onStartInputView(attribute, restarting);
		ImeShareProcess.mIsFirstCheck = true;
		// Clears any word left from the previous field before the listener and candidate popup are
		// set up.
		onEngPhraseReset();

		if ((mInputView != null) && (mInputView.getViewTreeObserver() != null)) {
			mInputView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
		}	 

		// On API 30 and later, bottom padding depends on orientation and navigation mode. In
		// portrait, mode 0 adds one navigation-bar height and other modes add two; for example, a
		// 48 px bar gives 96 px. The vendor-UI check sets it to zero.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
			PPLog.debugLog(TAG, "setInputView isPortrait=" + Utility.isPortrait(mInputMethodService));
			if( Utility.isPortrait(mInputMethodService) ) {
				if( Utility.isSamsungOneUI() ) {
					linearLayout.setPadding(0,0,0, 0);
				} else
				if( Utility.getNavBarInteractionMode(mInputMethodService) == 0) {
					linearLayout.setPadding(0,0,0, Utility.getNavigationBarHeight(mInputMethodService));
				}
				else {
					linearLayout.setPadding(0,0,0, Utility.getNavigationBarHeight(mInputMethodService)*2);
				}
			} else {
				// In landscape, mode 0 leaves the padding as it was. Other modes add twice the bar
				// height, and the vendor-UI check again gives zero.
				PPLog.debugLog(TAG, "setInputView getNavBarInteractionMode="+Utility.getNavBarInteractionMode(mInputMethodService));
				if( Utility.isSamsungOneUI() ) {
					linearLayout.setPadding(0,0,0, 0);
				} else	if( Utility.getNavBarInteractionMode(mInputMethodService) != 0 ) {
					linearLayout.setPadding(0,0,0, Utility.getNavigationBarHeight(mInputMethodService)*2);
				}
			}
		}
		
		// Puts the candidate layout into the popup. The lookup then runs on the buffer that
		// onEngPhraseReset just emptied, so MyCharSequenceToCharArray returns null and no search
		// is made.
		newCandidateView();
		searchEngHWPredictionString(mPhrasePrediction);

	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		PPLog.debugLog(TAG, "onKey = " + (char) primaryCode);
		PPLog.debugLog(TAG, "Hexof(onKey) = " + Integer.toHexString(primaryCode));

		// Codes -48 to -52 are the shortcut keys that insert fixed domain fragments. Composing is
		// finished first, so the fragment goes after the word instead of replacing it. The return
		// keeps these keys out of the word buffer.
		if( primaryCode <= -48 && primaryCode >= -52 ) {
			if( mInputMethodService.getCurrentInputConnection() != null ) {
				mInputMethodService.getCurrentInputConnection().finishComposingText();
			}

			switch (primaryCode) {
			case -49:
				if (mInputMethodService.getCurrentInputConnection() != null)
					mInputMethodService.getCurrentInputConnection().commitText("gmail", 1);
				break;
			case -48:
				if (mInputMethodService.getCurrentInputConnection() != null)
					mInputMethodService.getCurrentInputConnection().commitText("www.", 1);
				break;
			case -50:
				if (mInputMethodService.getCurrentInputConnection() != null)
					mInputMethodService.getCurrentInputConnection().commitText(".com", 1);
				break;
			case -51:
				if (mInputMethodService.getCurrentInputConnection() != null)
					mInputMethodService.getCurrentInputConnection().commitText(".tw", 1);
				break;
			// The suffix key commits whichever diff_email entry is currently selected, the same
			// one shown on its label.
			case -52:
				if (mInputMethodService.getCurrentInputConnection() != null)
					mInputMethodService.getCurrentInputConnection().commitText(diff_email[selected_diff_email], 1);
				break;
			default:
				break;
			}
			return;
		}

		// 按下刪除鍵
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			PPLog.debugLog(TAG, "EnglishKeyboard : KEYCODE_DELETE");
			// onHandleDelete decides whether delete trims the pending word or deletes a character
			// from the field.
			onHandleDelete();
			return;
		}

		// 按下 Shift 鍵
		if (primaryCode == Keyboard.KEYCODE_SHIFT) {
			PPLog.debugLog(TAG, "EnglishKeyboard : KEYCODE_SHIFT");
			// A short tap on shift cancels a long-press lock, so handleShift toggles normally.
			mShiftLock = false;
			handleShift();
			refreshEnterKeyIcon();
			return;
		}
		
		// 按下 Caps Lock 鍵
		if (primaryCode == KEYCODE_MODE_ENG_SWITCH_CASE) {
			PPLog.debugLog(TAG, "EnglishKeyboard : KEYCODE_MODE_ENG_SWITCH_CASE");
			// Afterwards the enter key icon is refreshed, matching the shift key path.
			handleCapsLock();
			refreshEnterKeyIcon();
			return;
		}

		// 按下登入表情符號鍵
		if (primaryCode == 9786) {
			PPLog.debugLog(TAG, "切換到表情符號鍵盤");
			// The word in progress is fixed into the text before switching to the image keyboard.
			if (mInputMethodService.getCurrentInputConnection() != null)
				mInputMethodService.getCurrentInputConnection().finishComposingText();
			mInputMethodService.switchToImageKeyboard();
			return;
		}

		// 按下登入符號數字鍵
		if (primaryCode == KEYCODE_SYMBOL) {
			PPLog.debugLog(TAG, "切換到符號數字鍵盤");
			// The word stays composing: the symbol keyboard's digits, delete and space go on with it.
			mInputMethodService.switchToSymbolKeyboard();	
			return;
		}

		// Character keys in password fields are committed straight away, with no prediction or
		// composing region. Everything else goes through the word buffer.
		if (!isFunctionKey(primaryCode)) {			
			if ((mAttribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
				(mAttribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
				(mAttribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ) {
				if ( mInputMethodService.getCurrentInputConnection() != null )
					mInputMethodService.getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
			}
			else {
				handlePhrasePrediction(primaryCode);		
			}
			
			// One-shot shift: after a character, the keyboard goes back to lower case unless shift
			// was locked by a long press.
			if(mShiftLock == false && mShiftOn) {
				resetShiftStatus();
			}
		}
		
		// 按下空白鍵
		else if (primaryCode == ' ') {
			// With a pending word, space commits it. A true result means a space was already
			// appended, so the base handler is skipped. A false result (no auto-space, a password,
			// email or URL field, or an empty word) lets the base class insert the space.
			if( !mPhrasePrediction.isEmpty()) {
				if (onCommitEnglishPhraseInSkb("")) {
					return;						
				}
			}
			super.onKey(primaryCode, keyCodes);
		}

		// 按下切換其他輸入法鍵
		else if( primaryCode == KEYCODE_SWITCH_KEYBOARD) {
			// Before another input method takes over, both candidate rows are emptied, both
			// controllers dropped and the popup dismissed.
			if( mCandidateView != null ) {
				LinearLayout candidateLayout = (LinearLayout) ((CandidateView)mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1);
				candidateLayout.removeAllViews();
				mCandidateView = null;
			}

			if( mSystemCandidateView != null && mSystemCandidateView.getLayout() != null ) {
				LinearLayout candidateLayout = (LinearLayout) ((CandidateView)mSystemCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1);
				candidateLayout.removeAllViews();
				mSystemCandidateView = null;
			}
			Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

			super.onKey(primaryCode, keyCodes);
		}
		else {
			super.onKey(primaryCode, keyCodes);
		}
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		PPLog.debugLog(TAG, "onFinishInputView=" + finishingInput );

		// Candidate rows are cleared each time the view finishes, even when input itself
		// continues.
		if( mCandidateView != null ) {
			mCandidateView.reset();
			LinearLayout candidateLayout = (LinearLayout) ((CandidateView)mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1);
			candidateLayout.removeAllViews();
		}

		if( mSystemCandidateView != null && mSystemCandidateView.getLayout() != null ) {
			mSystemCandidateView.reset();
			LinearLayout candidateLayout = (LinearLayout) ((CandidateView)mSystemCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView)).findViewById(R.id.linearLayout1);
			candidateLayout.removeAllViews();
		}
		Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

		// The candidates view and the layout listener are torn down only when input itself is
		// finishing; the base class closes the options dialog, switch menu and preview each time.
		if (finishingInput) {
			try {
				setCandidatesViewShown(false);

				if( mPreviewPopup != null && mPreviewPopup.isShowing()) {
					if( mPreviewPopup != null)
						mPreviewPopup.dismiss();
					SecondChoice = "";
				}

				if ((mInputView != null) && (mInputView.getViewTreeObserver() != null)) {
					mInputView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
				}
			}
			catch( Exception expException ) {
				expException.printStackTrace();
			}
		}
		
		// Saves the selected email suffix index, so onInitializeInterface can restore it on the
		// next start.
		HWSettings.setSelectedEmailArea( selected_diff_email );
		super.onFinishInputView(finishingInput);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Drops the view after a configuration change. getInputView returns null, and the shift
		// handlers exit early, until onStartInputView inflates a new one.
		mInputView = null;
		PPLog.debugLog(TAG, "EnglishKeyboard onConfigurationChanged mInputView="+mInputView);
	}
	
	@Override
	public View getInputView() {
		return mInputView;
	}

	@Override
	protected ZenvetiaSkb getKeyboard() {
		return mCurKeyboard;
	}

	@Override
	public void keyDownUp(int keyEventCode) {
		// Sends a full down-then-up pair. onHandleDelete uses it for a plain delete when no word
		// is pending.
		mInputMethodService.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
		mInputMethodService.getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
	}

	private boolean isLandscape() {
		PPLog.releaseLog(TAG, "isLandscape");
		if( mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			return true;
		else
			return false;
	}

	/**
	 * Gives the long-press preview height from the key height and screen density. It is two key
	 * heights in every case except below medium density (160 dpi) in portrait, where it is 1.5
	 * times. For example, a 100 px key gives 150 px.
	 */
	private int getPreviewHeightDevicesDensityDpi(PenKeyboard.Key key) {

		int previewHeight = key.height;

		DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;

        if( density >= DisplayMetrics.DENSITY_HIGH) {
        	if( isLandscape()) {
        		previewHeight = key.height * 2;
        	}
        	else {
        		previewHeight = key.height*2;
        	}
        }
        else if( density < DisplayMetrics.DENSITY_HIGH && density >= DisplayMetrics.DENSITY_MEDIUM) {
        	if( isLandscape() ) {
	        	previewHeight = key.height*2;
        	}
        	else {
                previewHeight = key.height*2;
        	}
        }	
        else {
        	if( isLandscape() ) {
	        	previewHeight = key.height*2;
        	}
            else {
            	previewHeight = (int)(key.height*1.5);
            }
        }
        
        return previewHeight;
	}

	/**
	 * Index into diff_email. It is restored in onInitializeInterface, saved in onFinishInputView
	 * and moved forward by a long press on the suffix key.
	 */
	private int selected_diff_email = 0;
	private String[] diff_email = {".cn", ".hk"};
	
	/**
	 * Any pending word is fixed first. The key code is then mapped to an alternate string, which
	 * is shown in a preview and committed by onTouch on release. Codes 48 to 57, 44 and 46 are the
	 * character codes of the digits, the comma and the period.
	 */
	public void onLongPress(int primaryCode) {
		String tmp = "";
		onEngPhraseReset();
	    switch (primaryCode) {
		// Locks shift: mShiftOn is set to false so that handleShift toggles it to true and shows
		// upper case. The key is looked up after handleShift has switched layouts, and its "on"
		// background replaces the "off" one handleShift just set.
		case Keyboard.KEYCODE_SHIFT:
			mShiftLock = true;
			mShiftOn = false;
			handleShift();
			ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(Keyboard.KEYCODE_SHIFT);
    		if( Settings.getUIStyle(mInputMethodService) == Settings.TRADITIONAL_STYLE) {
    			key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.btn_keyboard_key_dark_normal_on);
    		}
    		else {
    			key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.btn_select_img);
    		}
			break;
		// A long press on the symbol key offers the smiley. onTouch sends it back through onKey on
		// release, and the smiley preview uses an image instead of text.
		case KEYCODE_SYMBOL:
			tmp = "☺";
			SecondChoice = tmp;
			PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = "+tmp);
			break;
		// A long press on a digit or punctuation key offers a symbol. The preview shows it, and
		// onTouch commits it when the finger lifts.
		case 48:
			tmp = ">";
			break;
		case 49:
			tmp = "!";
			break;
		case 50:
			tmp = "@";
			break;
		case 51:
			tmp = "/";
			break;
		case 52:
			tmp = "_";
			break;
		case 53:
			tmp = "-";
			break;
		case 54:
			tmp = "+";
			break;
		case 55:
			tmp = "=";
			break;
		case 56:
			tmp = ":";
			break;
		case 57:
			tmp = "<";
			break;
		case 44:
			tmp = "?";
			break;
		case 46:
			tmp = "'";
			break;
		// Steps to the next suffix with wrap-around; with two entries the index goes 0, 1, 0. The
		// key label is updated, and the new suffix becomes the preview and the choice committed on
		// release.
		case -52:
			// 切換到下一個 email 區碼
			selected_diff_email = (selected_diff_email + 1) % diff_email.length;
			SecondChoice = diff_email[selected_diff_email];
			tmp = SecondChoice;
			key = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(primaryCode);
			if( key != null ) {
				key.label = diff_email[selected_diff_email];
			}
			break;
		default:
			tmp = "";
			break;
		}
		
		// If a preview is already up, no new popup is built. Values set in the switch above, such
		// as SecondChoice or the suffix index, stay changed.
		if( mPreviewPopup != null && mPreviewPopup.isShowing() ) {
			return;
		}
		
		// A preview is built only for a non-empty alternate while the keyboard view exists. A new
		// PopupWindow is created on each long press.
		if( !tmp.isEmpty() && (mEngKeyboardView != null)) {
			ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(primaryCode);
			mPreviewPopup = new PopupWindow( mEngKeyboardView);
			// On API 28 and later with overlay permission, the preview uses an application overlay
			// window. Its y position is then worked out from screen coordinates further down.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.provider.Settings.canDrawOverlays(mInputMethodService)) {
				mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			}
			
			LayoutInflater inflater = (LayoutInflater) mEngKeyboardView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			mPreviewPopup.setAttachedInDecor(false);

			View previewView;
			if( !"☺".equalsIgnoreCase(tmp)) {
				ViewGroup.LayoutParams paramsOri = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mPreviewText = (TextView) inflater.inflate( R.layout.keyboard_key_preview, null);		
				mPreviewText.setLayoutParams(paramsOri);
				mPreviewText.setTextColor(Color.BLACK);    	//設定輸出文字顏色
				mPreviewText.setCompoundDrawables(null,null,null,null);
				mPreviewText.setText(tmp);
				// The view supplies the text size for this string. Strings longer than one
				// character, such as a suffix, are drawn in bold.
				int expected_size = mEngKeyboardView.getLongPressKeySize(tmp);
				if( tmp.length() >1 ) {
					mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
					mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
				}
				else {
					mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected_size);
					mPreviewText.setTypeface(Typeface.DEFAULT);
				}

				PPLog.debugLog(TAG, "******** expected_size = " + expected_size );

				// Measured as an exact square of expected_size. The text size read back afterwards
				// is kept in mPreviewTextSizeLarge.
				mPreviewText.measure(View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY),
                  		View.MeasureSpec.makeMeasureSpec(expected_size, View.MeasureSpec.EXACTLY));

				mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
				PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
				mPreviewPopup.setContentView(mPreviewText);
				previewView = mPreviewText;
			}
			else {
				ViewGroup.LayoutParams paramsOri = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				ImageView previewImage = (ImageView) inflater.inflate( R.layout.keyboard_key_preview_image, null);           		           		
				previewImage.setLayoutParams(paramsOri);            
                Drawable drawable = null;
                if( "☺".equalsIgnoreCase(tmp) ) {
                	drawable = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
                }
                if( drawable != null ) {
                	drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                
                previewImage.setImageDrawable(drawable);           
    			mPreviewPopup.setContentView(previewImage);	
    			previewView = previewImage;
			}
			
	        // Places the preview above the key. For example, key.y 200, previewHeight 200 and
	        // offset 10 give previewY 10, before the view's offset in its window is added.
	        int previewOffset = mEngKeyboardView.mPreviewOffset;
	        int previewHeight = getPreviewHeightDevicesDensityDpi(key);
	        int previewX = key.x - previewView.getPaddingLeft();
	        int previewY;

	        previewY = key.y - previewHeight + previewOffset;
	        PPLog.debugLog("20170921DevLogA", "EnglishKeyboard.onLongPress, mEngKeyboardView = " + mEngKeyboardView);
	        previewX += mEngKeyboardView.mOffsetInWindow[0];
	        previewY += mEngKeyboardView.mOffsetInWindow[1];
		
	        int keyboardScreenLocation[] = new int[2];
	        mEngKeyboardView.getLocationOnScreen(keyboardScreenLocation);
	        int keyboardScreenY = keyboardScreenLocation[1];
		
	        int preiviewWidth = Math.max(1, key.width + previewView.getPaddingLeft() + previewView.getPaddingRight());
	        
	        // When the preview would start above the top of the screen, it moves 2.5 key widths
	        // sideways toward the middle and drops by its own height. For example, an 80 px key on
	        // the left half moves 200 px right.
	        if( previewY + keyboardScreenY < 0 ) {
	            if( key.x+key.width <= mEngKeyboardView.getWidth()/2 ) {
	            	previewX += (int) (key.width * 2.5);
	            }
	            else {
	            	previewX -= (int) (key.width * 2.5);
	            }
	            
	            previewY += previewHeight;
	        }
	        
	        //如果使用懸浮視窗只需減掉keyboard本身與泡泡視窗的差值即可
			//如果使用系統預設鍵盤則需要將鍵盤和泡泡視窗的y差值+泡泡視窗的Y座標
	        int popupY = previewY;
	        // In the overlay case, y comes from the keyboard's screen position minus the status
	        // bar height, so the earlier y adjustments are not used.
	        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.provider.Settings.canDrawOverlays(mInputMethodService)) {
	        	popupY = keyboardScreenY + key.y - previewHeight - Const.mStatusBarHeight ;
	        }
	        mPreviewPopup.setTouchable(false);
	        mPreviewPopup.setWidth(preiviewWidth);
	        mPreviewPopup.setHeight(previewHeight);
	        mPreviewPopup.showAtLocation(mEngKeyboardView, Gravity.NO_GRAVITY, previewX, popupY);
		
	        // SecondChoice is what onTouch will commit, or route through onKey, when the finger
	        // lifts.
	        SecondChoice = tmp;
		}
	    else {
	    	// With no alternate, any preview is dismissed and the choice cleared, so the release
	    	// commits nothing extra.
	    	if( mPreviewPopup != null )
	    		mPreviewPopup.dismiss();
	        SecondChoice = "";
	    }
	}

	public InputConnection getCurrentInputConnection() {
		return mInputMethodService.getCurrentInputConnection();
	}

	/**
	 * Calls made while the input view is not shown are ignored.
	 */
	private void setCandidatesViewShown(boolean bShown) {
		PPLog.releaseLog(TAG, "setCandidatesViewShown, receive value = " + bShown);
		PPLog.releaseLog(TAG, "setCandidatesViewShown, isInputViewShown = " + mInputMethodService.isInputViewShown());
		if( mInputMethodService != null && mInputMethodService.isInputViewShown() ) {
			mInputMethodService.setCandidatesViewShown(bShown);
		}
	}

	public Object getSystemService(String serviceName) {
		return  mInputMethodService.getSystemService(serviceName);
	}

	private void resetShiftStatus() {
		PPLog.releaseLog(TAG, "resetShiftStatus");
		mShiftOn = false;
		mShiftLock = false;
		// Without a view, only the flags are cleared and the layout is left as it is.
		if( mInputView == null ) {
    		PPLog.releaseLog(TAG, "resetShiftStatus mInputView="+mInputView);
			return;
		}

		PPLog.debugLog(TAG, "EnglishKeyboard resetShiftStatus mEngNum_LoNum_Keyboard=" + mEngNum_LoNum_Keyboard);
		// Always returns to the lower-case layout, with the shift key drawn as off.
		mCurKeyboard = mEngNum_LoNum_Keyboard;
		
		mCurKeyboard.setShiftKeyEnable(mShiftOn);	
		mEngKeyboardView.setKeyboard( mCurKeyboard);
	}

	/**
	 * 用來處理當使用者點選到shift鍵或是長按shift鍵時所會做的處理
	 */
	private void handleShift() {
		PPLog.releaseLog(TAG, "handleShift");
		// 如果鍵盤為空則不做任何動作
		if( mInputView == null ) {
			return;
		}
		
		// Flips shift and gives the shift key its "off" background. onLongPress replaces that
		// background afterwards when it locks shift.
		mShiftOn = !mShiftOn;			
		ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey) mCurKeyboard.searchKey(Keyboard.KEYCODE_SHIFT);
		if( Settings.getUIStyle(mInputMethodService) == Settings.TRADITIONAL_STYLE) {
			key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.btn_keyboard_key_dark_normal_off);
		}
		else {
			key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.btn_select_img);
		}

		PPLog.debugLog(TAG, "EnglishKeyboard handleShift mShiftOn="+mShiftOn);
		if( mShiftOn ) {
            mCurKeyboard = mEngNum_UpSym_Keyboard;
        } else {
            mCurKeyboard = mEngNum_LoNum_Keyboard;
        }
		
		// Whether the voice key is enabled is read from a different settings screen, depending on
		// whether the package name contains the Const package marker.
		boolean bUpdateVoice = false;
		if( mInputMethodService.getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE)) {
			bUpdateVoice = NewInputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
		}
		else {
			bUpdateVoice = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
		}
		enableVoice( mCurKeyboard, bUpdateVoice);

		mCurKeyboard.setShiftKeyEnable(mShiftOn);
		mEngKeyboardView.setKeyboard( mCurKeyboard);
	}
	
	/**
	 * Reapplies the current shift state to the current layout and redraws it, then flips
	 * mCapsLock. The layout itself does not change.
	 */
	private void handleCapsLock() {
		mCurKeyboard.setShiftKeyEnable(mShiftOn);	
		mEngKeyboardView.setKeyboard( mCurKeyboard);
		mCapsLock = !mCapsLock;
	}
	
	/**
	 * 當游標往前(或後)移動時，清掉當前的候選單。
	 * 
	 * oldSelStart 	The previous start cursor position(游標) in characters of the selected text 
	 * 				or the cursor position if there is no selected text.
	 * oldSelEnd 	The previous end cursor position(游標) in characters of the selected text 
	 * 				or the cursor position if there is no selected text.
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd, int candidatesStart,
			int candidatesEnd) {
		PPLog.debugLog(TAG, "EnglishKeyboard.onUpdateSelection");
		PPLog.debugLog(TAG, "oldSelStart = " + oldSelStart + ", oldSelEnd = " + oldSelEnd);
		PPLog.debugLog(TAG, "newSelStart = " + newSelStart + ", newSelEnd = " + newSelEnd);
		PPLog.debugLog(TAG, "candidatesStart = " + candidatesStart + ", candidatesEnd = " + candidatesEnd);
		// First case: a composing region exists and the cursor moved off its end. For example,
		// with the region at 5 to 8, a cursor moved to 3 fixes the word. The phrase is reset
		// unless mCandidateShown marks the change as coming from this keyboard's own typing.
		if( ((candidatesEnd != candidatesStart) && candidatesStart >= 0 && candidatesEnd>0) &&
			((newSelStart != candidatesEnd) || (newSelEnd != candidatesEnd)) ) {
			InputConnection ic = mInputMethodService.getCurrentInputConnection();
			PPLog.debugLog(TAG, "ic = " + ic);
			
			if (ic != null) {
				ic.finishComposingText();
				PPLog.debugLog(TAG, "mCandidateShown = " + mCandidateShown);
				if( !mCandidateShown )
					onEngPhraseReset();
				mCandidateShown = false;
			}
		}
		else if( ((candidatesEnd == candidatesStart) && candidatesStart<0 && candidatesEnd<0) &&
			((oldSelStart==oldSelEnd) && (newSelStart==newSelEnd)) ) {
			// Second case: there is no composing region (both bounds negative) and the cursor was
			// collapsed both before and after, as after a tap elsewhere. It gets the same finish
			// and reset handling.
			InputConnection ic = mInputMethodService.getCurrentInputConnection();
			PPLog.debugLog(TAG, "2 ic = " + ic);
			
			if (ic != null) {
				ic.finishComposingText();
				PPLog.debugLog(TAG, "2 mCandidateShown = " + mCandidateShown);
				if( !mCandidateShown )
					onEngPhraseReset();
				mCandidateShown = false;
			}			
		}
	}
	
	@Override
	public void onFinishInput() {
		PPLog.debugLog("20170921DevLogA", "EnglishKeyboard.onFinishInput, mEngKeyboardView 會被設置為 null");
		// Failures while hiding views or removing the listener are logged, so the teardown below
		// still runs.
		try {
			setCandidatesViewShown(false);
			
			if( mPreviewPopup != null && mPreviewPopup.isShowing()) {
				if( mPreviewPopup != null)
					mPreviewPopup.dismiss();
				SecondChoice = "";
			}
			
			if ((mInputView != null) && (mInputView.getViewTreeObserver() != null)) {
				mInputView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
			}
		}
		catch( Exception expException ) {
			PPLog.releaseLog(TAG, expException.getMessage(), expException);
		}
		
		// Drops both layouts and the views. onInitializeInterface and onStartInputView must run
		// again before the shift handlers or the key paths use them.
		mEngNum_LoNum_Keyboard = null;
		mEngNum_UpSym_Keyboard = null;
		if( mEngKeyboardView != null ) {
			mEngKeyboardView.closing();
		}
		mEngKeyboardView = null;
		mInputView = null;
		super.onFinishInput();
	}

	public void onHandleDelete() {
		// With one letter pending, that letter is removed (from the field in non-compose mode,
		// from the composing region otherwise) and the word is reset.
		if(mPhrasePrediction.length() == 1 ) {
			PPLog.debugLog(TAG, "EnglishKeyboard onHandleDelete=" + ImeShareProcess.CheckEnableCompose());
			if( !ImeShareProcess.CheckEnableCompose() ) {
				if( mInputMethodService.getCurrentInputConnection() != null )
					mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhrasePrediction.length(), 0 );
			}
			else {
				if( mInputMethodService.getCurrentInputConnection() != null )
					mInputMethodService.getCurrentInputConnection().setComposingText( "" , 1 );
			}
			
			resetComposingText();
			onEngPhraseReset();
		}
		else if( mPhrasePrediction.length() > 1){
			// With more letters, the word is trimmed by one, for example "help" to "hel".
			// Non-compose mode also deletes one character from the field. The DELETE marker reruns
			// the lookup without adding a character.
			mPhrasePrediction = mPhrasePrediction.substring(0, mPhrasePrediction.length()-1);
			PPLog.debugLog(TAG, "onHandleDelete mPhrasePrediction=" + mPhrasePrediction);
			
			if( !ImeShareProcess.CheckEnableCompose() ) {
				if( mInputMethodService.getCurrentInputConnection() != null )
					mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
			}
			
			handlePhrasePrediction(DELETE);
		}
		else {
			// With no pending word, a raw delete key event is sent to the editor.
			keyDownUp(KeyEvent.KEYCODE_DEL);
		}
	}
	
	/**
	 * Clears the pending word and empties the candidate list.
	 */
	public void onEngPhraseReset() {
		PPLog.releaseLog(TAG, "onEngPhraseReset mInputMethodService=" + mInputMethodService);
        if( mInputMethodService != null) {
            // Composing is finished only when a word was pending, so an empty reset leaves the
            // editor's text alone.
            if( mPhrasePrediction != null && !mPhrasePrediction.isEmpty() && mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null ) {
                mInputMethodService.getCurrentInputConnection().finishComposingText();
            }

            mPhrasePrediction = "";

            // Puts the system candidate layout back as the candidates view if it was detached from
            // its parent.
            if( mSystemCandidateView != null && mSystemCandidateView.getLayout().getParent() == null ) {
                mInputMethodService.setCandidatesView(mSystemCandidateView.getLayout());
            }
	        if( mCandidateView != null ) {
	            setCandidatesViewShown(true);
	            mCandidateView.SetCandidatePhrasePopupWindow(new ArrayList<String>());
	        }

            if(mInputView != null) {
                mInputView.requestLayout();
                mInputView.invalidate();
            }
        }
	}

	/**
	 * Handles one typed character. Punctuation ends the word; anything else extends it, updates
	 * the composing text and refreshes the candidates. It returns early when there is no service
	 * or no input connection.
	 */
	public void handlePhrasePrediction(int primaryCode) {
		PPLog.debugLog(TAG, "handlePhrasePrediction" );
		PPLog.releaseLog(TAG, "handlePhrasePrediction primaryCode="+primaryCode );

		if (mInputMethodService == null) {
			PPLog.debugLog(TAG, "mInputMethodService is null");
			return;
		}

		InputConnection ic = mInputMethodService.getCurrentInputConnection();
		if (ic == null) {
			PPLog.debugLog(TAG, "Current Input Connection is null");
			return;
		}

		// These punctuation characters first fix any pending word, then are committed on their
		// own. For example, "hi" followed by "," gives "hi,".
		if( (primaryCode=='.') || (primaryCode==',') || (primaryCode=='!') || (primaryCode=='@') || (primaryCode=='/') ||
			(primaryCode=='_') || (primaryCode=='-') || (primaryCode=='+') || (primaryCode=='=') || (primaryCode==':') ||
			(primaryCode=='<') || (primaryCode=='>') || (primaryCode=='?') || (primaryCode=='\'') ) {
			if( !mPhrasePrediction.isEmpty() ) {
				ic.finishComposingText();
				onEngPhraseReset();
			}

			String tmp = String.valueOf((char)primaryCode);
			ic.commitText(tmp, tmp.length());
		}
		else {
			// The DELETE marker leaves the buffer unchanged, because onHandleDelete has already
			// trimmed it.
			if( primaryCode != DELETE )
				mPhrasePrediction = mPhrasePrediction + (char)primaryCode;

			// In compose mode the whole word is the composing text. Otherwise only the newest
			// character is set as composing, and mCandidateShown is raised for onUpdateSelection.
			if( ImeShareProcess.CheckEnableCompose() ) {
				ic.setComposingText( mPhrasePrediction , 1 );
			}
			else {
				mCandidateShown = true;
				if( primaryCode != DELETE ) {
					ic.setComposingText( String.valueOf((char)primaryCode), 1 );
				}
			}

			setCandidatesViewShown(true);

			searchEngHWPredictionString(mPhrasePrediction);

			adjustCandidateViewLocation();
		}
	}

	/**
	 * Looks up candidates for the pending word and shows them. Nothing happens when mCandidateView
	 * is null.
	 */
	private void searchEngHWPredictionString( String cs) {
		PPLog.releaseLog(TAG, "searchEngHWPredictionString cs="+cs);
		if( mCandidateView != null ) {
			PPLog.debugLog(TAG, "searchEngHWPrefixString Enter = "+ cs.length());
			PPLog.debugLog(TAG, "searchEngHWPrefixString Enter = "+ cs);
			ArrayList<String> list = new  ArrayList<String>();		

			char[] szDic = new char[1500];
						
			// Empty words and words longer than 30 characters give null here, so no lookup is made
			// and the shown list is left unchanged.
			char[] prefixChars = MyCharSequenceToCharArray( cs );
			PPLog.releaseLog(TAG, "calling HWRGetCorrectPrefixString");
			
			if ( (prefixChars != null) && (prefixChars.length >= 1) ) {			
				/*-- Call HWR processing --*/
				short wRet = JNISDK_HWR.HWRGetCorrectPrefixString( prefixChars, szDic, (short) 15, (short) 15);
				// The native call fills szDic with candidate words, each starting with a control
				// character from 1 to 30, and a 0 ends the data.
				PPLog.releaseLog(TAG, "HWRGetCorrectPrefixString returned = "+ wRet);
				/*-- Get candidate word string --*/
				int    i           = 0;
				String strDic  = "";
				char cSeparator = 0;
				char ch;
				// Parsing stops at 25 words or at the end of the 1500-char buffer. A word being
				// built when the 25-word limit is reached is dropped.
				final int MAX_CAND = 25;
				// Worked example: the buffer 1,'h','i',1,'h','e',0 gives "hi" and "he". Characters
				// before the first separator are skipped, because cSeparator is still 0.
				for( ; (i<1500) && (list.size()<MAX_CAND); i++)
				{
					PPLog.releaseLog(TAG, "After HWRGetCorrectPrefixString forloop "+i);
					PPLog.releaseLog(TAG, "After HWRGetCorrectPrefixString Content "+ (int) szDic[i]+","+szDic[i]);
					ch = szDic[i];
				   // A control character (1..30) marks the start of the next candidate word
				   if( ch <= 30 && ch != 0) {
						PPLog.releaseLog(TAG, "Find "+strDic);
					   if( !strDic.isEmpty() ) {
						   list.add( strDic );
					   }
					   strDic = "";
					   cSeparator = ch;
				   }
				   else if(ch == 0) {
					   if( !strDic.isEmpty() ) {
						   list.add( strDic );
					   }
					   break;
				   }
				   else if(cSeparator > 0) {
					   PPLog.releaseLog(TAG, "After HWRGetPrefixString Current "+strDic);
					   strDic += szDic[i];
					   PPLog.releaseLog(TAG, "After HWRGetPrefixString Current2 "+strDic);
				   }
				}			
				
				PPLog.releaseLog(TAG,  "leave parsing result, list size = " +list.size()+ ", i = " + i + ", strDic = " + strDic + ", strDic.size = " + strDic.length());
				
				// When no candidate is found, the typed word itself becomes the only candidate.
				if( list.isEmpty() ) {
					list.add( cs );
				}
				
				if( mInputMethodService != null ) {
					PPLog.releaseLog(TAG, "InputService cs="+cs);
					ContactManager cms = new ContactManager(mInputMethodService);

					PPLog.releaseLog(TAG, "InputService list1="+list);
					// Contact matches are added for words of three or more letters, or two-letter
					// words with at most two candidates.
					if (cs.length() > 2 || (cs.length() == 2 && list.size() <= 2)) {
						list = (ArrayList<String>) cms.addContactRelations(cs, list);
					}
					PPLog.releaseLog(TAG, "InputService list2="+list);

					PPLog.releaseLog(TAG, "InputService mEnableMailMode="+mEnableMailMode);
					// In mail mode, email matches are added for words of five or more letters, or
					// words of two or more letters when at most two candidates remain. That count
					// includes any contact matches just added.
					if ((cs.length() > 4 || (cs.length() >= 2 && list.size() <= 2)) && mEnableMailMode) {
						list = (ArrayList<String>) cms.addEmailRelation(cs, list);
					}
				}
				else {
					PPLog.releaseLog(TAG, "InputService has been cleared. not Contact Relation issued");
				}

				// The system candidate layout is put back if it has been detached, before the
				// candidates are shown.
				if( mSystemCandidateView.getLayout().getParent() == null ) {
					mInputMethodService.setCandidatesView(mSystemCandidateView.getLayout());
				}

				setCandidatesViewShown(true);
				mCandidateView.SetCandidatePhrasePopupWindow(list);
			}			
		}
	}

	/**
	 * Copies the text into an array that ends with a 0 character, as the native lookup reads it.
	 * For example, "cat" becomes 'c','a','t',0. Empty text or text over 30 characters gives null.
	 */
	private char[] MyCharSequenceToCharArray( CharSequence text) {
		if( text.length() == 0 || text.length() > 30 )
			return null;

		char[] szTmp = new char[text.length()+1];
		for (int ii = 0; ii < text.length()+1; ii++)
			szTmp[ii] = 0;
		for (int ii = 0; ii < text.length(); ii++)
			szTmp[ii] = text.charAt(ii);

		return szTmp;
	}
	
	@Override
	public FreeWriterIme getIME() {
		return mInputMethodService;
	}
	
	@Override
	public void resetComposingText() {
		// Clears only the buffer. Callers that need the candidate list cleared as well also call
		// onEngPhraseReset.
		mPhrasePrediction = "";
	}

	/**
	 * Acts only when the finger lifts while a long-press preview is showing, or when a touch lands
	 * outside. In every other case it returns false, so the keyboard view handles the event as
	 * usual.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		PPLog.debugLog(TAG, "******** Action = "+motionevent.getAction());
		if( motionevent.getAction() == MotionEvent.ACTION_UP ) {
			if (mPreviewPopup != null && mPreviewPopup.isShowing() ) {
				// A choice equal to the symbol-switch label opens the symbol keyboard. The smiley
				// is sent through onKey as its code point.
				if ( mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice) ) {
					onKey(KEYCODE_SYMBOL, null);
				}
				else if( "☺".equalsIgnoreCase(SecondChoice)) {
					// The smiley path returns early with its own cleanup, so the commit step below
					// is not reached.
					onKey(SecondChoice.codePointAt(0), null);

					if( mPreviewPopup != null && mPreviewPopup.isShowing() ) {
						mPreviewPopup.dismiss();
					}
					SecondChoice = "";
					if (mEngKeyboardView != null) {
						mEngKeyboardView.onTouchEvent(motionevent);
					}
					return true;
				}
				else {
					// Any other non-empty choice, such as a long-press symbol or suffix, is
					// committed as text.
					if (SecondChoice != null && !SecondChoice.isEmpty()) {
						mInputMethodService.getCurrentInputConnection().commitText(SecondChoice, 1);
					}
				}

				if( mPreviewPopup != null && mPreviewPopup.isShowing() ) {
					mPreviewPopup.dismiss();
				}
				SecondChoice = "";
				// The lift event is still passed to the keyboard view so its own key-press state
				// ends. Returning true stops the default handling.
				if (mEngKeyboardView != null) {
					mEngKeyboardView.onTouchEvent(motionevent);
				}
				return true;
			}
		}
		else if( motionevent.getAction() == MotionEvent.ACTION_OUTSIDE) {
			// A touch outside dismisses the preview and drops the choice without committing it.
			if (mPreviewPopup != null ) {
				mPreviewPopup.dismiss();
				SecondChoice = "";
				if (mEngKeyboardView != null) {
					mEngKeyboardView.onTouchEvent(motionevent);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Commits the pending word and reports whether a trailing space was added. Because && binds
	 * tighter than ||, a space is added when auto-space is on and preWord is null or empty, or
	 * whenever preWord is a single space. onKey passes "", so only the setting decides there.
	 */
	public boolean onCommitEnglishPhraseInSkb(String preWord) {
		boolean bRet = false;
		String str = mPhrasePrediction;
		
		// Password, email and URL fields never get the space, so the result there is false.
		if( (mAttribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
				(mAttribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD	||
				(mAttribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
				(mAttribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ||
				(mAttribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_URI ||
				(mAttribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
			bRet = false;
		}
		else {
			if( Settings.getAutoSpace(mInputMethodService) && (preWord == null || preWord.isEmpty()) ||
				(preWord != null && !preWord.isEmpty() && " ".equalsIgnoreCase(preWord)) ) {
				str += " ";
				bRet = true;
			}
		}

		// Non-compose mode replaces the letters already typed into the field, as a candidate tap
		// does. Compose mode sets the word as composing text and then fixes it.
		if( !ImeShareProcess.CheckEnableCompose() ) {
			if( mInputMethodService.getCurrentInputConnection() != null ) {
				mInputMethodService.getCurrentInputConnection().beginBatchEdit();
			}
			if( mInputMethodService.getCurrentInputConnection() != null ) {
				mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhrasePrediction.length(), 0);
			}
			if( mInputMethodService.getCurrentInputConnection() != null ) {
				mInputMethodService.getCurrentInputConnection().commitText(str, 1);
			}
			if( mInputMethodService.getCurrentInputConnection() != null ) {
				mInputMethodService.getCurrentInputConnection().endBatchEdit();
			}
		}
		else {
			boolean bSetOK = false;
			boolean bFinishOK = false;
			if( mInputMethodService.getCurrentInputConnection() != null ) {
				bSetOK = mInputMethodService.getCurrentInputConnection().setComposingText( str , 1 );
			}

			if( mInputMethodService.getCurrentInputConnection() != null ) {
				bFinishOK = mInputMethodService.getCurrentInputConnection().finishComposingText();
			}
			
			PPLog.debugLog(TAG, "bSetOK = " + bSetOK + ", bFinishOK = " + bFinishOK);
		}

		// An empty word always returns false, so the caller still sends its own space.
		if( str.isEmpty() )
			bRet = false;

		onEngPhraseReset();
		
		return bRet;
	}
	
	/**
	 * The horizontal row inside the popup that holds the candidate controller's layout.
	 */
	private LinearLayout mCandidateLayout = null;

	/**
	 * The first call builds the black popup around the candidate layout. Later calls reuse the
	 * popup and only re-add the layout.
	 */
	private void newCandidateView() {
		PPLog.releaseLog(TAG, "newCandidateView");
		// Emptying the row first detaches the candidate layout, so adding it again does not fail
		// because it already has a parent.
		if(mCandidateLayout != null) {
			mCandidateLayout.removeAllViews();
		}

		if (mCandidateRelationPopupWindow == null) {
			mCandidateLayout = new LinearLayout(mInputMethodService);
			mCandidateLayout.setOrientation(LinearLayout.HORIZONTAL);
			mCandidateLayout.setBackgroundColor(Color.BLACK);
			mCandidateLayout.setWeightSum(1);
			mCandidateLayout.addView(mCandidateView.getLayout());
			LinearLayout linearLayout = new LinearLayout(mInputMethodService);
			linearLayout.setBackgroundColor(Color.BLACK);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.addView(mCandidateLayout);
			mCandidateRelationPopupWindow = new PopupWindow(linearLayout, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			mCandidateRelationPopupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mInputMethodService, R.color.black)));
			mCandidateRelationPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			mCandidateRelationPopupWindow.setAttachedInDecor(false);
			mCandidateRelationPopupWindow.setOutsideTouchable(false);
		} else {
			mCandidateLayout.addView(mCandidateView.getLayout());
		}
	}

	/**
	 * Positions the candidate popup so that its bottom edge meets the top of the input view.
	 */
	private void adjustCandidateViewLocation() {
		if (mCandidateRelationPopupWindow != null) {
			PPLog.releaseLog(TAG, "adjustCandidateViewLocation");
			
			try {
				if (mCandidateView != null && mCandidateView.getLayout() != null) {
					// Measuring with zero specs, which means unspecified, gives the content's
					// natural height, used below.
					mCandidateRelationPopupWindow.getContentView().measure(0,0);
				}
			}
			catch (Exception expException)
			{
				PPLog.releaseLog(TAG, "measure error: " + expException.getMessage());
			}

			if (mInputView != null && mInputView.isShown() ) {
				try {
					int mInputViewLocation[] = new int[2];
					// For example, an input view at y 1200 in its window and a 120 px candidate
					// row give y 1080. The first call shows the popup there; later calls only move
					// it.
					mInputView.getLocationInWindow(mInputViewLocation);
					
					// 候選列顯示在輸入區正上方
					int AdjustLocation = mInputViewLocation[1] - mCandidateRelationPopupWindow.getContentView().getMeasuredHeight();
					if (!mCandidateRelationPopupWindow.isShowing()) { 
						mCandidateRelationPopupWindow.showAtLocation(mInputView, Gravity.LEFT|Gravity.TOP, 0, AdjustLocation);
						PPLog.releaseLog(TAG, "showAtLocation");
					} else { 
						mCandidateRelationPopupWindow.update(0, AdjustLocation, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
						PPLog.releaseLog(TAG, "update location");
					}
				} catch (Exception expException) {
					PPLog.releaseLog(TAG, "PopupWindow error: " + expException.getMessage());
				}
			}
		}
	}

}
