package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.zenvetia.ime.asw.JNISDK_ASW;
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
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;

import java.util.List;

public abstract class ChineseBaseKeyBoard extends BaseKeyboard {
	private static final String TAG = "ChineseBaseKeyBoard";
	private static final int MAX_KEY_NUM = 40;

	protected static final int KEYCODE_SPACE = 32;
	protected static final int KEYCODE_ENTER = 10;
	protected static final int KEYCODE_PAUSE = 12289;
	protected static final int KEYCODE_PERIOD = 12290;
	protected static final int KEYCODE_COMMA = 65292;
	protected static final int DELETE = -599;
	protected static final int KEY_SPACE_STATE_SPACE = 0;
	protected static final int KEY_SPACE_STATE_COMPOSED = 1;
	protected static final int KEY_SPACE_STATE_TONE_1 = 2;

	protected CandidateController mCandidateView;
	protected CandidateController mRelationView;
	protected CandidateController mSystemCandidateView;
	protected static int mKeySpaceState;
	protected ZenvetiaSkbView mInputView = null;
	public ZenvetiaSkb mCurrentKeyboard;
	private EditorInfo mAttribute;

	protected StringBuilder mStringCandidates = new StringBuilder();
	protected StringBuilder mPhoneticStr = new StringBuilder();
	LinearLayout inputViewLL;

	protected int mInquiringKeyNum = 0;
	protected boolean mShowCandidate = false;
	protected char[] mKeyStatus = new char[47];

	protected int[] keyIndex = null;
	protected CharSequence[] mLabel = new CharSequence[MAX_KEY_NUM];

	protected final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new  ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (mInputView == null ||
					mInputView.getWindowVisibility() == View.GONE) {
				if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
					mPreviewPopup.dismiss();
					SecondChoice = "";
				}
			} else {
				if (mInputView != null && mInputView.isShown()) {
					adjustCandidateViewLocation(mSystemCandidateView.getLayout());
				}
			}
		}
	};

    public void reInit() {
		setStringLengthIsZero(mPhoneticStr);
		setStringLengthIsZero(mStringCandidates);

		if (mCandidateView != null) {
			mCandidateView.reset();
		}
		if (mRelationView != null) {
			mRelationView.reset();
		}

		mInputMethodService.setCandidatesViewShown(true);
		if (mInputView == null) {
			LayoutInflater layoutInflater = mInputMethodService.getLayoutInflater();
			LinearLayout root = inputViewLL = (LinearLayout) layoutInflater.inflate(R.layout.chineseboardview,null);
			mInputView = (ZenvetiaSkbView) root.findViewById(R.id.root_keyboard);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Utility.isPortrait(mInputMethodService)) {
					LinearLayout ime_base_skb = (LinearLayout) root.findViewById(R.id.ime_base_skb);
					if (Utility.isSamsungOneUI()) {
						ime_base_skb.setPadding(0, 0, 0, 0);
					}
					else {
						// Mode 0: three-button navigation bar
						if(Utility.getNavBarInteractionMode(mInputMethodService) == 0)
							ime_base_skb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService));
						else
							ime_base_skb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
					}
				}
				else {
					LinearLayout ime_base_skb = (LinearLayout) root.findViewById(R.id.ime_base_skb);
					if(Utility.getNavBarInteractionMode(mInputMethodService) != 0) {
						ime_base_skb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
					}
				}
			}

			if (Settings.getUIStyle(mInputMethodService) == Settings.TRADITIONAL_STYLE) {
				mInputView.mBackground = mInputMethodService.getResources().getDrawable(R.color.black);
			}
			mInputView.setOnKeyboardActionListener(this);

		}
		mInputView.invalidateAllKeys();
		for(int i=0; i< mKeyStatus.length; i++){
			mKeyStatus[i] = '\u0001';
		}

		if (mSystemCandidateView != null) {
			if(mSystemCandidateView.getLayout()!=null) {
				PPLog.debugLog("ChineseBaseKeyBoard", "mSystemCandidateView = " + mSystemCandidateView.toString() + " real view = " + mSystemCandidateView.getLayout());
				if(mSystemCandidateView.getLayout().getParent()==null) {
					mInputMethodService.setCandidatesView(mSystemCandidateView.getLayout());
				}
			}
		}
	}

	public void setStringLengthIsZero(StringBuilder s){
		try{
			if (s == null || s.length() == 0) {
				return;
			}
			s.setLength(0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public void onInitializeInterface() {
		PPLog.debugLog(TAG, "onInitializeInterface");
		inputViewLL = (LinearLayout) mInputMethodService.getLayoutInflater().inflate(R.layout.chineseboardview,null);
		mInputView = (ZenvetiaSkbView) inputViewLL.findViewById(R.id.root_keyboard);

		if (Settings.getUIStyle(mInputMethodService) == Settings.TRADITIONAL_STYLE) {
			mInputView.mBackground = mInputMethodService.getResources().getDrawable(R.color.black);
		}
		mInputView.setOnKeyboardActionListener(this);

		mCandidateView = new CandidateController();
		mRelationView = new CandidateController();
		mSystemCandidateView = new CandidateController();

		mCandidateView.setService(this);
		mCandidateView.onInitialize(null);

		mRelationView.setService(this);
		mRelationView.onInitialize(null);

		mSystemCandidateView.setService(this);
		mSystemCandidateView.onInitialize(null);

		super.onInitializeInterface();
	}

	protected void initKeyIndex(char[] keyList) {
		if (keyIndex == null) {
			keyIndex = new int[keyList.length];
		}

		List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
		for (int i = 0; i < keyList.length; i++) {
			for (int j = 0; j < keys.size(); j++) {
				PenKeyboard.Key key = keys.get(j);
				if (keyList[i] == (char) key.codes[0]) {
					keyIndex[i] = j;
					mLabel[j] = key.label;
					j = keys.size();
				}
			}
		}
	}

	public boolean setRelationOnCandidates(CharSequence str) {
		Log.i("Hank20260226", "setRelationOnCandidates AAAAAAA");
		PPLog.debugLog("ChineseBaseKeyBoard","setRelationOnCandidates");
		if (mSystemCandidateView != null) {
			if(mSystemCandidateView.getLayout()!=null) {
				if(mSystemCandidateView.getLayout().getParent()==null) {
					mInputMethodService.setCandidatesView(mSystemCandidateView.getLayout());
				}
			}
		}
		newCandidateView(mRelationView.getLayout());
		// Associates.
		String[] associates = RelationModel.getInstance(mInputMethodService).getAssociate(String.valueOf(str));
		ContactManager contactManager = new ContactManager(mInputMethodService);
		ExtractedText text = mInputMethodService.getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
		String currentText = "";
		if (text != null && text.text != null) {
			currentText = text.text.toString();
		}
		/* Add contacts to the relations. */
		String[] relations = contactManager.addContactRelations(currentText, associates);
		if (relations != null) {
			mRelationView.setRelationData(relations);
			adjustCandidateViewLocation(mRelationView.getLayout());
			return true;
		} else {
			mRelationView.setRelationData(relations);
			adjustCandidateViewLocation(mRelationView.getLayout());
			return false;
		}
	}

	@Override
	public FreeWriterIme getIME() {
		return mInputMethodService;
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		setKeyBoardSource(true);
		boolean enableVoice = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        enableVoice(mCurrentKeyboard, enableVoice);

		this.mAttribute = attribute;
		super.onStartInputView(attribute, restarting);
		mInputView.closing();
		if (mSystemCandidateView != null) {
			if(mSystemCandidateView.getLayout()!=null) {
				if(mSystemCandidateView.getLayout().getParent()==null) {
					mInputMethodService.setCandidatesView(mSystemCandidateView.getLayout());
				}
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Utility.isPortrait(mInputMethodService)) {
				LinearLayout ime_base_skb = (LinearLayout) inputViewLL.findViewById(R.id.ime_base_skb);
				if (Utility.isSamsungOneUI()) {
					ime_base_skb.setPadding(0, 0, 0, 0);
				}
				else {
					if(Utility.getNavBarInteractionMode(mInputMethodService) == 0)
						ime_base_skb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService));
					else
						ime_base_skb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
				}
			}
			else {
				LinearLayout ime_base_skb = (LinearLayout) inputViewLL.findViewById(R.id.ime_base_skb);
				if (Utility.isSamsungOneUI()) {
					ime_base_skb.setPadding(0, 0, 0, 0);
				}
				else {
					if(Utility.getNavBarInteractionMode(mInputMethodService) != 0) {
						ime_base_skb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
					}
				}
			}
		}
		mInputMethodService.setInputView(inputViewLL);
		mInputMethodService.setCandidatesViewShown(true);

		setStringLengthIsZero(mPhoneticStr);
		setStringLengthIsZero(mStringCandidates);
		ImeShareProcess.mIsFirstCheck=true;

		if(mInputView != null && mInputView.getViewTreeObserver() != null) {
			mInputView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
		}

		newCandidateView(mCandidateView.getLayout());
	}

	protected void resetPopupWindow() {
		if (mCandidateView != null) {
			CandidateView v = (CandidateView) mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
			LinearLayout ll = (LinearLayout) v.findViewById(R.id.linearLayout1);
			for (int i = 0; i < ll.getChildCount(); i++) {
				Button b = (Button) ll.getChildAt(i);
				unbindDrawables(b);
			}
			ll.removeAllViews();
		}
		mCandidateView = null;

		if (mRelationView != null) {
			CandidateView v = (CandidateView) mRelationView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
			LinearLayout ll = (LinearLayout) v.findViewById(R.id.linearLayout1);
			for (int i = 0; i < ll.getChildCount(); i++) {
				Button b = (Button) ll.getChildAt(i);
				unbindDrawables(b);
			}
			ll.removeAllViews();
		}
		mRelationView = null;

		Utility.dismissPopupWindow(mCandidateRelationPopupWindow);
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		PPLog.debugLog("ChineseBaseKeyBoard", "onFinishInputView");
		Log.i("Hank20260105", "ChineseBaseKeyboard onFinishInputView finishingInput="+finishingInput);
		if (mCandidateView != null) {
			mCandidateView.reset();
			CandidateView v = (CandidateView) mCandidateView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
			LinearLayout ll = (LinearLayout) v.findViewById(R.id.linearLayout1);
			for (int i = 0; i < ll.getChildCount(); i++) {
				Button b = (Button) ll.getChildAt(i);
				unbindDrawables(b);
			}
			ll.removeAllViews();
		}
		if (mRelationView != null) {
			mRelationView.reset();
			CandidateView v = (CandidateView) mRelationView.getLayout().findViewById(R.id.ChineseCandidateScrollView);
			LinearLayout ll = (LinearLayout) v.findViewById(R.id.linearLayout1);
			for (int i = 0; i < ll.getChildCount(); i++) {
				Button b = (Button) ll.getChildAt(i);
				unbindDrawables(b);
			}
			ll.removeAllViews();
		}

		Utility.dismissPopupWindow(mCandidateRelationPopupWindow);

		if(finishingInput){
			try {
				mInputMethodService.setCandidatesViewShown(false);
				if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
					if(mPreviewPopup != null){
						mPreviewPopup.dismiss();
					}
					SecondChoice = "";
				}
				if(mInputView != null && mInputView.getViewTreeObserver() != null) {
					mInputView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
				}
			}catch(Exception e){
				PPLog.releaseLog("BorisDebug20211110",e.getMessage(), e);
			}

		}
		super.onFinishInputView(finishingInput);
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onFinishInput() {
		try {
			mInputMethodService.setCandidatesViewShown(false);
			if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
				if(mPreviewPopup != null){
					mPreviewPopup.dismiss();
				}
				SecondChoice = "";
			}
			if(mInputView != null && mInputView.getViewTreeObserver() != null) {
				mInputView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
			}
		}catch(Exception e){
			PPLog.releaseLog("BorisDebug20211110",e.getMessage(), e);
		}
		mInputView.closing();
		mInputView = null;
		mCurrentKeyboard = null;
		JNISDK_SKB.SkbDisconnect();
		JNISDK_ASW.PhraseDisconnect();
	}

	@Override
	public void onDestroy() {
		JNISDK_SKB.SkbDisconnect();
		super.onDestroy();
	}

	protected void ChangeKeySpaceLabel(int state) {
		String text;
		if (mCurrentKeyboard != null) {
			PenKeyboard.Key key = mCurrentKeyboard.searchKey(KEYCODE_SPACE);
			if (key != null) {
				mKeySpaceState = state;
				switch (mKeySpaceState) {
				case KEY_SPACE_STATE_COMPOSED:
					text = mInputMethodService.getString(R.string.key_composed);
					key.label = text;
					break;
				case KEY_SPACE_STATE_TONE_1:
					text = mInputMethodService.getString(R.string.key_tone_1);
					key.label = text;
					break;
				case KEY_SPACE_STATE_SPACE:
				default:
					text = mInputMethodService.getString(R.string.key_space);
					key.label = text;
					break;
				}
			}
		}
	}

	@Override
	public void resetComposingText() {
		PPLog.releaseLog(TAG, "resetComposingText");
		reInit();
	}

	private LinearLayout mCandidateLayout;
	private LinearLayout mCandidateRelationLinearLayout;
	private PopupWindow mCandidateRelationPopupWindow;
	protected void newCandidateView(LinearLayout view) {
		PPLog.releaseLog(TAG, "newCandidateView="+mCandidateRelationPopupWindow);

		if(mCandidateLayout!=null) {
			mCandidateLayout.removeAllViews();
		}

        if (mCandidateRelationPopupWindow == null) {
            mCandidateLayout = new LinearLayout(mInputMethodService);
			mCandidateLayout.setOrientation(LinearLayout.HORIZONTAL);
			mCandidateLayout.setBackgroundColor(Color.BLACK);
			mCandidateLayout.setWeightSum(1.0f);
			mCandidateLayout.addView(view);

			mCandidateRelationLinearLayout = new LinearLayout(mInputMethodService);
			mCandidateRelationLinearLayout.setBackgroundColor(Color.BLACK);
			mCandidateRelationLinearLayout.setOrientation(LinearLayout.VERTICAL);
			mCandidateRelationLinearLayout.addView(mCandidateLayout);

            mCandidateRelationPopupWindow = new PopupWindow(
					mCandidateRelationLinearLayout,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

			mCandidateRelationPopupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mInputMethodService,R.color.black)));
			mCandidateRelationPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			mCandidateRelationPopupWindow.setAttachedInDecor(false);
			mCandidateRelationPopupWindow.setOutsideTouchable(false);
        }else{
			mCandidateLayout.addView(view);
		}
	}

	protected void adjustCandidateViewLocation(final LinearLayout view) {
		PPLog.releaseLog(TAG, "adjustCandidateViewLocation");
		if(mCandidateRelationPopupWindow!=null && !mCandidateRelationPopupWindow.isShowing()){
			mCandidateRelationPopupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, view.getHeight());
			if(mInputView!=null && mInputView.isShown() && mCandidateRelationPopupWindow!=null) {
				int[] loc = new int[2];
				mInputView.getLocationInWindow(loc);
				// Place the popup directly above the keyboard view
				int y = loc[1] - mCandidateRelationPopupWindow.getContentView().getMeasuredHeight();
				try {
					mCandidateRelationPopupWindow.showAtLocation(mInputView, Gravity.TOP | Gravity.LEFT, 0, y);
					PPLog.releaseLog(TAG,  "showAtLocation");
				}catch(Exception e){
					PPLog.releaseLog(TAG,  "showAtLocation error: " + e.getMessage());
				}
			}
		}
	}
}
