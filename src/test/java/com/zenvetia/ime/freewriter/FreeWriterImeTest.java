/*
 * Drives FreeWriterIme through ImeHost, which creates the service, binds an EditText and
 * dispatches touches at key centres. Each test then asserts on the editor's text, the current
 * keyboard, the shown dialogs, the requests sent to the system and the key feedback. Tests that
 * need dialogs or popups call showOnScreen first, so the IME window has a token and is shown. Some
 * tests swap system services (audio, input method manager, privileged operations) for recording
 * proxies. restore() puts those back and re-enables every input method, so static state does not
 * leak into the next test.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.IAudioService;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;

import com.zenvetia.ime.freewriter.chinesekeyboard.QKCangjie;
import com.zenvetia.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.ime.freewriter.keyboard.PhoneKeyboard;
import com.zenvetia.ime.freewriter.keyboard.SymbolKeyboard;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Switching, symbols, phone, options, voice and key feedback, through FreeWriterIme as Android
 * drives it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeWriterImeTest {
	/**
	 * The plain text field type; a field of this type opens on GridHandwriteKeyboard, as two tests
	 * assert.
	 */
	private static final int TEXT = InputType.TYPE_CLASS_TEXT;
	/**
	 * The audio service that AudioManager held before recordKeySounds replaced it; it stays null
	 * when no test replaced it, and then restore() leaves AudioManager alone.
	 */
	private Object mAudioService;

	@After
	public void restore() {
		// The enable flags are static fields. The runner's forgetSettings clears only the stores'
		// instance, count and preferences, so a method turned off here would change the -106 cycle
		// in later tests.
		HWSettings.mEnableHandWriteIM = true;
		HWSettings.mEnableZhuyinIM = true;
		HWSettings.mEnablePinyinIM = true;
		HWSettings.mEnableCangjieIM = true;
		HWSettings.mEnableQKCangjieIM = true;
		Context context = RuntimeEnvironment.getApplication();
		// Key sound and vibration go back to off (vibration "0"), the state the feedback tests
		// expect before they set anything.
		Settings.setKeySound(context, false);
		Settings.setVibrate(context, "0");
		// Puts back the input method manager service cache if recordSystemRequests replaced it; it
		// returns at once otherwise.
		ImeHost.stopRecordingSystem();
		// Only a test that called recordKeySounds set this field, so only then is the real audio
		// service put back.
		if (mAudioService != null)
			ReflectionHelpers.setStaticField(AudioManager.class, "sService", mAudioService);
	}

	@Test
	public void symbolKeyboardPagesPairsAndBack() {
		ImeHost host = new ImeHost(TEXT);
		host.showOnScreen();
		host.switchTo(EnglishKeyboard.class);
		// -107 opens the symbol keyboard from English; -108 below returns to English.
		host.press(-107);
		assertTrue(host.ime.getCurrentKeyboard() instanceof SymbolKeyboard);
		host.press('#');
		// Trace: after -301, the key with code 125 gives "#{}" with the caret between the braces,
		// at 2. After -300, '$' goes in at that caret, which gives "#{$}".
		host.press(-301);
		host.press(125);
		assertEquals("#{}", host.text());
		assertEquals(2, host.edit.getSelectionStart());
		host.press(-300);
		host.press('$');
		assertEquals("#{$}", host.text());
		host.press(-108);
		assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
	}

	@Test
	public void symbolDigitsDeleteAndSpaceContinueTheEnglishWord() {
		ImeHost host = new ImeHost(TEXT);
		host.switchTo(EnglishKeyboard.class);
		// Trace: h, then 1 and 2 from the symbols, delete takes the 2 and space follows, which
		// leaves "h1 ".
		host.press('h');
		host.press(-107);
		host.press('1');
		host.press('2');
		host.press(-5);
		host.press(' ');
		assertEquals("h1 ", host.text());
	}

	/** Opened from a Chinese or handwriting keyboard, ! , : ; ? are full-width; long press offers the other width. */
	@Test
	public void punctuationWidthFollowsTheKeyboardSymbolsCameFrom() {
		ImeHost host = new ImeHost(TEXT);
		host.showOnScreen();
		assertTrue(host.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);
		host.press(-107);
		// From the pad, ',' and '?' come out as ，？ and the long press on '!' gives !. From English
		// the widths are the other way round, so the text is "，？!,?！".
		host.press(',');
		host.press('?');
		host.longPress('!');
		host.press(-108);
		assertTrue(host.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);

		host.switchTo(EnglishKeyboard.class);
		host.press(-107);
		host.press(',');
		host.press('?');
		host.longPress('!');
		assertEquals("，？!,?！", host.text());
	}

	@Test
	public void phoneFieldsGetThePhoneKeyboard() {
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_PHONE);
		assertTrue(host.ime.getCurrentKeyboard() instanceof PhoneKeyboard);
		// 'P' types ',' and 'W' types ';', and the rest type as themselves, so the text is
		// "02,3;#+".
		for (int code : new int[] { '0', '2', 'P', '3', 'W', '#', '+' })
			host.press(code);
		assertEquals("02,3;#+", host.text());
	}

	/** In landscape on Samsung One UI both keyboards reset the padding of their key container. */
	@Test
	@Config(qualifiers = "land")
	public void phoneAndSymbolKeyboardsStartInLandscape() {
		// Set before ImeHost creates the service, so every keyboard built afterwards sees a
		// samsung device.
		ShadowBuild.setManufacturer("samsung");
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_PHONE);
		host.press('5');
		host.press(-107);
		host.press('(');
		assertEquals("5(", host.text());
	}

	/** A plain text field opens the writing pad; each keyboard -106 reaches shows its view; English types. */
	@Test
	public void plainFieldStartsOnThePadAndEnglishTypesTheWord() {
		ImeHost host = new ImeHost(TEXT);
		assertTrue(host.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);
		assertFalse(ImeHost.keyboardViews(host.inputView()).isEmpty());
		// The loop ends only when English becomes current; the next test checks that English is
		// always in the cycle.
		while (!(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard)) {
			host.press(-106);
			assertFalse(ImeHost.keyboardViews(host.inputView()).isEmpty());
		}
		for (char c : "hello".toCharArray())
			host.press(c);
		assertEquals("hello", host.text());
	}

	/** -106 goes round the enabled methods in order; English is always among them. */
	@Test
	public void nextKeyboardGoesRoundTheEnabledMethods() {
		// With Pinyin and Cangjie off, four presses from the pad go to Zhuyin, Quick Cangjie and
		// English, then wrap back to the pad.
		HWSettings.mEnablePinyinIM = false;
		HWSettings.mEnableCangjieIM = false;
		ImeHost host = new ImeHost(TEXT);
		List<Class<?>> order = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			host.press(-106);
			order.add(host.ime.getCurrentKeyboard().getClass());
		}
		assertEquals(Arrays.asList(Zhuyin.class, QKCangjie.class, EnglishKeyboard.class, GridHandwriteKeyboard.class),
				order);

		// With every method but English off, -106 from the pad goes to English and from English
		// stays there.
		HWSettings.mEnableHandWriteIM = false;
		HWSettings.mEnableZhuyinIM = false;
		HWSettings.mEnableQKCangjieIM = false;
		host.press(-106);
		assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
		host.press(-106);
		assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
	}

	private static AlertDialog shownDialog() {
		// Returns the latest dialog and fails the test unless one exists and is showing.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	@Test
	public void longPressOfNextKeyboardOpensTheSwitchMenu() {
		HWSettings.mEnableCangjieIM = false;
		ImeHost host = new ImeHost(TEXT);
		host.showOnScreen();
		host.longPress(-106);
		AlertDialog menu = shownDialog();
		assertArrayEquals(new CharSequence[] { "Handwriting", "Zhuyin", "Pinyin", "Quick Cangjie", "English" },
				shadowOf(menu).getItems());
		// Cangjie is off, so the menu has five items and item 4 is English. -106 from English then
		// wraps to the first item, the pad.
		shadowOf(menu).clickOnItem(4);
		ImeHost.idle();
		assertFalse(menu.isShowing());
		assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
		host.press(-106);
		assertTrue(host.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);
	}

	/** A keyboard view made with a style argument takes long presses and gives feedback as an inflated one. */
	@Test
	public void styledKeyboardViewLongPressOpensTheOptions() {
		ImeHost host = new ImeHost(TEXT);
		host.showOnScreen();
		host.switchTo(EnglishKeyboard.class);
		Settings.setVibrate(host.ime, "30");
		// Built with the three-argument constructor rather than inflated, and given the
		// phone_mode2 keyboard.
		ZenvetiaSkbView view = new ZenvetiaSkbView(host.ime, null, 0);
		ZenvetiaSkb keyboard = new ZenvetiaSkb(host.ime, R.xml.phone_mode2);
		view.setKeyboard(keyboard);
		// The English keyboard is the view's action listener, as it is for the keyboards the IME
		// shows.
		view.setOnKeyboardActionListener(host.ime.getCurrentKeyboard());
		// onLongPress reports the key as handled; on -3 it opens the options dialog and vibrates
		// for the 30 ms just set.
		assertTrue(view.onLongPress(keyboard.searchKey(-3)));
		ImeHost.idle();
		assertArrayEquals(new CharSequence[] { "Settings", "Switch input method" }, shadowOf(shownDialog()).getItems());
		assertEquals(30, vibratedMs(host));
	}

	private static boolean requested(ImeHost host, String request) {
		// A recorded request is the method name followed by its int and float arguments, so a
		// trailing space or flag in request pins the flags exactly.
		for (String call : host.systemRequests)
			if (call.startsWith(request))
				return true;
		return false;
	}

	@Test
	public void longPressOfHideOpensTheOptionsForSettingsAndThePicker() {
		ImeHost host = new ImeHost(TEXT);
		host.showOnScreen();
		// From here on the replaced services record each request, and hideMySoftInput posts
		// hideWindow, as the system would answer.
		host.recordSystemRequests();
		host.switchTo(EnglishKeyboard.class);
		host.longPress(-3);
		AlertDialog options = shownDialog();
		assertArrayEquals(new CharSequence[] { "Settings", "Switch input method" }, shadowOf(options).getItems());
		// Item 0 (Settings) starts PPSettingsActivity and asks the system to hide the keyboard
		// with flags 0.
		shadowOf(options).clickOnItem(0);
		ImeHost.idle();
		assertEquals(PPSettingsActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(requested(host, "hideMySoftInput 0 "));
		assertFalse(host.ime.isInputViewShown());

		// Brings the keyboard back after the hide, so its keys can be touched again.
		host.ime.showWindow(true);
		ImeHost.idle();
		host.longPress(-3);
		shadowOf(shownDialog()).clickOnItem(1);
		ImeHost.idle();
		// Item 1 asks for the input method picker and starts no activity.
		assertTrue(requested(host, "showInputMethodPickerFromClient 0"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** -3 asks the system to hide the keyboard; a hidden keyboard takes its options dialog with it. */
	@Test
	public void hideKeyHidesTheKeyboardAndItsDialog() {
		ImeHost host = new ImeHost(TEXT);
		host.showOnScreen();
		host.recordSystemRequests();
		host.switchTo(EnglishKeyboard.class);
		host.press(-3);
		// Hide asks with HIDE_NOT_ALWAYS, and the recording service's posted hideWindow runs in
		// press's idle, so the input view is no longer shown.
		assertTrue(requested(host, "hideMySoftInput " + InputMethodManager.HIDE_NOT_ALWAYS + " "));
		assertFalse(host.ime.isInputViewShown());

		host.ime.showWindow(true);
		ImeHost.idle();
		host.longPress(-3);
		AlertDialog options = shownDialog();
		// The system hides the keyboard (the app closes it, or back is pressed).
		host.ime.hideWindow();
		ImeHost.idle();
		// Closing the window must close the options dialog shown over it.
		assertFalse(options.isShowing());
	}

	@Test
	public void voiceKeyCommitsTheRecognisersBestResult() {
		ImeHost host = new ImeHost(TEXT);
		host.switchTo(EnglishKeyboard.class);
		// A device without a recognition service: the key does nothing.
		host.press(-401);
		assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		// Registers a service for RecognitionService.SERVICE_INTERFACE, so from now on -401
		// creates a recogniser.
		ImeHost.installRecognitionService();
		host.press(-401);
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(recognizer).getLastRecognizerIntent().getAction());
		// Of the two results, only the first, "good morning", is committed.
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
				new ArrayList<>(Arrays.asList("good morning", "good mourning")));
		shadowOf(recognizer).triggerOnResults(results);
		ImeHost.idle();
		assertEquals("good morning", host.text());
	}

	/** The key sounds asked of the system's audio service. */
	private List<String> recordKeySounds(ImeHost host) {
		List<String> calls = new ArrayList<>();
		// Keeps the real service in mAudioService before the swap, so restore() can put it back;
		// each call is recorded and also passed on to it.
		mAudioService = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
		ReflectionHelpers.setStaticField(AudioManager.class, "sService",
				host.recordingService(IAudioService.class, mAudioService, calls));
		return calls;
	}

	private static long vibratedMs(ImeHost host) {
		// The milliseconds the shadow vibrator was last asked for; 0 when it never was.
		return shadowOf((Vibrator) host.ime.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void keysClickAndVibrateAsSet() {
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_PHONE);
		List<String> sounds = recordKeySounds(host);
		Settings.setKeySound(host.ime, true);
		Settings.setVibrate(host.ime, "30");
		host.press('1');
		// With sound on, one press plays FX_KEYPRESS_STANDARD at volume -1.0 and vibrates for 30
		// ms.
		assertEquals(Arrays.asList("playSoundEffectVolume " + AudioManager.FX_KEYPRESS_STANDARD + " -1.0"), sounds);
		assertEquals(30, vibratedMs(host));
	}

	/** No click with the setting off or the ringer silent or on vibrate; no vibration at "0". */
	@Test
	public void noFeedbackWhenOffOrTheRingerIsQuiet() {
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_PHONE);
		List<String> sounds = recordKeySounds(host);
		// With the defaults, the first press neither clicks nor vibrates.
		host.press('1');
		assertEquals(0, vibratedMs(host));

		Settings.setKeySound(host.ime, true);
		AudioManager audio = (AudioManager) host.ime.getSystemService(Context.AUDIO_SERVICE);
		// With the ringer silent, then on vibrate, neither press plays a sound, though key sound
		// is on; the text still gets all three digits.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		host.press('2');
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		host.press('3');
		assertTrue(sounds.isEmpty());
		assertEquals("123", host.text());
	}

	/** On the lock screen the next-keyboard and voice keys are drawn but send nothing. */
	@Test
	public void lockScreenDisablesTheSwitchAndVoiceKeys() {
		ImeHost host = new ImeHost(TEXT);
		host.switchTo(EnglishKeyboard.class);
		ImeHost.installRecognitionService();
		// Restricted input mode is what the lock screen sets; startInput runs again so the
		// keyboard starts in that mode.
		shadowOf((KeyguardManager) host.ime.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		host.startInput(TEXT);
		// -106 leaves English current, and -401 makes no recogniser even though a recognition
		// service is installed; 'a' still types.
		host.press(-106);
		host.press(-401);
		host.press('a');
		assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
		assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertEquals("a", host.text());
	}
}
