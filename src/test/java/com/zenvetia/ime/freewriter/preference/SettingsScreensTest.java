/*
 * Drives the input method's settings activities under Robolectric the way a user would, then
 * checks the preference summaries, the default SharedPreferences and what a running keyboard host
 * reads back. Each test opens screens through helpers that replay the Android lifecycle order,
 * taps rows by preference key and answers dialogs. The static state of Settings, HWSettings and
 * two settings activities is reset by newProcess before and after every test, and inside some
 * tests, to imitate a restarted process while storage survives. Tests that need a platform
 * condition set it themselves: SDK level, locale, screen qualifiers or installed activities.
 */
package com.zenvetia.ime.freewriter.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.AppTestRunner;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.PermissionHelper;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.ime.freewriter.chinesekeyboard.QKCangjie;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.manual.HelpActivity;
import com.zenvetia.manual.PrivacyPolicyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screens as a user works them: each screen is opened as Android opens it (from the
 * screen before it), preferences are tapped in the list, list dialogs answered, and the keyboards
 * of a running FreeWriterIme read the result.
 */
@RunWith(AppTestRunner.class)
public class SettingsScreensTest {
	/**
	 * Summary the input methods row shows while every method, voice included, is enabled, which is
	 * the state right after setUp.
	 */
	private static final String ALL_METHODS = "English + Handwriting + Zhuyin + Pinyin + Cangjie + Quick Cangjie + Voice input";
	/**
	 * Activity registered in setUp as the handler of the speech recognition action;
	 * voiceIsOffWithoutASpeechRecogniser removes it again.
	 */
	private static final ComponentName RECOGNISER = new ComponentName("com.google.android.googlequicksearchbox",
			"com.google.android.voicesearch.IntentApiActivity");

	/**
	 * Application context assigned in setUp; prefs() and installGmail reach storage and the
	 * package manager through it.
	 */
	private Context context;

	@Before
	public void setUp() {
		// Statics are reset first so each test starts from the code defaults whatever ran before
		// it.
		newProcess();
		ImeHost.installSignature();
		context = RuntimeEnvironment.getApplication();
		// A user's phone has a Google account and a speech recogniser.
		shadowOf(AccountManager.get(context)).addAccount(new Account("user@gmail.com", "com.google"));
		// The filter needs CATEGORY_DEFAULT because an implicit intent sent through startActivity
		// only resolves to activities declaring that category.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(RECOGNISER);
		IntentFilter speech = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speech.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(RECOGNISER, speech);
	}

	@After
	public void tearDown() {
		// Resetting again leaves no held instance or changed flag behind for the next test.
		newProcess();
	}

	// ---------------------------------------------------------------- what a user does

	@Test
	public void mainSettingsPersistAndTheKeyboardsReadThem() throws Exception {
		// The host is created before any setting changes, so the first asserts record the
		// defaults: a black key background and no vibration on a key press.
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		host.press(-106); // Zhuyin, traditional style, no vibration yet
		assertTrue(isBlack(keyboardBackground(host)));
		assertEquals(0, vibrator().getMilliseconds());

		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		PPSettingsActivity screen = main.get();
		assertEquals(ALL_METHODS, summary(screen, R.string.setting_ime_key));
		// Key sound starts off, so this tap turns it on and storage later holds true.
		click(screen, R.string.setting_sound_key);
		// Entry 3 of the vibration list is the one shown as 40 ms; choose() taps the row and then
		// that position in the list dialog.
		choose(screen, R.string.setting_vibrate_key, 3);
		assertEquals("40 ms", summary(screen, R.string.setting_vibrate_key));
		// Entry 1 of the style list is the flat gray style, stored as the int 1 under
		// UserInterfaceStyle.
		choose(screen, R.string.setting_pp_ime_keyboard_style_key, 1);
		assertEquals("Current style: Flat gray", summary(screen, R.string.setting_pp_ime_keyboard_style_key));
		// Space after a word defaults to on, so this tap stores false.
		click(screen, R.string.setting_space_key);

		// The about row opens a dialog whose text is searched through the latest dialog's view
		// tree.
		click(screen, R.string.setting_pp_ime_about_key);
		// The expected version is the package versionName, the build time from Utility and a fixed
		// suffix joined with dots, so the check follows whatever build runs the test.
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "."
				+ Utility.getBuildTime(context) + ".78";
		assertEquals("Version " + version, summary(screen, R.string.setting_pp_ime_about_key));
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
				"Version " + version + "\nCopyright © " + Utility.getBuildYear(context)));

		// Storage is checked only after the screen has paused and stopped, as when the user
		// returns to the editor.
		main.pause().stop(); // back to the editor
		SharedPreferences prefs = prefs();
		assertTrue(prefs.getBoolean("Sound", false));
		assertFalse(prefs.getBoolean("AutoSpace", true));
		assertEquals(1, prefs.getInt("UserInterfaceStyle", 0));

		// Starting input again makes the keyboards read the new values: the background is no
		// longer black after the style change and the same key now vibrates 40 ms.
		host.startInput(InputType.TYPE_CLASS_TEXT);
		assertFalse(isBlack(keyboardBackground(host)));
		host.press(-106);
		assertEquals(40, vibrator().getMilliseconds());
		assertTrue(Settings.getKeySound(host.ime));
		assertFalse(Settings.getAutoSpace(host.ime));
	}

	@Test
	public void contactsSearchAsksForContactsAndARefusalUnticksIt() {
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		PPSettingsActivity screen = main.get();
		// The contacts checkbox starts ticked, its code default being true, so the first tap
		// unticks it without any permission request.
		CheckBoxPreference contacts = (CheckBoxPreference) find(screen, R.string.setting_contacts_search_key);
		click(screen, R.string.setting_contacts_search_key);
		assertFalse(contacts.isChecked());
		assertFalse(Settings.getContactsSearch(screen));

		// Ticking it again starts the permission request activity with READ_CONTACTS as its only
		// permission.
		click(screen, R.string.setting_contacts_search_key);
		assertTrue(contacts.isChecked());
		Intent ask = started(screen, PermissionHelper.PermissionRequestActivity.class);
		assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
				Arrays.asList(ask.getStringArrayExtra(PermissionHelper.RequestedPermissions)));
		// After the refusal the box is unticked again, and once the screen pauses false is in
		// storage.
		refuse(ask);

		assertFalse(contacts.isChecked());
		main.pause();
		assertFalse(prefs().getBoolean("CONTACTS_SEARCH_FOR_PHRASE", true));
	}

	@Test
	public void handwritingSettingsPersistAndThePadUsesThem() {
		// The host exists before the change; startInput later rebuilds its keyboard with the
		// stored handwriting values.
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		click(main.get(), R.string.setting_handwriting_key);
		// started() pulls the intent the main screen launched for the row, and openOver runs it
		// with the main screen paused, then stopped.
		ActivityController<PPHWSettingsActivity> hw = openOver(main, started(main.get(), PPHWSettingsActivity.class),
				PPHWSettingsActivity.class);
		PPHWSettingsActivity screen = hw.get();

		// Entry 2 of each list is stored as the int 2 under Recogresult and WritingPadMode and
		// shown as Traditional and Simplified Chinese and as two writing frames.
		choose(screen, R.string.setting_handwriting_result_key, 2);
		choose(screen, R.string.setting_handwriting_grid_recog_key, 2);
		// The color and width rows open custom dialogs whose image buttons are clicked by id: the
		// first color button gives Pencolor 1, red, and the third width button gives Penwidth 3,
		// 12 px.
		click(screen, R.string.setting_handwriting_colorimg_key);
		ShadowDialog.getLatestDialog().findViewById(R.id.ImageButton1).performClick();
		click(screen, R.string.setting_handwriting_widthimg_key);
		ShadowDialog.getLatestDialog().findViewById(R.id.ImageButton3).performClick();
		// The delay dialog holds a seek bar; a drag to 37/90 of its track is expected to land on
		// level 4, shown as 1.0 second and held by the grid view as 1000 ms.
		click(screen, R.string.setting_handwriting_timedelay_key);
		AlertDialog delay = (AlertDialog) ShadowDialog.getLatestDialog();
		drag(find(delay.getWindow().getDecorView(), SeekBar.class), 37f / 90f); // snaps to 40
		delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both toggles start false in the code defaults, so one tap each makes them true.
		click(screen, R.string.settings_hw_recog_hk_key);
		click(screen, R.string.settings_pua_converter_key);
		// Lets queued dialog and preference callbacks run before any summary is read.
		ImeHost.idle();

		assertEquals("Traditional and Simplified Chinese", summary(screen, R.string.setting_handwriting_result_key));
		assertEquals("Two writing frames", summary(screen, R.string.setting_handwriting_grid_recog_key));
		assertEquals("Red", summary(screen, R.string.setting_handwriting_colorimg_key));
		assertEquals("12 px", summary(screen, R.string.setting_handwriting_widthimg_key));
		assertEquals("1.0 second", summary(screen, R.string.setting_handwriting_timedelay_key));
		assertEquals("Hong Kong characters (HKSCS): Yes", summary(screen, R.string.settings_hw_recog_hk_key));
		assertEquals("Convert private-use characters to Unicode: Yes", summary(screen, R.string.settings_pua_converter_key));

		// back() resumes the main screen and destroys this one; only then is storage read.
		back(hw, main);
		SharedPreferences prefs = prefs();
		assertEquals(2, prefs.getInt("Recogresult", -1));
		assertEquals(2, prefs.getInt("WritingPadMode", -1));
		assertEquals(1, prefs.getInt("Pencolor", -1));
		assertEquals(3, prefs.getInt("Penwidth", -1));
		assertEquals(4, prefs.getInt("Writingdelay", -1));
		assertTrue(prefs.getBoolean("SupplementHKSCS", false));
		assertTrue(prefs.getBoolean("PUAConverter", false));

		host.startInput(InputType.TYPE_CLASS_TEXT);
		// The grid view and its paint are private fields read by name through reflection, so a
		// renamed field fails here rather than in the asserts.
		Object pad = ReflectionHelpers.getField(host.ime.getCurrentKeyboard(), "mHWGridView");
		Paint pen = ReflectionHelpers.getField(pad, "mPenPaint");
		assertEquals(Color.RED, pen.getColor());
		assertEquals(12f, pen.getStrokeWidth(), 0f);
		// mDelayTime is a short field, so the boxed value is cast to short before it is compared
		// with 1000.
		assertEquals(1000, (short) ReflectionHelpers.getField(pad, "mDelayTime"));
		assertTrue((boolean) ReflectionHelpers.getField(pad, "mTwoFrame"));
		assertTrue(HWSettings.getSupplementHKSCS(host.ime));
		assertTrue(HWSettings.getPUAConverter(host.ime));
	}

	@Test
	public void inputMethodsLeaveTheCycleAndTheSwitchMenu() {
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		// With voice enabled, key -401 is on the pad's toolbar.
		assertNotNull(host.findKey(-401, null)); // voice key on the pad's toolbar
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		click(main.get(), R.string.setting_ime_key);
		ActivityController<InputMethodSettingActivity> methods = openOver(main,
				started(main.get(), InputMethodSettingActivity.class), InputMethodSettingActivity.class);
		// One tap each unticks Zhuyin and voice, both enabled by default.
		click(methods.get(), R.string.setting_ime_zhuyin_key);
		click(methods.get(), R.string.setting_voice_key);
		back(methods, main);
		assertEquals("English + Handwriting + Pinyin + Cangjie + Quick Cangjie",
				summary(main.get(), R.string.setting_ime_key));
		main.pause().stop();

		host.startInput(InputType.TYPE_CLASS_TEXT);
		// After input restarts the voice key is gone and key -800 is found in its place.
		assertNull(host.findKey(-401, null));
		assertNotNull(host.findKey(-800, null)); // the slot turns into the full-screen key
		// In the first test one press of -106 reaches Zhuyin; with Zhuyin unticked the same press
		// skips it and lands on Pinyin.
		host.press(-106);
		assertTrue(host.ime.getCurrentKeyboard() instanceof Pinyin);
		// A long press opens the switch menu, which lists only the enabled methods, in the order
		// asserted, without Zhuyin or voice.
		host.longPress(-106);
		assertEquals(Arrays.asList("Handwriting", "Pinyin", "Cangjie", "Quick Cangjie", "English"), items());
	}

	@Test
	public void helpAndPrivacyLoadTheirPageAndCloseFinishes() {
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		// The help row starts its activity; the intent is pulled from the started queue and run
		// with setup, so the web view has loaded its page.
		click(main.get(), R.string.setting_pp_ime_help_key);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started(main.get(), HelpActivity.class))
				.setup().get();
		assertEquals("https://ftp.manual-host.example/public/Download/manual/freewriter/Handwriting_CHT.htm", page(help));
		help.findViewById(R.id.help_close_button).performClick();
		assertTrue(help.isFinishing());

		click(main.get(), R.string.setting_privacy_policy_key);
		PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
				started(main.get(), PrivacyPolicyActivity.class)).setup().get();
		assertEquals("https://ftp.manual-host.example/public/Download/manual/EULA/Privacy_ENG.htm", page(privacy));
		privacy.findViewById(R.id.help_close_button).performClick();
		assertTrue(privacy.isFinishing());
	}

	@Test
	public void feedbackOffersTheMailWithTheSettingsSnapshot() {
		// The mail activity is registered before the tap so that an ACTION_SEND_MULTIPLE intent of
		// any data type resolves.
		installGmail();
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		click(main.get(), R.string.setting_pp_ime_feedback_key);
		// The feedback tap starts a chooser; chosenMail unwraps the send intent inside it.
		Intent mail = chosenMail(main.get());
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("com.google.android.gm", mail.getPackage());
		assertEquals(Arrays.asList("feedback@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		// Only the start of the subject is compared.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("appName: FreeWriter appVersion: 3.7.12-official."));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body begins with the prompt, followed with no newline by one line per main setting
		// at its default value.
		assertTrue(body, body.startsWith("Please describe your problem or suggestion here:Key sound: false\n"
				+ "Key vibration: Off\nSpace after a word: true\nSuggest contact names: true\n"));
		assertTrue(body, body.contains("Input methods: " + ALL_METHODS + "\n\nApp PackageName: com.zenvetia.ime.freewriter.play\n"));
		// No contacts permission is granted in this test, so the snapshot reports it as denied.
		assertTrue(body, body.contains("Read Contacts : denied\n"));
	}

	@Test
	public void feedbackBelowApi33AsksForStorageFirst() {
		installGmail();
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		// SDK_INT is changed through reflection to act as API 32; the finally block restores it so
		// later tests see the real level.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		try {
			// Intents queued while the screen opened are dropped, so the checks below see only
			// what the feedback tap starts.
			shadowOf(main.get()).clearNextStartedActivities();
			click(main.get(), R.string.setting_pp_ime_feedback_key);
			Intent ask = started(main.get(), PermissionHelper.PermissionRequestActivity.class);
			assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
					Arrays.asList(ask.getStringArrayExtra(PermissionHelper.RequestedPermissions)));
			assertNull(shadowOf(main.get()).peekNextStartedActivity()); // no mail yet
			// Granting the storage permission lets the feedback go on to the mail chooser.
			answer(ask, PackageManager.PERMISSION_GRANTED);
			assertEquals(Intent.ACTION_SEND_MULTIPLE, chosenMail(main.get()).getAction());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** The crash-report question: back and Cancel delete the log unsent, Send mails it; each closes the screen. */
	@Test
	public void crashReportAnswersCloseTheScreen() throws Exception {
		// Three rounds: 0 stands for the back key, since Android's dialog button constants are
		// negative and none is 0, then Cancel, then Send.
		installGmail();
		PPSettingsActivity screen = null;
		for (int answer : new int[] { 0, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			// Each round uses a fresh log file in the app's files directory, passed by path in the
			// CRASH_REPORT extra, and a fresh screen that asks its question on opening.
			File log = File.createTempFile("crash", ".txt", context.getFilesDir());
			screen = open(PPSettingsActivity.class, new Intent(context, PPSettingsActivity.class)
					.putExtra(PPSettingsActivity.CRASH_REPORT, log.getPath())).get();
			AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
			if (answer == 0)
				question.cancel(); // back
			else
				question.getButton(answer).performClick();
			// After each answer the screen is finishing, and the log exists only after Send.
			ImeHost.idle();
			assertTrue(screen.isFinishing());
			assertEquals(answer == DialogInterface.BUTTON_POSITIVE, log.exists());
		}
		// Only the last round's screen is checked for a chooser, because that round answered Send.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, chosenMail(screen).getAction());
	}

	/** Without a speech recogniser on the phone the input methods screen turns voice input off. */
	@Test
	public void voiceIsOffWithoutASpeechRecogniser() {
		// Once it is removed, no activity is left for the speech action.
		shadowOf(context.getPackageManager()).removeActivity(RECOGNISER);
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		click(main.get(), R.string.setting_ime_key);
		ActivityController<InputMethodSettingActivity> methods = openOver(main,
				started(main.get(), InputMethodSettingActivity.class), InputMethodSettingActivity.class);
		// The voice box is unticked even though the code default for mVoice is true, and false
		// reaches storage.
		assertFalse(((CheckBoxPreference) find(methods.get(), R.string.setting_voice_key)).isChecked());
		back(methods, main);
		assertEquals("English + Handwriting + Zhuyin + Pinyin + Cangjie + Quick Cangjie",
				summary(main.get(), R.string.setting_ime_key));
		assertFalse(prefs().getBoolean("Voice", true));
	}

	/** OK in the delay dialog stores the level it shows, also untouched or after a cancelled drag. */
	@Test
	public void delayDialogOkKeepsTheShownLevel() {
		// The screen is opened directly, with no main screen below it.
		ActivityController<PPHWSettingsActivity> hw = open(PPHWSettingsActivity.class, null);
		PPHWSettingsActivity screen = hw.get();
		// Untouched, OK keeps the default level 2, shown as 0.6 seconds.
		click(screen, R.string.setting_handwriting_timedelay_key);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImeHost.idle();
		assertEquals("0.6 seconds", summary(screen, R.string.setting_handwriting_timedelay_key));

		click(screen, R.string.setting_handwriting_timedelay_key);
		AlertDialog delay = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancel throws away this drag to level 4, so the next dialog starts from the stored level
		// and its OK keeps 2.
		drag(find(delay.getWindow().getDecorView(), SeekBar.class), 37f / 90f);
		delay.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ImeHost.idle();
		click(screen, R.string.setting_handwriting_timedelay_key);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImeHost.idle();
		assertEquals("0.6 seconds", summary(screen, R.string.setting_handwriting_timedelay_key));
		// Storage is checked once the screen has paused.
		hw.pause();
		assertEquals(2, prefs().getInt("Writingdelay", -1));
	}

	// ---------------------------------------------------------------- rules underneath

	/** The list stores under the string's value, and Settings reads that same literal key. */
	@Test
	public void vibrateKeyIsSharedByListAndKeyboards() {
		// The summary starts at Off, the default, and entry 1 is shown as 10 ms.
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		assertEquals("Off", summary(main.get(), R.string.setting_vibrate_key));
		choose(main.get(), R.string.setting_vibrate_key, 1);
		main.pause().stop().destroy();

		// After a simulated restart the summary comes from storage, and a fresh host vibrates 10
		// ms on the same key, so the list and the keyboards read one key.
		newProcess();
		assertEquals("10 ms", summary(open(PPSettingsActivity.class, null).get(), R.string.setting_vibrate_key));
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		host.press(-106);
		assertEquals(10, vibrator().getMilliseconds());
	}

	/** Only styles 0 and 1 exist: another value is refused, so the summary can still index its list. */
	@Test
	public void styleOutsideTheListIsRefused() {
		// Entry 1 is chosen first, so a refused change must leave 1 and not the default 0.
		PPSettingsActivity screen = open(PPSettingsActivity.class, null).get();
		choose(screen, R.string.setting_pp_ime_keyboard_style_key, 1);
		ListPreference style = (ListPreference) find(screen, R.string.setting_pp_ime_keyboard_style_key);
		// The change listener is called directly with values the list doesn't offer; after the
		// refusals the summary, the stored int and Settings.getUIStyle all stay at 1.
		for (String value : new String[] { "2", "-1" })
			style.getOnPreferenceChangeListener().onPreferenceChange(style, value);
		assertEquals("Current style: Flat gray", summary(screen, R.string.setting_pp_ime_keyboard_style_key));
		assertEquals(1, prefs().getInt("UserInterfaceStyle", -1));
		assertEquals(1, Settings.getUIStyle(screen));
	}

	/**
	 * The method checkboxes persist under their own keys and HWSettings loads its flags from them:
	 * unticked methods stay off in a later process, also when settings open before any keyboard.
	 */
	@Test
	public void enableFlagsRoundTripThroughHWSettings() {
		// A host is created and dropped, so a keyboard has run in this process before the flags
		// change.
		new ImeHost(InputType.TYPE_CLASS_TEXT);
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		click(main.get(), R.string.setting_ime_key);
		ActivityController<InputMethodSettingActivity> methods = openOver(main,
				started(main.get(), InputMethodSettingActivity.class), InputMethodSettingActivity.class);
		click(methods.get(), R.string.setting_ime_zhuyin_key);
		click(methods.get(), R.string.setting_ime_cangjie_key);
		back(methods, main);
		main.pause().stop().destroy();

		// Later the settings open from the system's keyboard list, the keyboard not running.
		newProcess();
		// In the new process the settings open with no host: the summary already leaves out Zhuyin
		// and Cangjie, and their boxes load unticked.
		main = open(PPSettingsActivity.class, null);
		assertEquals("English + Handwriting + Pinyin + Quick Cangjie + Voice input",
				summary(main.get(), R.string.setting_ime_key));
		click(main.get(), R.string.setting_ime_key);
		methods = openOver(main, started(main.get(), InputMethodSettingActivity.class), InputMethodSettingActivity.class);
		assertFalse(((CheckBoxPreference) find(methods.get(), R.string.setting_ime_zhuyin_key)).isChecked());
		assertFalse(((CheckBoxPreference) find(methods.get(), R.string.setting_ime_cangjie_key)).isChecked());
		back(methods, main);
		main.pause().stop().destroy();

		newProcess();
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		List<Class<?>> cycle = new ArrayList<>();
		// Four presses of -106 from the starting keyboard visit each remaining method once and
		// come back to handwriting, skipping both unticked ones.
		for (int i = 0; i < 4; i++) {
			host.press(-106);
			cycle.add(host.ime.getCurrentKeyboard().getClass());
		}
		assertEquals(Arrays.asList(Pinyin.class, QKCangjie.class, EnglishKeyboard.class, GridHandwriteKeyboard.class),
				cycle);
	}

	/** With no pad mode stored, a screen of 5 inches or less writes one character, a larger one two frames. */
	@Test
	public void firstRunPadModeFollowsTheScreenSize() {
		// 320 x 470 px at 160 dpi is 2 x 2.94 inches, about 3.6 inches diagonal, so the first run
		// picks one character and stores 0 once the screen pauses.
		ActivityController<PPHWSettingsActivity> hw = open(PPHWSettingsActivity.class, null); // 320 x 470 at 160 dpi
		assertEquals("Single character", summary(hw.get(), R.string.setting_handwriting_grid_recog_key));
		hw.pause();
		assertEquals(0, prefs().getInt("WritingPadMode", -1));

		// Clearing storage and statics makes the next open a first run again.
		prefs().edit().clear().commit();
		newProcess();
		// 800 x 1280 dp at mdpi is 5 x 8 inches, about 9.4 inches diagonal, so two writing frames
		// are chosen.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xlarge-mdpi");
		hw = open(PPHWSettingsActivity.class, null);
		assertEquals("Two writing frames", summary(hw.get(), R.string.setting_handwriting_grid_recog_key));
		// Pausing through to destroy leaves the chosen mode in storage for the next run.
		hw.pause().stop().destroy();

		// The stored choice stays on a later run.
		newProcess();
		// Back on the small screen without clearing storage, the stored mode wins over the screen
		// size.
		RuntimeEnvironment.setQualifiers("w320dp-h470dp-normal-mdpi");
		hw = open(PPHWSettingsActivity.class, null);
		assertEquals("Two writing frames", summary(hw.get(), R.string.setting_handwriting_grid_recog_key));
	}

	/** Help: CN gets the Simplified page, every other country the Traditional one; privacy has five. */
	@Test
	public void manualPagesFollowTheCountry() {
		// Each row holds a locale qualifier, the help page name and the privacy page name expected
		// for it; only the file names at the end of the URL are compared.
		String[][] cases = { { "zh-rCN", "Handwriting_CHS", "Privacy_CHS" }, { "zh-rTW", "Handwriting_CHT", "Privacy_CHT" },
				{ "zh-rHK", "Handwriting_CHT", "Privacy_CHT" }, { "ja-rJP", "Handwriting_CHT", "Privacy_JP" },
				{ "ko-rKR", "Handwriting_CHT", "Privacy_KR" }, { "de-rDE", "Handwriting_CHT", "Privacy_ENG" } };
		for (String[] c : cases) {
			// The qualifiers set the locale for the activities built next; each is built fresh
			// with setup so that it loads its page.
			RuntimeEnvironment.setQualifiers(c[0]);
			assertTrue(c[0], page(Robolectric.buildActivity(HelpActivity.class).setup().get()).endsWith("/" + c[1] + ".htm"));
			assertTrue(c[0], page(Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get()).endsWith("/" + c[2] + ".htm"));
		}
	}

	/**
	 * A change made while no Settings instance is held is kept: the main screen below the input
	 * methods screen may be destroyed by the system, and the trial count is taken outside the IME.
	 */
	@Test
	public void changesWithNoSettingsInstanceHeldAreKept() {
		ActivityController<PPSettingsActivity> main = open(PPSettingsActivity.class, null);
		click(main.get(), R.string.setting_ime_key);
		ActivityController<InputMethodSettingActivity> methods = openOver(main,
				started(main.get(), InputMethodSettingActivity.class), InputMethodSettingActivity.class);
		// The main screen is destroyed while the input methods screen is on top; the voice change
		// must still reach storage and Settings.getVoice.
		main.destroy();
		click(methods.get(), R.string.setting_voice_key);
		methods.pause();
		assertFalse(prefs().getBoolean("Voice", true));
		assertFalse(Settings.getVoice(context));

		// The static setter is called with a bare context while no instance is held.
		Settings.setKeySound(context, true);
		assertTrue(prefs().getBoolean("Sound", false));
		assertTrue(Settings.getKeySound(context));

		// Starting from 5 stored under LiteVersionEvaluationCount, Utility raises the count to 6
		// and returns true here.
		prefs().edit().putInt("LiteVersionEvaluationCount", 5).commit();
		assertTrue(Utility.updateEvaluationCount(context));
		assertEquals(6, prefs().getInt("LiteVersionEvaluationCount", -1));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * A new app process: the static settings go back to their code defaults and nothing holds an
	 * instance. Storage stays.
	 */
	static void newProcess() {
		// Pairs of field name and value, each value being that static's code default; the two
		// activity flags below follow the same pattern.
		Object[] settings = { "mInstance", null, "mSharedPref", null, "mRefCount", 0, "mKeySound", false, "mVoice", true,
				"mAutoSpace", true, "mContactsSearch", true, "mDefaultUIStyle", 0, "mUIMode", 1, "mLVLValid", -1,
				"mActivationDate", "", "mActivationCode", "", "mActivationAccount", "", "mActivationLicenseMode", 0,
				"mLiteEvaluationCount", 0, "mUseFullScreen", false };
		Object[] hw = { "mInstance", null, "mSharedPref", null, "mRefCount", 0, "mEnableHandWriteIM", true,
				"mEnableZhuyinIM", true, "mEnablePinyinIM", true, "mEnableCangjieIM", true, "mEnableQKCangjieIM", true,
				"mRecognizeResult", 0, "mPenColor", 0, "mPenWidth", 1, "mWriteDelay", 2, "mWritingPadMode", 0,
				"mWritingPadModeChosen", false, "mFullScreenMode", 0, "mOverlapWriting", true, "mUseLargePad", false,
				"mSupplementHKSCS", false, "mPUAConverter", false, "mHwKernel", -1, "mSelectedEmailArea", 0 };
		setStatics(Settings.class, settings);
		setStatics(HWSettings.class, hw);
		setStatics(PPHWSettingsActivity.class, new Object[] { "mFirstCheckGridMode", true });
		setStatics(InputMethodSettingActivity.class, new Object[] { "mFirstCheckVoice", true, "mIsVoiceServiceEnable", true });
		// Every test runs with the lite flag set.
		Const.isLiteVersion = true;
	}

	private static void setStatics(Class<?> type, Object[] namesAndValues) {
		// Steps two entries at a time, so the array needs an even length and a String at each even
		// index, or an index or cast error is thrown.
		for (int i = 0; i < namesAndValues.length; i += 2)
			ReflectionHelpers.setStaticField(type, (String) namesAndValues[i], namesAndValues[i + 1]);
	}

	private SharedPreferences prefs() {
		// The app's default shared preferences, where the screens store their values.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup runs create, start, postCreate, resume and visible; idling afterwards lets posted
		// work finish before the test touches views.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		ImeHost.idle();
		return controller;
	}

	/** Opens the next screen over the current one in Android's order: pause, create, stop. */
	private static <T extends Activity> ActivityController<T> openOver(ActivityController<?> below, Intent intent,
			Class<T> type) {
		below.pause();
		ActivityController<T> controller = open(type, intent);
		below.stop();
		return controller;
	}

	/** The back key on the upper screen: it pauses, the one below resumes, then it is destroyed. */
	private static void back(ActivityController<?> upper, ActivityController<?> below) {
		// finish comes first, so the screen is already finishing during its own pause and stop, as
		// after a back press.
		upper.get().finish();
		upper.pause();
		// The lower screen restarts and resumes before the upper one stops and is destroyed, which
		// is Android's order for back.
		below.restart().resume();
		upper.stop().destroy();
		ImeHost.idle();
	}

	/** The intent of the last activity the screen started that opens this class. */
	private static Intent started(Activity from, Class<?> type) {
		Intent intent;
		// Takes intents off the screen's started queue until one names the class; any before it
		// are consumed and lost to later calls.
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
				return intent;
		}
		// Reached when the queue runs empty without a match, meaning the tap launched nothing of
		// that type.
		throw new AssertionError("nothing started " + type.getSimpleName());
	}

	private static Preference find(PreferenceActivity screen, int keyId) {
		// Returns null when the key isn't on this screen, so callers that read from or cast the
		// result then fail.
		return screen.getPreferenceScreen().findPreference(screen.getString(keyId));
	}

	private static String summary(PreferenceActivity screen, int keyId) {
		CharSequence summary = find(screen, keyId).getSummary();
		// A preference with no summary yields null rather than the string "null".
		return summary == null ? null : summary.toString();
	}

	/** Taps the row of the preference in the screen's list. */
	private static void click(PreferenceActivity screen, int keyId) {
		String key = screen.getString(keyId);
		// Idling first lets the list adapter rebuild after earlier changes, so row positions are
		// current.
		ImeHost.idle();
		ListAdapter adapter = screen.getListView().getAdapter();
		// Rows are matched by key in adapter order, category rows included, so the position passed
		// on is the list's own.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// No row view is passed; only the position and the adapter's id are given.
				screen.getListView().performItemClick(null, i, adapter.getItemId(i));
				ImeHost.idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Taps a list preference and then the entry at index in its dialog. */
	private static void choose(PreferenceActivity screen, int keyId, int index) {
		click(screen, keyId);
		// The latest dialog is the list preference's choice dialog; index is its row position and
		// is passed as the id too.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(null, index, index);
		ImeHost.idle();
	}

	/** Touches the seek bar down and up at the given fraction of its track. */
	private static void drag(SeekBar bar, float fraction) {
		// x lies inside the padding at the given fraction of the track: with left and right
		// padding 10 and width 110, 37/90 gives 10 + 90 * 37/90 = 47.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		// Down and up at mid height, at the same point and time, make a tap at that spot.
		float y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		ImeHost.idle();
	}

	/** Runs the permission screen the helper started and gives the user's answer. */
	private static void answer(Intent ask, int result) {
		// setup makes the request activity ask for its permissions, and the shadow records which
		// ones it asked for.
		PermissionHelper.PermissionRequestActivity dialog = Robolectric
				.buildActivity(PermissionHelper.PermissionRequestActivity.class, ask).setup().get();
		String[] permissions = shadowOf(dialog).getLastRequestedPermission().requestedPermissions;
		// A grant is also recorded on the application so later permission checks see it; a refusal
		// leaves the permission ungranted.
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		// The result carries the request code from the intent extra, 0 if absent, and a single
		// result, matching the one permission each test asks for.
		dialog.onRequestPermissionsResult(ask.getIntExtra(PermissionHelper.PermissionsRequestResultCode, 0), permissions,
				new int[] { result });
		ImeHost.idle();
	}

	private static void refuse(Intent ask) {
		answer(ask, PackageManager.PERMISSION_DENIED);
	}

	/** The mail app (Gmail, as on a user's phone) takes ACTION_SEND_MULTIPLE. */
	private void installGmail() {
		// The filter takes ACTION_SEND_MULTIPLE with any MIME type and the default category, so a
		// send intent with attachments resolves to it.
		ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// addDataType throws a checked exception on a malformed type, which is turned into an
			// assertion error here.
			filter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(gmail);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(gmail, filter);
	}

	/** The mail offered through the chooser the screen started. */
	private static Intent chosenMail(Activity from) {
		// The next started activity must be a chooser; the mail is the intent it wraps under
		// EXTRA_INTENT.
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertNotNull("no chooser", chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String page(Activity manual) {
		// The URL is the last one the shadow web view recorded as loaded.
		return shadowOf((WebView) manual.findViewById(R.id.ime_help_view)).getLastLoadedUrl();
	}

	/** The items of the switch menu the IME shows. */
	private static List<String> items() {
		// Items are turned into strings with String.valueOf, so the menu adapter's items must
		// print as their labels.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		return items;
	}

	private static org.robolectric.shadows.ShadowVibrator vibrator() {
		// The shadow records how long the last vibration lasted; the tests take 0 to mean none
		// yet.
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
	}

	/** The key background of the shown keyboard view. */
	private static android.graphics.drawable.Drawable keyboardBackground(ImeHost host) {
		// Reads the mBackground field of the first keyboard view only.
		return ImeHost.keyboardViews(host.inputView()).get(0).mBackground;
	}

	private static boolean isBlack(android.graphics.drawable.Drawable drawable) {
		// Only a ColorDrawable of exactly black counts; any other drawable type is reported as not
		// black.
		return drawable instanceof ColorDrawable && ((ColorDrawable) drawable).getColor() == Color.BLACK;
	}

	private static List<String> texts(View view) {
		// Walks the tree depth-first, a parent before its children, collecting every TextView's
		// text.
		List<String> list = new ArrayList<>();
		if (view instanceof TextView)
			list.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return list;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first; returns the first match, the view itself included, or null when there is
		// none.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
