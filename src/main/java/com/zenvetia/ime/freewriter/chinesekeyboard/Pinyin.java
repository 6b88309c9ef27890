/*
 * Drives a pinyin keyboard on top of a native engine. Each letter key is mapped to an engine key
 * index and stored in mPinyinIndex, at most six per spelling. getResultCandidates then asks
 * JNISDK_SKB.SkbGetResult for candidate characters and for a per-letter status array, which
 * handleKey uses to enable or grey out letters. When the engine disables all 26 letters, the
 * spelling is complete and the first candidate becomes the composing text until the next letter or
 * space commits it. Commits through space or a candidate or relation button call
 * setRelationOnCandidates to offer follow-on words, and reInit resets indexes and key states after
 * commits.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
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

import java.util.List;

/**
 * 拼音鍵盤 
 */

public class Pinyin extends ChineseBaseKeyBoard implements View.OnTouchListener {
	private static final String TAG = "Pinyin";
	/**
	 * Delete key code handled by handleBackspace; a true return from it passes the key on to the
	 * base class.
	 */
	private static final int KEYCODE_DELETE = -5;
	private static final int PINYIN_KEY_NUM = 46;
	/**
	 * Most letters kept in one query; addKeyIndexToPinyinIndexArray cannot store beyond this size
	 * because the write into mPinyinIndex fails first.
	 */
	private static final int MAX_PHONETIC_NUM = 6;
	/**
	 * Status slots 10 up to but not including 36 of mKeyStatus hold one flag per letter, a at 10
	 * through z at 35; for example c is read from slot 12.
	 */
	private static final int STATUS_LENGTH = 36;
	private static final int PINYIN_STATUS_START = 10;
	private static final int RELATION_MODE = 1;
	/**
	 * Count of letter keys; countDisableKeyNum returning this value means the engine allows no
	 * further letter, which the code treats as a complete spelling.
	 */
	private static final int MAX_PINYIN_BTN_NUM = 26;
	/**
	 * number of candidates returned by the last lookup
	 */
	public int mPinyinNum = 0;
	/**
	 * Disabled-letter count stored by onKey just before a letter is added.
	 */
	public int keyNumber = 0;
	
	/**
	 * Letters in the order given to initKeyIndex; position idx here pairs with keyIndex[idx] and
	 * with status slot PINYIN_STATUS_START + idx.
	 */
	private char[] pinyinIndexCode = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 
										'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
		
	/**
	 * Slot mInquiringKeyNum is the next free one; slots past it stay zero, so the engine only sees
	 * the letters typed so far.
	 */
	char[] mPinyinIndex = new char[MAX_PHONETIC_NUM]; // 已輸入按鍵的索引
	/**
	 * Output buffer for SkbGetResult; only the first count characters returned by the engine are
	 * read.
	 */
	char[] mPinyinCandidate = new char[2048]; // 拼音產生 candidates

	/**
	 * Handles a tap on a relation button: the whole button text trains RelationModel, everything
	 * after its first character is committed, and the last committed character looks up the next
	 * relations. For example a three-character button commits its last two and looks up the third;
	 * a one-character button commits an empty string and the candidates are hidden.
	 */
	View.OnClickListener onRelationBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PPLog.debugLog(TAG, "onRelationBtnClickListener : onClick");
			Button btn = (Button) v;
			CharSequence cs = btn.getText();
			PPLog.debugLog(TAG, "cs=" + cs);
			if (mPinyinIndex != null) {
				for (int idx = 0; idx < mPinyinIndex.length; idx++) {
					PPLog.debugLog(TAG, "mPinyinIndex[ " + idx + " ] = " + mPinyinIndex[idx]);
				}
			}
			if (cs != null && cs.length() > 0) {
				RelationModel.getInstance(mInputMethodService).updateAssociate(btn.getText().toString());
				// the first character of a relation button is not committed
				CharSequence relation = cs.subSequence(1, cs.length());
				// Without compose mode, mPhoneticStr.length() characters before the cursor are
				// deleted and the text committed, grouped in one batch edit so the editor sees a
				// single change.
				if (!ImeShareProcess.CheckEnableCompose()) {
					mInputMethodService.getCurrentInputConnection().beginBatchEdit();
					mInputMethodService.getCurrentInputConnection().deleteSurroundingText(mPhoneticStr.length(), 0);
					mInputMethodService.getCurrentInputConnection().commitText(relation, 1);
					mInputMethodService.getCurrentInputConnection().endBatchEdit();
				} else {
					// In compose mode the text replaces the composing region and is then fixed in
					// place.
					mInputMethodService.getCurrentInputConnection().setComposingText(relation, 1);
					mInputMethodService.getCurrentInputConnection().finishComposingText();
				}
				setStringLengthIsZero(mStringCandidates);
				if (relation.length() > 0) {
					CharSequence lastChar = relation.subSequence(relation.length() - 1, relation.length());
					// Keeps the candidate row open when further relations exist; otherwise the
					// flag is cleared and the state reset.
					if (setRelationOnCandidates(lastChar)) {
						mShowCandidate = true;
						mInputMethodService.setCandidatesViewShown(true);
						return;
					}
				}
				mShowCandidate = false;
				reInit();
			}
		}
	};

	/**
	 * Handles a tap on a candidate button: it records the choice with the engine when it is not
	 * the first candidate, commits it, resets the pinyin state and then shows relations for the
	 * committed text.
	 */
	View.OnClickListener onbtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PPLog.debugLog(TAG, "onbtnClickListener : onClick");
			Button btn = (Button) v;
			CharSequence cs = btn.getText();
			if (cs != null && cs.length() > 0) {
				PPLog.debugLog(TAG, "cs.charAt(0)=" + cs.charAt(0) + ", mCandidateView == " + mCandidateView);
				if (mCandidateView != null && mCandidateView.getLayout() != null) {
					CandidateView scrollView = (CandidateView) mCandidateView.getLayout()
							.findViewById(R.id.ChineseCandidateScrollView);
					LinearLayout candidateLayout = (LinearLayout) scrollView.findViewById(R.id.linearLayout1);
					PPLog.debugLog(TAG, "cs.charAt(0)=" + cs.charAt(0));
					if (mPinyinIndex != null) {
						for (int idx = 0; idx < mPinyinIndex.length; idx++) {
							PPLog.debugLog(TAG, "mPinyinIndex[ " + idx + " ] = " + (int) mPinyinIndex[idx]);
						}
					}
					// picking a candidate other than the first one trains the AI record
					if (btn != candidateLayout.getChildAt(0)) {
						PPLog.debugLog(TAG, "not first candidate button");
						// Must run before reInit below, which zeroes mPinyinIndex through
						// clearPinyinIndexArr and would leave the engine an empty spelling.
						JNISDK_SKB.UpdateAIRecord(cs.charAt(0), mPinyinIndex);
					}
					// Same commit pattern as the relation buttons: delete the spelling length
					// before the cursor and commit, or compose and finish when compose mode is on.
					if (!ImeShareProcess.CheckEnableCompose()) {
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
					// The relation lookup uses the chosen candidate; if follow-on words exist the
					// candidate view stays shown.
					if (setRelationOnCandidates(cs)) {
						mShowCandidate = true;
						mInputMethodService.setCandidatesViewShown(true);
						return;
					}
					mShowCandidate = false;
				}
			}
		}
	};
	
    @Override
    public void onFinishInput() {
        // Fixes any composing text in the editor before clearing pinyin state, so leaving a field
        // keeps what was shown.
        if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
            mInputMethodService.getCurrentInputConnection().finishComposingText();
        }
        reInit();
        super.onFinishInput();
    }

	@Override
	public void reInit() {
		clearPinyinIndexArr();
		// reset key in keyboard
		if (mCurrentKeyboard != null) {
			handleKey(mKeyStatus, MAX_PINYIN_BTN_NUM);
			enableAllKeys();
		}
		ChangeKeySpaceLabel(KEY_SPACE_STATE_SPACE);
		super.reInit();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		PPLog.releaseLog(TAG, "Pinyin onCreate");
		// Passes the service to Manager.copyCoreFileForPinyin; the null check afterwards only
		// logs.
		Manager.copyCoreFileForPinyin(mInputMethodService);
		if (mInputMethodService == null)
			PPLog.debugLog(TAG, "mInputMethodService==null");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resets key states and candidates after the base class has handled the new configuration.
		reInit();
	}

	@Override
	public void onInitializeInterface() {
		// Any previous engine connection is closed before SkbConnect opens ppgbpy.bin and
		// ppgbpy_ai.bin from the app data directory; the connect result is only logged.
		JNISDK_SKB.SkbDisconnect();
		String skb_engine = mInputMethodService.getApplicationInfo().dataDir + "/ppgbpy.bin";
		String skb_ai = mInputMethodService.getApplicationInfo().dataDir + "/ppgbpy_ai.bin";
		int skbConnectResult = JNISDK_SKB.SkbConnect(skb_engine.getBytes(), skb_ai.getBytes());
		PPLog.debugLog(TAG, "skbConnectResult=" + skbConnectResult);

		super.onInitializeInterface();
		// The keyboard is built from the pinyin XML layout before initKeyIndex maps the 26 letters
		// to key positions and initKeyStyle styles them, since both work on mCurrentKeyboard.
		mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService, R.xml.chinese_pinyin_layout);
		//callback implement
		
		mCandidateView.onInitialize(onbtnClickListener);
		mRelationView.onInitialize(onRelationBtnClickListener);
		initKeyIndex(pinyinIndexCode);
		initKeyStyle(mCurrentKeyboard);
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd, int candidatesStart,
                                  int candidatesEnd) {

		// When a composing region exists and the selection no longer sits collapsed at its end,
		// the cursor has left the composition, so the composing text is fixed and the pinyin state
		// reset. For example candidates 5..7 with a new selection 3..3 trigger the reset, while
		// 7..7 does not.
		if ((candidatesEnd != candidatesStart) && (candidatesStart >= 0)
				&& (candidatesEnd > 0)
				&& ((newSelStart != candidatesEnd) || (newSelEnd != candidatesEnd))) {
			InputConnection ic = mInputMethodService.getCurrentInputConnection();

			if (ic != null) {
				ic.finishComposingText();
			}

			setStringLengthIsZero(mStringCandidates);
			reInit();
		}
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		//init ASW sdk
		RelationModel.getInstance(mInputMethodService).initASWSDK(936);
		// Letters are enabled and this class installed as the touch listener, so onTouch sees
		// finger releases for the long-press preview.
		this.enableAllKeys();
		mInputView.setKeyboard(mCurrentKeyboard);
		mInputView.setOnTouchListener(this);
		super.onStartInputView(attribute, restarting);
	}
	
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
        final InputConnection ic = mInputMethodService.getCurrentInputConnection();
		// Delete goes to handleBackspace, symbol and emoji keys clear candidates and switch
		// keyboards, comma and period commit directly, function keys are handled with space
		// committing the first candidate, other non-digits extend the pinyin query, and digits are
		// committed as typed.
		switch (primaryCode) {
			case KEYCODE_DELETE :
				if (handleBackspace()) {
					super.onKey(primaryCode, keyCodes);
				}
				break;
			case KEYCODE_SYMBOL : // 切換到符號數字鍵盤
				PPLog.debugLog(TAG, "切換到符號數字鍵盤");
				if (mCandidateView != null) {
					// An empty candidate string is pushed to the popup so no stale candidates
					// remain after the switch.
					setStringLengthIsZero(mStringCandidates);
					mCandidateView.SetCandidatePopupWindow(mStringCandidates);
					newCandidateView(mCandidateView.getLayout());
					adjustCandidateViewLocation(mCandidateView.getLayout());
				}
				if (ic != null)
					ic.finishComposingText();
				mInputMethodService.switchToSymbolKeyboard();
				break;
			case 9786: // 切換到表情符號鍵盤
				PPLog.debugLog(TAG, "切換到表情符號鍵盤");
				if(mCandidateView != null){
					setStringLengthIsZero(mStringCandidates);
					mCandidateView.SetCandidatePopupWindow(mStringCandidates);
					newCandidateView(mCandidateView.getLayout());
					adjustCandidateViewLocation(mCandidateView.getLayout());
				}
				if (ic != null)
					ic.finishComposingText();
				mInputMethodService.switchToImageKeyboard();
				break;
			case KEYCODE_COMMA: // '，'
			case KEYCODE_PERIOD: // '。'
				// Comma and period end any composition and reset the keys before the punctuation
				// mark is committed.
				if (ic != null) {
					ic.finishComposingText();
				}
				reInit();
				ic.commitText(String.valueOf((char)primaryCode), 1);
				break;
			default :
				if (isFunctionKey(primaryCode)) {
					boolean haveCandidates = false;
					// In this class mPinyinNum is only written by getResultCandidates when a
					// lookup returns a positive count.
					if (mPinyinNum > 0)
						haveCandidates = true;

					// Finishing composition first matters for space: when every letter is disabled
					// the first candidate is already the composing text, so this call commits it.
					if (ic != null)
						ic.finishComposingText();
					if (((primaryCode == ' ')) && (haveCandidates)) {
						if (primaryCode == ' ' && (haveCandidates)) {
							if (mStringCandidates.length() > 0) {
								// space commits the first candidate
								String tmp = mStringCandidates.substring(0,1);
								// Skipped when all 26 letters are disabled, because the first
								// candidate was already composed and committed above; otherwise
								// the typed spelling of mPhoneticStr.length() characters is
								// replaced by the first candidate.
								if (countDisableKeyNum(mKeyStatus,MAX_PINYIN_BTN_NUM) != MAX_PINYIN_BTN_NUM) {
									ic.beginBatchEdit();
									ic.deleteSurroundingText(mPhoneticStr.length(), 0);
									ic.commitText(tmp, 1);
									ic.endBatchEdit();
								}
								setStringLengthIsZero(mStringCandidates);
								reInit();
								if (setRelationOnCandidates(tmp)) {
									mShowCandidate = true;
									mInputMethodService.setCandidatesViewShown(true);
								}
								else {
									mShowCandidate = false;
								}
								return;
							} else {
								super.onKey(primaryCode, keyCodes);
							}
						}
					} else {
						if (primaryCode == KEYCODE_SWITCH_KEYBOARD) {
							// The preview popup is reset before the base class switches keyboards.
							resetPopupWindow();
						}
						super.onKey(primaryCode, keyCodes);
					}
					// Every other function key, including space without candidates, ends with a
					// full reset.
					reInit();
					break;
				}
				if (primaryCode < '0' || primaryCode > '9') {
					// pinyin letter: commit the composed candidate and start a new query if
					// every key is disabled
					if ((keyNumber = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM)) == MAX_PINYIN_BTN_NUM) {
						if (ic != null)
							ic.finishComposingText();
						clearPinyinIndexArr();
						setStringLengthIsZero(mPhoneticStr);
					}
					// The index and mPhoneticStr must include this letter before
					// getResultCandidates queries the engine with them.
					addKeyIndexToPinyinIndexArray(primaryCode);
					mShowCandidate = true;
					getResultCandidates(primaryCode);
					// The system candidates view is attached only when its layout has no parent
					// yet, so it is not added twice.
					if (mSystemCandidateView != null && mSystemCandidateView.getLayout() != null
							&& mSystemCandidateView.getLayout().getParent() == null) {
						mInputMethodService.setCandidatesView(mSystemCandidateView.getLayout());
					}
					if (mCandidateView != null) {
						mCandidateView.SetCandidatePopupWindow(mStringCandidates);
						newCandidateView(mCandidateView.getLayout());
						adjustCandidateViewLocation(mCandidateView.getLayout());
					}
					mInputMethodService.setCandidatesViewShown(true);
					break;
				}
				// digits are committed directly
				if (ic != null)
					ic.finishComposingText();
				// reInit runs between finishing composition and committing, so the digit lands
				// after the finished text with the keys reset.
				reInit();
				if (ic != null)
					ic.commitText(String.valueOf((char)primaryCode), 1);
				break;
		}
	}

	@Override
	public View getInputView() {
		return mInputView;
	}

	/**
	 * Counts zero flags in slots 10 to 35, one per letter, so keyState must hold at least 36
	 * entries; keyboardlen is not read. A result of 26 means no letter can follow the current
	 * spelling.
	 */
	public int countDisableKeyNum(char[] keyState, int keyboardlen) {
		int num = 0;
		for (int i = PINYIN_STATUS_START; i < (STATUS_LENGTH); i++) {
			if (keyState[i] == 0) {
				num++;
			}
		}
		return num;
	}

	/**
	 * Zeros all six index slots and the inquiring count, so the next letter is stored at slot 0.
	 */
	public void clearPinyinIndexArr() {
		try {
			if (mPinyinIndex.length > 0) {
				for (int i = 0; i < MAX_PHONETIC_NUM; i++) {
					mPinyinIndex[i] = 0;
				}
			}
			mInquiringKeyNum = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the engine index at slot mInquiringKeyNum, then appends the letter and advances the
	 * count. On a seventh letter the store throws first, so mPhoneticStr and the count stay
	 * unchanged and the exception is only printed.
	 */
	private void addKeyIndexToPinyinIndexArray(int primaryCode) {
		PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:primaryCode==  " + primaryCode);
		char keyIndex = getKeyindex(primaryCode);
		PPLog.debugLog(TAG, "addKeyIndexToZhuyinIndexArray:keyIndex==  " + keyIndex);
		try {
			mPinyinIndex[mInquiringKeyNum] = keyIndex;
			mPhoneticStr.append((char) primaryCode);
			mInquiringKeyNum++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The engine fills mPinyinCandidate with candidates and mKeyStatus with per-letter flags and
	 * returns the count. A zero or negative count clears the indexes and leaves mStringCandidates
	 * and the keys as they were; a positive count replaces mStringCandidates with that many
	 * characters, redraws the keys and updates the composing text.
	 */
	public void getResultCandidates(int primaryCode) {
		/* Use Zenvetia IME algorithm to find candidates. */
		PPLog.debugLog(TAG, "getResultCandidates() pinyin");
		PPLog.debugLog(TAG, "mPhoneticStr.length = " + mPhoneticStr.length());

		StringBuilder sb = new StringBuilder();
		try {
			// A spelling longer than six letters is not queried at all.
			if (mPhoneticStr == null || MAX_PHONETIC_NUM < mPhoneticStr.length()) {
				clearPinyinIndexArr();
				return;
			}

			PPLog.debugLog(TAG, "beforre :mPinyinIndex==  " + mPinyinIndex.toString());

			// mKeyStatus = 狀態
			int pinyinNumber = JNISDK_SKB.SkbGetResult(mPinyinIndex, mPinyinCandidate, mKeyStatus);
			PPLog.debugLog(TAG, "pinyinNumber==  " + pinyinNumber);

			if (pinyinNumber > 0) {
				mPinyinNum = pinyinNumber;
				// The whole 2048-character buffer is appended and substring below keeps the first
				// pinyinNumber characters; a count above the buffer size makes substring throw,
				// which the catch only prints.
				sb.append(mPinyinCandidate);
			}

			if (pinyinNumber <= 0) {
				clearPinyinIndexArr();
				return;
			}
			setStringLengthIsZero(mStringCandidates);
			//一次生成之string
			mStringCandidates.append(sb.substring(0, pinyinNumber)); //放入系統字庫之string
			// update the enabled state of the keys
			handleKey(mKeyStatus, MAX_PINYIN_BTN_NUM);
			int keyNumber = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);
			ChangeKeySpaceLabel(KEY_SPACE_STATE_COMPOSED);
			mInputView.invalidateAllKeys();

			PPLog.debugLog(TAG, "getResultCandidates keyNumber==  " + keyNumber);

			// All letters disabled means the spelling is complete, so the first candidate is shown
			// as the composing text instead of the letters.
			if (keyNumber == MAX_PINYIN_BTN_NUM) {
				// select first candidate
				InputConnection ic = mInputMethodService.getCurrentInputConnection();

				if(!ImeShareProcess.CheckEnableCompose()) {
					// Without compose mode, mPhoneticStr.length() - 1 characters before the cursor
					// are deleted and mPhoneticStr becomes the single candidate character, so
					// later space, candidate and backspace handling count it as one. For example
					// after three letters, two are deleted.
					ic.deleteSurroundingText(mPhoneticStr.length() - 1, 0);
					setStringLengthIsZero(mPhoneticStr);
					mPhoneticStr.append(String.valueOf(mStringCandidates.charAt(0)));
				}
				ic.setComposingText(String.valueOf(mStringCandidates.charAt(0)), 1);
			} else {
				// Without compose mode only the newest letter becomes composing text; with compose
				// mode the whole spelling does.
				if(!ImeShareProcess.CheckEnableCompose()) {
					String queryPhoneticStr = String.valueOf((char)primaryCode);
					// -599 marks a refresh after backspace, nothing new to compose
					if (primaryCode != DELETE) {
						mInputMethodService.getCurrentInputConnection().setComposingText(queryPhoneticStr, 1);
					}
				}else{
					mInputMethodService.getCurrentInputConnection().setComposingText(mPhoneticStr.toString(), 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public char getKeyindex(int key) {
		try {
			// Lower-case letters are shifted to upper case before the engine lookup, for example
			// 'a' (97) becomes 'A' (65); other codes are passed unchanged. A failed lookup returns
			// a space character.
			if (key >= 'a' && key <= 'z') {
				char upperCaseCharcter = (char) (key - 32);
				return (char)JNISDK_SKB.SkbGetKeyIndex(upperCaseCharcter);
			}
            return (char)JNISDK_SKB.SkbGetKeyIndex((char)key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ' ';
	}

	public boolean handleBackspace() {
		// Returns true when the base class should handle delete itself, that is when no spelling
		// is pending or an exception occurred; otherwise it edits the spelling and returns false.
		try {
			if ((mPhoneticStr == null) || (mPhoneticStr.length() == 0)) {
				setStringLengthIsZero(mStringCandidates);
				return true;
			}

			int keyNumber;
			int phoneticLength = mPhoneticStr.length();

			if (phoneticLength > 1) {//長度大於一
				keyNumber = countDisableKeyNum(mKeyStatus, MAX_PINYIN_BTN_NUM);
				PPLog.debugLog(TAG, "keyNumber = " + keyNumber);

				// With every letter disabled the composing text is the first candidate, so
				// backspace drops it and the whole spelling at once rather than one letter.
				if (keyNumber == MAX_PINYIN_BTN_NUM) {
					if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null) {
						mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
					}

					reInit();
				} else {//delete the last phonetic code and query again
					if (mPhoneticStr != null) {
						mPhoneticStr.delete(phoneticLength - 1, phoneticLength);
					}

					// The last stored index is zeroed so the next engine query no longer includes
					// it.
					if (mInquiringKeyNum > 0) {
						--mInquiringKeyNum;
						if (mPinyinIndex != null)
							mPinyinIndex[mInquiringKeyNum] = 0;
					}

					setStringLengthIsZero(mStringCandidates);
					mShowCandidate = true;
					if(!ImeShareProcess.CheckEnableCompose()) {
						if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null)
							mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
					}
					// Passing DELETE as the key code stops getResultCandidates from composing a
					// new letter in non-compose mode.
					getResultCandidates(DELETE);
					if (mCandidateView != null) {
						mCandidateView.SetCandidatePopupWindow(mStringCandidates);
						newCandidateView(mCandidateView.getLayout());
						adjustCandidateViewLocation(mCandidateView.getLayout());
					}
				}
			} else if (phoneticLength == 1) {
				// Removing the only letter ends the query: candidates and composing text are
				// cleared and the keyboard reset.
				if (mInquiringKeyNum > 0) {
					if (mPinyinIndex != null )
						mPinyinIndex[mInquiringKeyNum] = 0;

					--mInquiringKeyNum;
				}

				setStringLengthIsZero(mStringCandidates);

				if(!ImeShareProcess.CheckEnableCompose()) {
					if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null)
						mInputMethodService.getCurrentInputConnection().deleteSurroundingText(1, 0);
				}

				if (mInputMethodService != null && mInputMethodService.getCurrentInputConnection() != null)
					mInputMethodService.getCurrentInputConnection().setComposingText("", 1);
				reInit();
			} else {
				setStringLengthIsZero(mPhoneticStr);
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public void enableAllKeys() {
		// Re-enables every mapped letter key and restores its label from mLabel, except u, v and
		// i, which get grey icons and stay disabled as letters no pinyin syllable starts with, v
		// standing in for ü.
		try {
			List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
			
			for(int idx = 0; idx < keyIndex.length; idx++ ){
				int key_idx = keyIndex[idx];
				ZenvetiaSkb.SkbKey skbKey = (ZenvetiaSkb.SkbKey)keys.get(key_idx);
				skbKey.mbEnable = true;
				PPLog.debugLog(TAG, "keys.get["+idx+"].label = " + skbKey.label);
				PPLog.debugLog(TAG, "IndexCode["+idx+"] = " + pinyinIndexCode[idx]);
				PPLog.debugLog(TAG, "keyIndex["+idx+"] = " + keyIndex[idx]);
				if(skbKey.codes[0] == 'u'){//若為U鍵則顯示其對應之符號
					skbKey.label = null;
					skbKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.pinyin_u_g);
					skbKey.mbEnable = false;
				}else if(skbKey.codes[0] == 'v'){//若為V鍵則顯示其對應之符號
					skbKey.label = null;
					skbKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.pinyin_v_g);
					skbKey.mbEnable = false;
				}else if(skbKey.codes[0] == 'i'){//若為i鍵則顯示其對應之符號
					skbKey.label = null;
					skbKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.pinyin_i_g);
					skbKey.mbEnable = false;
				}else{
					if(skbKey.icon != null){
						skbKey.icon = null;
					}
					skbKey.label = mLabel[key_idx];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Enables or disables each pinyin key from the status array returned by the engine.
	 */
	public void handleKey(char[] keyState, int keyboardlen) {
		// Key positions come from keyIndex and the flag for letter idx is read at
		// PINYIN_STATUS_START + idx; for example 'z' at idx 25 uses keyState[35]. keyboardlen is
		// not read.
		try {
			List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
			for(int idx = 0; idx < keyIndex.length; idx++){
				int key_idx = keyIndex[idx];
				ZenvetiaSkb.SkbKey skbKey = (ZenvetiaSkb.SkbKey) keys.get(key_idx);
				if (keyState[idx + PINYIN_STATUS_START] == 0) {
					skbKey.label = null;
					skbKey.mbEnable = false;
					SwitchPinyinKeyIcon(skbKey, false);
				} else {
					skbKey.mbEnable = true;
					skbKey.label = mLabel[key_idx];
					SwitchPinyinKeyIcon(skbKey, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enabling clears the icon and sets the plain letter, or a full-width comma or period for
	 * codes 44 and 46; disabling saves the current icon in mIconDrawed and shows the matching grey
	 * drawable. Codes with no case are left as they are.
	 */
	@SuppressLint("UseCompatLoadingForDrawables")
	private void SwitchPinyinKeyIcon(ZenvetiaSkb.SkbKey key, boolean bEnable){
		Context context = mInputMethodService;
		switch (key.codes[0]){
			case 'a':
				if(bEnable){
					key.icon = null;
					key.label = "a";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_a_g);
					key.mbEnable = false;
				}
			break;
			case 'b':
				if(bEnable){
					key.icon = null;
					key.label = "b";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_b_g);
					key.mbEnable = false;
				}
				break;
			case 'c':
				if(bEnable){
					key.icon = null;
					key.label = "c";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_c_g);
					key.mbEnable = false;
				}
				break;
			case 'd':
				if(bEnable){
					key.icon = null;
					key.label = "d";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_d_g);
					key.mbEnable = false;
				}
				break;
			case 'e':
				if(bEnable){
					key.icon = null;
					key.label = "e";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_e_g);
					key.mbEnable = false;
			   }
				break;
			case 'f':
				if(bEnable){
					key.icon = null;
					key.label = "f";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_f_g);
					key.mbEnable = false;
			   }
				break;
			case 'g':
				if(bEnable){
					key.icon = null;
					key.label = "g";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_g_g);
					key.mbEnable = false;
				}
				break;
			case 'h':
				if(bEnable){
					key.icon = null;
					key.label = "h";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_h_g);
					key.mbEnable = false;
				}
				break;
			case 'i':
				if(bEnable){
					key.icon = null;
					key.label = "i";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_i_g);
					key.mbEnable = false;
				}
				break;
			case 'j':
				if(bEnable){
					key.icon = null;
					key.label = "j";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_j_g);
					key.mbEnable = false;
				}
				break;
			case 'k':
				if(bEnable){
					key.icon = null;
					key.label = "k";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_k_g);
					key.mbEnable = false;
				}
				break;
			case 'l':
				if(bEnable){
					key.icon = null;
					key.label = "l";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_l_g);
					key.mbEnable = false;
				}
				break;
			case 'm':
				if(bEnable){
					key.icon = null;
					key.label = "m";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_m_g);
					key.mbEnable = false;
				}
				break;
			case 'n':
				if(bEnable){
					key.icon = null;
					key.label = "n";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_n_g);
					key.mbEnable = false;
				}
				break;
			case 'o':
				if(bEnable){
					key.icon = null;
					key.label = "o";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_o_g);
					key.mbEnable = false;
				}
				break;
			case 'p':
				if(bEnable){
					key.icon = null;
					key.label = "p";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_p_g);
					key.mbEnable = false;
				}
				break;
			case 'q':
				if(bEnable){
					key.icon = null;
					key.label = "q";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_q_g);
					key.mbEnable = false;
				}
				break;
			case 'r':
				if(bEnable){
					key.icon = null;
					key.label = "r";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_r_g);
					key.mbEnable = false;
				}
				break;
			case 's':
				if(bEnable){
					key.icon = null;
					key.label = "s";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_s_g);
					key.mbEnable = false;
				}
				break;
			case 't':
				if(bEnable){
					key.icon = null;
					key.label = "t";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_t_g);
					key.mbEnable = false;
				}
				break;
			case 'u':
				if(bEnable){
					key.icon = null;
					key.label = "u";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_u_g);
					key.mbEnable = false;
				}
				break;
			case 'v':
				if(bEnable){
					key.icon = null;
					key.label = "v";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_v_g);
					key.mbEnable = false;
				}
				break;
			case 'w':
				if(bEnable){
					key.icon = null;
					key.label = "w";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_w_g);
					key.mbEnable = false;
				}
				break;
			case 'x':
				if(bEnable){
					key.icon = null;
					key.label = "x";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_x_g);
					key.mbEnable = false;
				}
				break;
			case 'y':
				if(bEnable){
					key.icon = null;
					key.label = "y";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_y_g);
					key.mbEnable = false;
				}
				break;
			case 'z':
				if(bEnable){
					key.icon = null;
					key.label = "z";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_z_g);
					key.mbEnable = false;
				}
				break;
			case 44://','
				if(bEnable){
					key.icon = null;
					key.label = "，";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_comm_g);
					key.mbEnable = false;
				}
				break;
			case 46://'.'
				if(bEnable){
					key.icon = null;
					key.label = "。";
					key.mbEnable = true;
				}else {
					key.mIconDrawed = key.icon;
					key.icon = context.getResources().getDrawable(R.drawable.pinyin_domm_g);
					key.mbEnable = false;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected ZenvetiaSkb getKeyboard() {
		return mCurrentKeyboard;
	}
	
	private boolean isLandscape() {
		PPLog.debugLog(TAG,"isLandscape");
		return this.mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Returns twice the key height, except on screens below medium density in portrait, where it
	 * is 1.5 times; for example a 100-pixel key gives 200, or 150 in that case.
	 */
	private int getPreviewheightDevcesDensityDpi(PenKeyboard.Key key) {
		//依照手機解析度顯示不同高度
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		int mDpi = dm.densityDpi;
		int height = key.height +key.height;
		if(mDpi >= DisplayMetrics.DENSITY_HIGH) {
			if(isLandscape())
				height = key.height + key.height;
			else
				height = key.height + key.height;
		}else if(mDpi < DisplayMetrics.DENSITY_HIGH && mDpi >= DisplayMetrics.DENSITY_MEDIUM) {
			if(isLandscape())
				height = key.height + key.height;
			else
				height = key.height + key.height;
		}else {
			if(isLandscape())
				height = key.height + key.height;
			else
				height = (int)( key.height * 1.5);
		}
		return height;
	}
	public void onLongPress(int keyCode) {
		PPLog.debugLog(TAG,"onLongPress");
		String tmp = "";
		switch (keyCode) {
			case KEYCODE_SYMBOL : // symbol key: long press offers the emoji keyboard
				tmp = "\u263a";
				SecondChoice = tmp;
				PPLog.debugLog(TAG, "KEYCODE_SYMBOL long press detected, tmp = " + tmp);
				break;
			default:
				break;
		}
		// Closing the old popup clears SecondChoice; it is set again only after the new popup is
		// shown.
		if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
			mPreviewPopup.dismiss();
			mPreviewPopup = null;
			SecondChoice = "";
		}
		if (!tmp.isEmpty() && mInputView != null) {
			ZenvetiaSkb.SkbKey key = (ZenvetiaSkb.SkbKey)mCurrentKeyboard.searchKey(keyCode);
			mPreviewPopup = new PopupWindow(mInputView);
			// With overlay permission on Android P and later, the popup uses the application
			// overlay window type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Settings.canDrawOverlays(mInputMethodService)) {
				mPreviewPopup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			}
			LayoutInflater li = (LayoutInflater)mInputView.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPreviewPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			mPreviewPopup.setAttachedInDecor(false);
			
			View view;
			if ("\u263a".equalsIgnoreCase(tmp)) {
				ImageView item = (ImageView) li.inflate(R.layout.keyboard_key_preview_image, null);
				view = item;
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				Drawable resource = null;
				if ("\u263a".equalsIgnoreCase(tmp))
					resource = mInputMethodService.getResources().getDrawable(R.drawable.emoji_popup);
				if (resource != null) {
					resource.setBounds(0, 0, resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
				}
				item.setImageDrawable(resource);
				mPreviewPopup.setContentView(view);
			} else {
				mPreviewText = (TextView)li.inflate(R.layout.keyboard_key_preview, null);
				view = mPreviewText;
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				view.setLayoutParams(lp);
				((TextView)view).setTextColor(Color.BLACK);
				((TextView)view).setCompoundDrawables(null, null, null, null);
				if(tmp.equalsIgnoreCase("/")) {
					((TextView)view).setText("ㄥ");
				} else {
					((TextView)view).setText(tmp);
				}
				
				int[] KEYBOARD_POPUP_TEXT_SIZE_ATTR = {R.attr.keyPopupTextSize};
				int Key_Popup_Text_Size = 2;
				TypedArray popupTextSizeAttr = mInputMethodService.obtainStyledAttributes(Key_Popup_Text_Size, KEYBOARD_POPUP_TEXT_SIZE_ATTR);
				popupTextSizeAttr.getIndex(Key_Popup_Text_Size);
				int defaultPopupTextSize = 30;
				int KBPopupTextSize = popupTextSizeAttr.getDimensionPixelSize(0, defaultPopupTextSize);
				popupTextSizeAttr.recycle();
				
				((TextView)view).setTextSize(Key_Popup_Text_Size, KBPopupTextSize);
				((TextView)view).setTypeface(Typeface.DEFAULT_BOLD);
				((TextView)view).setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
				((TextView)view).measure(View.MeasureSpec.makeMeasureSpec(KBPopupTextSize, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(KBPopupTextSize, View.MeasureSpec.EXACTLY));
				
				mPreviewTextSizeLarge = (int)((TextView)view).getTextSize();
				PPLog.debugLog(TAG, "******** 文字大小為 : " + mPreviewTextSizeLarge);
				mPreviewPopup.setContentView(view);
			}
			// Position starts from the key's top-left corner, lifted by the popup height and
			// shifted by the view's preview offset and its offset in the window.
			int popupPreviewX = key.x - view.getPaddingLeft();
			int popupPreviewY = key.y - getPreviewheightDevcesDensityDpi(key) + mInputView.mPreviewOffset;
			popupPreviewX += mInputView.mOffsetInWindow[0];
			popupPreviewY += mInputView.mOffsetInWindow[1];
			int[] windowPos = new int[2];
			this.mInputView.getLocationOnScreen(windowPos);
			int y = windowPos[1];
			// Width covers the key plus the preview's horizontal padding and is never below 1.
			int mPreviewWidth = Math.max(1, key.width + view.getPaddingLeft() + view.getPaddingRight());
			int popupHeight = getPreviewheightDevcesDensityDpi(key);
			// move the preview beside the key when it would go off the top of the screen
			if(popupPreviewY + y < 0) {
				// The shift goes toward the keyboard centre: 2.5 key widths right when the key
				// ends in the left half, left otherwise. For example a 100-pixel key moves 250
				// pixels, and the popup then drops by its own height.
				if(key.x + key.width <= mInputView.getWidth() / 2) {
					popupPreviewX += (int)(key.width * 2.5);
				}else {
					popupPreviewX -= (int)(key.width * 2.5);
				}
				popupPreviewY += getPreviewheightDevcesDensityDpi(key);
			}
			// In the overlay case y is recomputed from the view's top on screen minus the status
			// bar height, replacing the earlier y.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Settings.canDrawOverlays(mInputMethodService)) {
				popupPreviewY = y + key.y - getPreviewheightDevcesDensityDpi(key) - Const.mStatusBarHeight;
			}
			mPreviewPopup.setTouchable(false);
			mPreviewPopup.setWidth(mPreviewWidth);
			mPreviewPopup.setHeight(popupHeight);
			mPreviewPopup.showAtLocation(mInputView, Gravity.NO_GRAVITY, popupPreviewX,popupPreviewY);
			SecondChoice = tmp;
		} else {
			mPreviewPopup = null;
			SecondChoice = "";
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch(action){
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				PPLog.debugLog(TAG, "******** 手指已經離開 : " + SecondChoice);
				// A dismissed preview leaves mPreviewPopup set with an empty SecondChoice, so the
				// choice is tested too before codePointAt(0) reads it.
				if(mPreviewPopup != null && SecondChoice != null && !SecondChoice.isEmpty()) {
					PPLog.debugLog(TAG, "******** 文字釋放 : " + SecondChoice);
					if(mInputMethodService.getResources().getString(R.string.symbol_switch_label).equals(SecondChoice)) {
						onKey(KEYCODE_SYMBOL, null);
					}
					else {
						onKey(SecondChoice.codePointAt(0), null);
					}
					if(mPreviewPopup != null && mPreviewPopup.isShowing())
						mPreviewPopup.dismiss();
					mPreviewPopup = null;
					SecondChoice = "";
					return  true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
		}

		return false;
	}
}
