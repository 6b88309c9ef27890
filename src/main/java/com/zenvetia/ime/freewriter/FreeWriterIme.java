/*
 * Hosts all of the input method's keyboards and keeps at most one of them current, in
 * mCurrentKeyboard. onCreate builds each keyboard through create. The framework's input-view calls
 * reach the current keyboard only while mInputViewStarted is true; startKeyboard sets that flag
 * and finishCurrentKeyboard clears it. switchKeyboard always finishes the current keyboard before
 * starting the next one, so every start follows a finish. mInputKeyboard remembers the chosen
 * input method, and mKeyboardBeforeSymbol and mKeyboardBeforeImage record where the symbol and
 * image keyboards return to. The switch menu and the speech recogniser are single shared instances
 * held here.
 */
package com.zenvetia.ime.freewriter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvetia.ime.freewriter.chinesekeyboard.Cangjie;
import com.zenvetia.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.ime.freewriter.chinesekeyboard.QKCangjie;
import com.zenvetia.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.EmojiKeyboard;
import com.zenvetia.ime.freewriter.keyboard.GifKeyboard;
import com.zenvetia.ime.freewriter.keyboard.KaomojiKeyboard;
import com.zenvetia.ime.freewriter.keyboard.PhoneKeyboard;
import com.zenvetia.ime.freewriter.keyboard.SymbolKeyboard;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

/**
 * The input method service Android starts. It creates the keyboards, hands each one its
 * lifecycle calls and switches between them.
 */
public class FreeWriterIme extends InputMethodService {
	private static final String TAG = "FreeWriterIme";

	/**
	 * Receives the forwarded calls. It is null until the first startKeyboard, and
	 * finishCurrentKeyboard does not clear it, so only mInputViewStarted tells whether its view is
	 * live.
	 */
	BaseKeyboard mCurrentKeyboard;
	Zhuyin mZhuyinKeyboard;
	Cangjie mCangjieKeyboard;
	QKCangjie mQKCangjieKeyboard;
	Pinyin mPinyinKeyboard;
	EnglishKeyboard mEnglishKeyboard;
	FullscreenHandwriteKeyboard mFullscreenHandwriteKeyboard;
	GridHandwriteKeyboard mGridHandwriteKeyboard;
	SymbolKeyboard mSymbolKeyboard;
	PhoneKeyboard mPhoneKeyboard;
	EmojiKeyboard mEmojiKeyboard;
	GifKeyboard mGifKeyboard;
	KaomojiKeyboard mKaomojiKeyboard;

	/**
	 * The latest attributes from onStartInput or onStartInputView. startKeyboard passes them to
	 * every keyboard it starts, including keyboards started later from a switch.
	 */
	public EditorInfo mEditorInfo;

	// The input method used last; -106 and the switch menu move it over the enabled methods.
	private BaseKeyboard mInputKeyboard;
	/**
	 * Where symbolSwitchBack returns to. When this is null, it returns to getInputKeyboard
	 * instead.
	 */
	private BaseKeyboard mKeyboardBeforeSymbol;
	/**
	 * Where emojiSwitchBack returns to. It is set only when the user comes from a keyboard that is
	 * not an image keyboard.
	 */
	private BaseKeyboard mKeyboardBeforeImage;
	/**
	 * The image keyboard shown last (emoji, gif or kaomoji), which switchToImageKeyboard reopens.
	 * onCreate sets it to emoji.
	 */
	private BaseKeyboard mImageKeyboard;
	/**
	 * True between a keyboard's start calls and its finish calls. It guards every forwarded call
	 * and keeps a keyboard from being finished twice.
	 */
	private boolean mInputViewStarted = false;
	private AlertDialog mSwitchMenu;
	/**
	 * Created on the first voice input, then reused. onDestroy destroys it.
	 */
	private SpeechRecognizer mSpeechRecognizer;

	@Override
	public void onCreate() {
		super.onCreate();
		// These calls run before any keyboard's onCreate, which create calls below.
		Utility.setIMEService(this);
		Const.InitRootDir(this);
		Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
		Manager.copyCoreFileForHWR(this);

		mGridHandwriteKeyboard = (GridHandwriteKeyboard) create(new GridHandwriteKeyboard());
		mFullscreenHandwriteKeyboard = (FullscreenHandwriteKeyboard) create(new FullscreenHandwriteKeyboard());
		mZhuyinKeyboard = (Zhuyin) create(new Zhuyin());
		mPinyinKeyboard = (Pinyin) create(new Pinyin());
		mCangjieKeyboard = (Cangjie) create(new Cangjie());
		mQKCangjieKeyboard = (QKCangjie) create(new QKCangjie());
		mEnglishKeyboard = (EnglishKeyboard) create(new EnglishKeyboard());
		mSymbolKeyboard = (SymbolKeyboard) create(new SymbolKeyboard());
		mPhoneKeyboard = (PhoneKeyboard) create(new PhoneKeyboard());
		mEmojiKeyboard = (EmojiKeyboard) create(new EmojiKeyboard());
		mKaomojiKeyboard = (KaomojiKeyboard) create(new KaomojiKeyboard());
		mGifKeyboard = (GifKeyboard) create(new GifKeyboard());
		// Until the user picks an image keyboard, switchToImageKeyboard opens emoji.
		mImageKeyboard = mEmojiKeyboard;

		ValidChecker.isValid(this, ValidChecker.mHandler);
	}

	/**
	 * Hands the keyboard this service before its onCreate runs. It returns the same object so the
	 * caller can cast it back to its concrete type.
	 */
	private BaseKeyboard create(BaseKeyboard keyboard) {
		keyboard.setInputMethodService(this);
		keyboard.onCreate();
		return keyboard;
	}

	@Override
	public void onDestroy() {
		// The current keyboard gets its finish calls before it is destroyed with the rest.
		finishCurrentKeyboard();
		BaseKeyboard[] all = { mGridHandwriteKeyboard, mFullscreenHandwriteKeyboard, mZhuyinKeyboard, mPinyinKeyboard,
				mCangjieKeyboard, mQKCangjieKeyboard, mEnglishKeyboard, mSymbolKeyboard, mPhoneKeyboard,
				mEmojiKeyboard, mKaomojiKeyboard, mGifKeyboard };
		for (BaseKeyboard keyboard : all) {
			if (keyboard != null)
				keyboard.onDestroy();
		}
		// The recogniser stays null if voice input was never started.
		if (mSpeechRecognizer != null)
			mSpeechRecognizer.destroy();
		Settings.releaseInstance();
		super.onDestroy();
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		// Only records the attributes; keyboards are started in onStartInputView.
		mEditorInfo = attribute;
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		mEditorInfo = attribute;
		// Phone fields get the phone keyboard, and email or URL text fields get English. Every
		// other field gets the remembered input method. For example, TYPE_CLASS_TEXT |
		// TYPE_TEXT_VARIATION_URI picks English with URL mode on. mInputKeyboard is not changed
		// here, so the next plain field goes back to the remembered method.
		if ((attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE)
			switchKeyboard(mPhoneKeyboard);
		else if (isMailField(attribute) || isUrlField(attribute))
			switchKeyboard(mEnglishKeyboard);
		else
			switchKeyboard(getInputKeyboard());
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		if (mCurrentKeyboard != null && mInputViewStarted) {
			// startKeyboard calls both onStartInput and onStartInputView, so both finishes are
			// paired with them here.
			mCurrentKeyboard.onFinishInputView(finishingInput);
			mCurrentKeyboard.onFinishInput();
		}
		mInputViewStarted = false;
		super.onFinishInputView(finishingInput);
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		if (mCurrentKeyboard != null && mInputViewStarted)
			mCurrentKeyboard.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
					candidatesEnd);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// switchKeyboard finishes and then restarts the same keyboard, running
		// onInitializeInterface again with the new configuration.
		if (mCurrentKeyboard != null && mInputViewStarted) {
			mCurrentKeyboard.onConfigurationChanged(newConfig);
			// The keyboards drop their views here; they are built again for the new configuration.
			switchKeyboard(mCurrentKeyboard);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys go to the keyboard only while its view is shown. Keys it does not consume fall
		// through to the default handling.
		if (mCurrentKeyboard != null && mInputViewStarted && isInputViewShown()
				&& mCurrentKeyboard.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	public BaseKeyboard getCurrentKeyboard() {
		return mCurrentKeyboard;
	}

	/** The last used input method, or the first enabled one. */
	private BaseKeyboard getInputKeyboard() {
		// getEnabledKeyboards lists only the handwriting variant that the fullscreen setting
		// picks. So a remembered handwriting keyboard is first mapped to that variant; otherwise
		// contains would miss it. For example, grid is remembered and fullscreen is now set, so it
		// becomes fullscreen. The list always holds English, so get(0) cannot fail.
		ArrayList<BaseKeyboard> enabled = getEnabledKeyboards();
		if (mInputKeyboard == mFullscreenHandwriteKeyboard || mInputKeyboard == mGridHandwriteKeyboard)
			mInputKeyboard = getHandwriteKeyboard();
		if (mInputKeyboard == null || !enabled.contains(mInputKeyboard))
			mInputKeyboard = enabled.get(0);
		return mInputKeyboard;
	}

	private BaseKeyboard getHandwriteKeyboard() {
		return Settings.getUseFullScreen(this) ? mFullscreenHandwriteKeyboard : mGridHandwriteKeyboard;
	}

	/** The enabled input methods in switching order; English is always there. */
	private ArrayList<BaseKeyboard> getEnabledKeyboards() {
		ArrayList<BaseKeyboard> list = new ArrayList<>();
		// The HWSettings flags are read on every call, so a change takes effect at the next switch
		// or start.
		if (HWSettings.mEnableHandWriteIM)
			list.add(getHandwriteKeyboard());
		if (HWSettings.mEnableZhuyinIM)
			list.add(mZhuyinKeyboard);
		if (HWSettings.mEnablePinyinIM)
			list.add(mPinyinKeyboard);
		if (HWSettings.mEnableCangjieIM)
			list.add(mCangjieKeyboard);
		if (HWSettings.mEnableQKCangjieIM)
			list.add(mQKCangjieKeyboard);
		list.add(mEnglishKeyboard);
		return list;
	}

	/**
	 * Every keyboard not matched below, meaning either handwriting keyboard, gets the handwriting
	 * name. Utility.isJapanEnv picks which of the two strings is used.
	 */
	private String getKeyboardName(BaseKeyboard keyboard) {
		if (keyboard == mZhuyinKeyboard)
			return getString(R.string.ime_settings_zhuyin);
		if (keyboard == mPinyinKeyboard)
			return getString(R.string.ime_settings_pinyin);
		if (keyboard == mCangjieKeyboard)
			return getString(R.string.ime_settings_cangjie);
		if (keyboard == mQKCangjieKeyboard)
			return getString(R.string.ime_settings_qkcangjie);
		if (keyboard == mEnglishKeyboard)
			return getString(R.string.ime_settings_english);
		return getString(Utility.isJapanEnv(this) ? R.string.ime_settings_jpn_handwriting
				: R.string.ime_settings_handwriting);
	}

	private static boolean isMailField(EditorInfo attribute) {
		int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
		// The variation bits are compared only inside the text class, because other classes give
		// those bits other meanings.
		return (attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
				&& (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						|| variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
	}

	private static boolean isUrlField(EditorInfo attribute) {
		return (attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
				&& (attribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_URI;
	}

	/** Makes the keyboard current and starts its view; onInitializeInterface runs before each start. */
	private void startKeyboard(BaseKeyboard keyboard) {
		// Keyboards never receive null. If mEditorInfo is null the framework's current EditorInfo
		// is used, and if that is also null an empty EditorInfo is used.
		EditorInfo attribute = mEditorInfo != null ? mEditorInfo : getCurrentInputEditorInfo();
		if (attribute == null)
			attribute = new EditorInfo();
		if (keyboard == mEnglishKeyboard) {
			// Both modes are set on every start, so a mode from an earlier field does not carry
			// over to the next one.
			mEnglishKeyboard.enableMailMode(isMailField(attribute));
			mEnglishKeyboard.enableUrlMode(isUrlField(attribute));
		}
		// This is set before the keyboard's start calls, so getCurrentKeyboard already returns it
		// while they run.
		mCurrentKeyboard = keyboard;
		keyboard.onInitializeInterface();
		keyboard.onStartInput(attribute, false);
		keyboard.onStartInputView(attribute, false);
		mInputViewStarted = true;
	}

	private void finishCurrentKeyboard() {
		if (mCurrentKeyboard != null && mInputViewStarted) {
			mCurrentKeyboard.onFinishInputView(false);
			mCurrentKeyboard.onFinishInput();
		}
		mInputViewStarted = false;
	}

	private void switchKeyboard(BaseKeyboard keyboard) {
		finishCurrentKeyboard();
		startKeyboard(keyboard);
	}

	/**
	 * Cycles through the enabled input methods, counting from the remembered one rather than the
	 * current keyboard. For example, with the list [handwriting, Zhuyin, English] and English
	 * remembered, the index is 2, and (2 + 1) % 3 = 0 gives handwriting. getInputKeyboard always
	 * returns a list member, so the index is never -1.
	 */
	public void switchToNextKeyboard() {
		ArrayList<BaseKeyboard> enabled = getEnabledKeyboards();
		int index = enabled.indexOf(getInputKeyboard());
		mInputKeyboard = enabled.get((index + 1) % enabled.size());
		switchKeyboard(mInputKeyboard);
	}

	public void showSwitchKeyboardMenu() {
		// Any menu already showing is closed first, so only one is open at a time.
		hideSwitchKeyboardMenu();
		// The same list supplies both the item names and the click lookup, so which indexes the
		// right keyboard.
		final ArrayList<BaseKeyboard> enabled = getEnabledKeyboards();
		CharSequence[] items = new CharSequence[enabled.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = getKeyboardName(enabled.get(i));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Utility.getAPPName(this));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mInputKeyboard = enabled.get(which);
				switchKeyboard(mInputKeyboard);
			}
		});
		mSwitchMenu = builder.create();
		Window window = mSwitchMenu.getWindow();
		if (window != null) {
			// A dialog shown from a service needs a window token. The token of the current
			// keyboard's view is used when that view exists.
			WindowManager.LayoutParams lp = window.getAttributes();
			View inputView = mCurrentKeyboard != null ? mCurrentKeyboard.getInputView() : null;
			if (inputView != null)
				lp.token = inputView.getRootView().getWindowToken();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(lp);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		// show throws BadTokenException when the token is missing or no longer valid. The error is
		// logged and no menu appears.
		try {
			mSwitchMenu.show();
		} catch (WindowManager.BadTokenException e) {
			PPLog.releaseLog(TAG, "switch menu: " + e.getMessage());
		}
	}

	public void hideSwitchKeyboardMenu() {
		if (mSwitchMenu != null && mSwitchMenu.isShowing())
			mSwitchMenu.dismiss();
		mSwitchMenu = null;
	}

	public void switchToSymbolKeyboard() {
		// The keyboard is recorded only when the user is not already on symbols. Otherwise a
		// second call would make symbols return to themselves.
		if (mCurrentKeyboard != mSymbolKeyboard)
			mKeyboardBeforeSymbol = mCurrentKeyboard;
		switchKeyboard(mSymbolKeyboard);
	}

	public void symbolSwitchBack() {
		BaseKeyboard keyboard = mKeyboardBeforeSymbol != null ? mKeyboardBeforeSymbol : getInputKeyboard();
		mKeyboardBeforeSymbol = null;
		switchKeyboard(keyboard);
	}

	public boolean isEnglishBeforeSymbol() {
		return mCurrentKeyboard == mSymbolKeyboard && mKeyboardBeforeSymbol == mEnglishKeyboard;
	}

	/**
	 * These methods forward to the English keyboard even while another keyboard, such as symbols,
	 * is current.
	 */
	public void symbolEnglishPrediction(int code) {
		mEnglishKeyboard.handlePhrasePrediction(code);
	}

	public void onEnglishPhraseDelete() {
		mEnglishKeyboard.onHandleDelete();
	}

	public boolean onCommitEnglishPhraseInSkb(String preWord) {
		return mEnglishKeyboard.onCommitEnglishPhraseInSkb(preWord);
	}

	public void resetEnglishPhrase() {
		mEnglishKeyboard.onEngPhraseReset();
	}

	public void switchHandwriteFullscreen() {
		// From fullscreen handwriting it goes to grid, and from any other keyboard it goes to
		// fullscreen. The setting is saved so that getHandwriteKeyboard agrees with the choice.
		boolean toFullscreen = mCurrentKeyboard != mFullscreenHandwriteKeyboard;
		Settings.setUseFullScreen(this, toFullscreen);
		mInputKeyboard = toFullscreen ? mFullscreenHandwriteKeyboard : mGridHandwriteKeyboard;
		switchKeyboard(mInputKeyboard);
	}

	public void switchHandwriteGridScreen() {
		Settings.setUseFullScreen(this, false);
		mInputKeyboard = mGridHandwriteKeyboard;
		switchKeyboard(mInputKeyboard);
	}

	private void switchToImage(BaseKeyboard keyboard) {
		// The return target is recorded only when coming from a non-image keyboard. Moving between
		// emoji, gif and kaomoji therefore keeps the original target.
		if (mCurrentKeyboard != mEmojiKeyboard && mCurrentKeyboard != mGifKeyboard && mCurrentKeyboard != mKaomojiKeyboard)
			mKeyboardBeforeImage = mCurrentKeyboard;
		mImageKeyboard = keyboard;
		switchKeyboard(keyboard);
	}

	public void switchToImageKeyboard() {
		switchToImage(mImageKeyboard);
	}

	public void switchToEmojiKeyboard() {
		switchToImage(mEmojiKeyboard);
	}

	public void switchToGifKeyboard() {
		switchToImage(mGifKeyboard);
	}

	public void switchToKaomojiKeyboard() {
		switchToImage(mKaomojiKeyboard);
	}

	public void emojiSwitchBack() {
		// EmojiKeyboard finishes its own view and input before it calls here.
		if (mCurrentKeyboard == mEmojiKeyboard)
			mInputViewStarted = false;
		// Falls back to the remembered input method when nothing was recorded. The record is then
		// cleared so the next image visit records afresh.
		BaseKeyboard keyboard = mKeyboardBeforeImage != null ? mKeyboardBeforeImage : getInputKeyboard();
		mKeyboardBeforeImage = null;
		switchKeyboard(keyboard);
	}

	/** Voice input through the framework's speech recogniser; the best result is committed. */
	public void startVoiceInput(BaseKeyboard caller) {
		// Returns without any feedback when the device has no recognition service.
		if (!SpeechRecognizer.isRecognitionAvailable(this))
			return;
		// The listener is attached once, when the recogniser is created. Later calls only start
		// listening again.
		if (mSpeechRecognizer == null) {
			mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
			mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {
				@Override
				public void onResults(Bundle results) {
					ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					InputConnection ic = getCurrentInputConnection();
					if (list != null && !list.isEmpty() && ic != null) {
						// Finishing composing first keeps any composing text, so the result is
						// appended rather than replacing it.
						ic.finishComposingText();
						ic.commitText(list.get(0), 1);
					}
				}

				@Override
				public void onReadyForSpeech(Bundle params) {
				}

				@Override
				public void onBeginningOfSpeech() {
				}

				@Override
				public void onRmsChanged(float rmsdB) {
				}

				@Override
				public void onBufferReceived(byte[] buffer) {
				}

				@Override
				public void onEndOfSpeech() {
				}

				@Override
				public void onError(int error) {
					PPLog.releaseLog(TAG, "voice input error " + error);
				}

				@Override
				public void onPartialResults(Bundle partialResults) {
				}

				@Override
				public void onEvent(int eventType, Bundle params) {
				}
			});
		}
		// A free-form model without extra language settings, so the recogniser's default language
		// applies.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		mSpeechRecognizer.startListening(intent);
	}
}
