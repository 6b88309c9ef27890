/*
 * Runs the English keyboard on screen through ImeHost in text, e-mail, URL and password fields,
 * pressing key codes and reading the composing text, the committed text and the prediction popup.
 * Prediction buttons are found by walking the popup's view tree, and each button's tag holds its
 * word. A nested ContentProvider, backed by an in-memory SQLite database and registered under the
 * contacts authority, supplies contact names and addresses for the prediction tests.
 */
package com.zenvetia.ime.freewriter.englishkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zenvetia.ime.freewriter.AppTestRunner;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The English keyboard as FreeWriterIme drives it: words, predictions, layouts, contacts. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnglishKeyboardTest {
	/**
	 * These input types are built from the platform's class flag combined with one variation flag
	 * each.
	 */
	private static final int TEXT = InputType.TYPE_CLASS_TEXT;
	private static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	private static final int URL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
	private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

	@After
	public void restoreSettings() {
		// These settings are put back to the values the tests assume at their start, because
		// several tests change them.
		Settings.setAutoSpace(true);
		Settings.setContactsSearch(true);
		HWSettings.setSelectedEmailArea(0);
	}

	/** The IME on screen for a field of this type, on the English keyboard. */
	private static ImeHost english(int inputType) {
		ImeHost host = new ImeHost(inputType);
		// The input view is put on screen first, and then the host switches from its starting
		// keyboard to the English one.
		host.showOnScreen();
		host.switchTo(EnglishKeyboard.class);
		return host;
	}

	private static void type(ImeHost host, String keys) {
		for (char c : keys.toCharArray())
			host.press(c);
	}

	private static PopupWindow predictionPopup(ImeHost host) {
		// The popup is read by reflection from a private field of the keyboard that is current.
		return ReflectionHelpers.getField(host.ime.getCurrentKeyboard(), "mCandidateRelationPopupWindow");
	}

	/** The prediction buttons shown above the keyboard, in order. */
	private static List<Button> predictionButtons(ImeHost host) {
		List<Button> buttons = new ArrayList<>();
		collect(predictionPopup(host).getContentView(), buttons);
		return buttons;
	}

	private static void collect(View view, List<Button> out) {
		// Hidden buttons and buttons without a tag are skipped. The children of each group are
		// walked depth-first, so buttons come out in child order.
		if (view instanceof Button && view.getVisibility() == View.VISIBLE && view.getTag() != null)
			out.add((Button) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	private static List<String> predictions(ImeHost host) {
		List<String> words = new ArrayList<>();
		for (Button button : predictionButtons(host))
			words.add(button.getTag().toString());
		return words;
	}

	private static void tapPrediction(ImeHost host, String word) {
		for (Button button : predictionButtons(host)) {
			// Matching is done on the tag, which holds the whole word.
			if (word.equals(button.getTag())) {
				button.performClick();
				ImeHost.idle();
				return;
			}
		}
		// The error lists the words on offer, so a failed lookup shows what was there.
		throw new AssertionError(word + " not among " + predictions(host));
	}

	@Test
	public void lettersComposeAWordWithPredictionsAndATapCommitsOne() {
		ImeHost host = english(TEXT);
		type(host, "he");
		assertEquals("he", host.composing());
		assertTrue(predictionPopup(host).isShowing());
		// The typed letters come first as a prediction of their own, with dictionary words after
		// them.
		assertEquals("he", predictions(host).get(0));
		assertTrue(predictions(host).contains("hello"));

		tapPrediction(host, "hello");
		// The tapped word replaces the composing text, and with auto-space on, a space follows it.
		assertEquals("hello ", host.text());
		assertEquals("", host.composing());
		assertTrue(predictions(host).isEmpty());
	}

	@Test
	public void spaceCommitsTheTypedWordAndDeleteShortensIt() {
		ImeHost host = english(TEXT);
		type(host, "help");
		// While a word is pending, -5 shortens that word, and the predictions are worked out again
		// for hel.
		host.press(-5);
		assertEquals("hel", host.composing());
		assertEquals(List.of("hello", "help"), predictions(host));

		host.press(' ');
		assertEquals("hel ", host.text());
		assertEquals("", host.composing());
		// With no word pending, delete goes to the editor.
		host.press(-5);
		assertEquals("hel", host.text());
	}

	@Test
	public void shiftGivesOneCapitalAndLongPressLocksIt() {
		ImeHost host = english(TEXT);
		// While shifted, the keys send capitals, so the test presses 'H'. After one letter the
		// keyboard is back in lower case, so the next key sends 'i'.
		host.press(-1);
		host.press('H');
		host.press('i');
		assertEquals("Hi", host.text());

		host.press(' ');
		// A long press locks shift, so O and K come out as capitals. The next -1 unlocks it, so
		// 'a' is lower case.
		host.longPress(-1);
		host.press('O');
		host.press('K');
		host.press(-1);
		host.press('a');
		assertEquals("Hi OKa", host.text());
	}

	@Test
	public void longPressGivesTheAlternatesOfDigitsCommaAndPeriod() {
		ImeHost host = english(TEXT);
		host.longPress('1');
		host.longPress('0');
		host.longPress(',');
		host.longPress('.');
		// Each long press sends that key's alternate: 1 gives !, 0 gives >, the comma gives ? and
		// the period gives '.
		assertEquals("!>?'", host.text());
	}

	@Test
	public void aLongPredictionGetsTheWidthOfItsFirstThirteenLetters() {
		ImeHost host = english(TEXT);
		// With fourteen w's typed, the button's maximum width is the measured width of thirteen
		// w's plus the left padding counted twice.
		type(host, "wwwwwwwwwwwwww");
		Button button = predictionButtons(host).get(0);
		assertEquals("wwwwwwwwwwwwww", button.getTag());
		assertEquals((int) button.getPaint().measureText("wwwwwwwwwwwww") + 2 * button.getPaddingLeft(),
				button.getMaxWidth());
	}

	@Test
	public void mailAndUrlFieldsGetTheirLayouts() {
		ImeHost host = english(EMAIL);
		type(host, "jo");
		host.press('@');
		// In this layout -49 and -50 add a domain and .com, and -52 adds the selected area's
		// suffix. The long press on -52 switches the area, and the next tap keeps the new area,
		// which is why restoreSettings resets setSelectedEmailArea.
		host.press(-49);
		host.press(-50);
		host.press(-52);
		host.longPress(-52);
		host.press(-52);
		assertEquals("jo@gmail.com.cn.hk.hk", host.text());

		// Clearing the text and starting input with another type switches the layout without
		// building a new host.
		host.edit.setText("");
		host.startInput(URL);
		host.press(-48);
		type(host, "ab");
		host.press(-51);
		host.press(-50);
		assertEquals("www.ab.tw.com", host.text());
	}

	@Test
	public void passwordFieldsCommitEachCharacter() {
		ImeHost host = english(PASSWORD);
		type(host, "he1");
		assertEquals("he1", host.text());
		assertEquals("", host.composing());
		assertTrue(predictions(host).isEmpty());
	}

	/** A prediction gets a space only with auto-space on and not in e-mail or URL fields. */
	@Test
	public void autoSpaceFollowsTheSettingAndTheFieldType() {
		ImeHost host = english(TEXT);
		Settings.setAutoSpace(false);
		type(host, "he");
		tapPrediction(host, "hello");
		assertEquals("hello", host.text());

		Settings.setAutoSpace(true);
		// In e-mail and URL fields, a tapped prediction gets no space even with auto-space on.
		int[] noSpace = { EMAIL, URL };
		for (int inputType : noSpace) {
			host.edit.setText("");
			host.startInput(inputType);
			type(host, "he");
			tapPrediction(host, "hello");
			assertEquals("hello", host.text());
		}
	}

	/** Punctuation ends the word; digits and other keys continue it. */
	@Test
	public void punctuationEndsTheWordAndDigitsContinueIt() {
		ImeHost host = english(TEXT);
		// A digit joins the pending word, so he2 is still composing. The comma then commits the
		// word together with itself.
		type(host, "he2");
		assertEquals("he2", host.composing());
		host.press(',');
		assertEquals("he2,", host.text());
		assertEquals("", host.composing());
		type(host, "go");
		assertEquals("go", host.composing());
		assertEquals("go", predictions(host).get(0));
		host.press('.');
		// '!' is typed from the shifted layer and also leaves nothing composing.
		host.press(-1);
		host.press('!');
		assertEquals("he2,go.!", host.text());
		assertEquals("", host.composing());
	}

	/** The contacts provider a device has, holding names and e-mail addresses. */
	public static class Contacts extends ContentProvider {
		private SQLiteDatabase mDatabase;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that lives as long as the provider.
			mDatabase = SQLiteDatabase.create(null);
			mDatabase.execSQL("CREATE TABLE contacts (display_name TEXT)");
			mDatabase.execSQL("CREATE TABLE emails (data1 TEXT)");
			mDatabase.execSQL("INSERT INTO contacts VALUES ('Helen Wu'), ('Henry Lee')");
			mDatabase.execSQL("INSERT INTO emails VALUES ('helen.w@example.org'), ('henry@example.org')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A URI whose path ends in emails reads the address table, and any other URI reads the
			// name table. Each table has one column, data1 or display_name.
			String table = uri.getPath().endsWith("emails") ? "emails" : "contacts";
			// The projection, selection and sort order are passed straight to SQLite.
			return mDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			// Writes are not supported by this provider: they return null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static void installContacts() {
		// Registers the provider under the contacts authority and grants the permission to read
		// contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
	}

	@Test
	public void contactNamesJoinThePredictionsOnlyWithContactsSearchOn() {
		installContacts();
		ImeHost host = english(TEXT);
		type(host, "hel");
		// The matching contact name appears among the dictionary words, in the order checked here.
		assertEquals(List.of("hello", "Helen Wu", "help"), predictions(host));
		tapPrediction(host, "Helen Wu");
		assertEquals("Helen Wu ", host.text());

		Settings.setContactsSearch(false);
		type(host, "hel");
		assertFalse(predictions(host).contains("Helen Wu"));
	}

	@Test
	public void mailFieldsAddTheGoogleAccountElseContactAddresses() {
		installContacts();
		ImeHost host = english(EMAIL);
		type(host, "helen");
		// In an e-mail field, the typed word comes first, then a matching contact address, then
		// the matching name.
		assertEquals(List.of("helen", "helen.w@example.org", "Helen Wu"), predictions(host));

		host.press(' ');
		// Once a device account is added, its address takes the place of the contact address in
		// the second slot.
		shadowOf(AccountManager.get(host.ime)).addAccount(new Account("helen.wu@gmail.com", "com.google"));
		type(host, "helen");
		assertEquals(List.of("helen", "helen.wu@gmail.com", "Helen Wu"), predictions(host));
		tapPrediction(host, "helen.wu@gmail.com");
		// The earlier space committed "helen ". The tapped address then follows with no space of
		// its own, because this is an e-mail field.
		assertEquals("helen helen.wu@gmail.com", host.text());
	}
}
