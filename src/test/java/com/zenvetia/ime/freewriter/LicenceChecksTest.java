/*
 * Robolectric tests drive the app's licence paths and check the refusals and messages each one
 * produces. The paths are activation code entry, purchase from settings and from the keyboard, the
 * trial counter, and the licence check of the official build. Licence state is kept in static
 * fields that outlast a test, so setUp and tearDown both call resetLicenceState. SetupWizardTest
 * reuses resetLicenceState, addGoogleAccount, tapUnlock, unlockSummary and openSettings. Work that
 * finishes on other threads is awaited with waitFor, which polls a condition while running the
 * main looper through ImeHost.idle.
 */
package com.zenvetia.ime.freewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class LicenceChecksTest {
	/**
	 * Action of the broadcast that purchaseBroadcasts counts;
	 * purchaseFromSettingsStaysUnpaidAndOfflineSaysSo also reads its is_premium extra.
	 */
	static final String ACTION_CHECK_PURCHASE = "com.zenvetia.freewriter.billing.ACTION_CHECK_PURCHASE";

	private Application app;

	/** The licence state lives in statics that outlast a test: back to a fresh install within the trial. */
	public static void resetLicenceState() {
		// Lite mode on, so every test starts unpaid, and the licence check flag set as finished.
		Const.isLiteVersion = true;
		LVLChecker.mbCheckfinish = true;
		// These Settings fields are private statics, so they are set by reflection; without this a
		// test sees the licence mode, evaluation count and activation account left by the test
		// before it.
		ReflectionHelpers.setStaticField(Settings.class, "mInstance", null);
		ReflectionHelpers.setStaticField(Settings.class, "mRefCount", 0);
		ReflectionHelpers.setStaticField(Settings.class, "mContactsSearch", true);
		// -1 differs from the 0 that licenceRefusalIsStoredNotifiedAndExplained expects after a
		// refusal, so that test can tell a stored refusal from this reset value.
		ReflectionHelpers.setStaticField(Settings.class, "mLVLValid", -1);
		ReflectionHelpers.setStaticField(Settings.class, "mActivationAccount", "");
		ReflectionHelpers.setStaticField(Settings.class, "mActivationLicenseMode", 0);
		ReflectionHelpers.setStaticField(Settings.class, "mLiteEvaluationCount", 0);
		// The root directory is set from the current test's application, since Robolectric gives
		// each test a new Application.
		Const.InitRootDir(RuntimeEnvironment.getApplication());
	}

	@Before
	public void setUp() {
		resetLicenceState();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		resetLicenceState();
	}

	/**
	 * Adds an account of type com.google; without one, License_register shows its e-mail layout
	 * and opens the account picker, as accountAddedThroughThePickerThenCodeIsRefused shows.
	 */
	static void addGoogleAccount() {
		AccountManager.get(RuntimeEnvironment.getApplication())
				.addAccountExplicitly(new Account("user@example.com", "com.google"), null, null);
	}

	/**
	 * Sets Robolectric's active network: a connected Wi-Fi NetworkInfo when up, or null when down,
	 * which codeValidationMessages shows being reported as a network failure toast.
	 */
	private void setNetwork(boolean up) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(up ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Tries at most 1500 times with 20 ms sleeps, about 30 seconds in all, idling the main looper
	 * each round so results posted by background threads get handled; the final assertTrue fails
	 * the test if the condition never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ImeHost.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	// ---------------------------------------------------------------- activation code

	private void typeCode(License_register screen, String... boxes) {
		// The four code boxes in screen order; boxes needs at least four entries or the loop
		// throws ArrayIndexOutOfBoundsException.
		int[] ids = { R.id.product_sn1, R.id.product_sn2, R.id.product_sn3, R.id.product_sn4 };
		for (int i = 0; i < ids.length; i++)
			((EditText) screen.findViewById(ids[i])).setText(boxes[i]);
	}

	/**
	 * Runs the main looper after the click so validation that answers at once has set the error
	 * line; answers from a background thread may still be empty here and need waitFor.
	 */
	private String submit(License_register screen) {
		screen.findViewById(R.id.textview_submit).performClick();
		ImeHost.idle();
		return ((TextView) screen.findViewById(R.id.active_code_error_message)).getText().toString();
	}

	/**
	 * A Google account and four boxes of four characters pass local validation, so the refusal
	 * seen is the engine's; the screen stays open, lite mode stays on and the licence mode stays
	 * 0.
	 */
	@Test
	public void fullActivationCodeIsSentAndRefused() throws Exception {
		addGoogleAccount();
		License_register screen = Robolectric.buildActivity(License_register.class).setup().get();
		typeCode(screen, "ABCD", "EFGH", "1234", "5678");
		submit(screen);
		TextView message = screen.findViewById(R.id.active_code_error_message);
		// The engine refuses to encode the request (-5005): nothing reaches a server.
		waitFor(() -> message.getText().length() > 0);
		assertEquals(app.getString(R.string.setting_active_code_error_data_empty), message.getText().toString());
		assertFalse(screen.isFinishing());
		assertTrue(Const.isLiteVersion);
		assertEquals(0, Settings.getActiveLicenseMode(app));
	}

	@Test
	public void accountAddedThroughThePickerThenCodeIsRefused() throws Exception {
		// No Google account: the e-mail layout, and the account picker opens.
		License_register screen = Robolectric.buildActivity(License_register.class).setup().get();
		// 104 is the request code of the account picker, the same code SetupWizardTest expects
		// from ActivateActivity.
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(104, picker.requestCode);
		addGoogleAccount();
		// RESULT_OK after the account exists keeps the screen open, unlike the cancelled picker
		// that closes the wizard.
		shadowOf(screen).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent());
		assertFalse(screen.isFinishing());

		((EditText) screen.findViewById(R.id.product_account)).setText("user@example.com");
		typeCode(screen, "ABCD", "EFGH", "1234", "5678");
		submit(screen);
		TextView message = screen.findViewById(R.id.active_code_error_message);
		waitFor(() -> message.getText().length() > 0);
		assertEquals(app.getString(R.string.setting_active_code_error_data_empty), message.getText().toString());
		assertTrue(Const.isLiteVersion);
	}

	@Test
	public void codeValidationMessages() {
		License_register screen = Robolectric.buildActivity(License_register.class).setup().get();
		// The network is checked before any field, so even a full code only gets the network
		// toast.
		setNetwork(false);
		typeCode(screen, "ABCD", "EFGH", "1234", "5678");
		submit(screen);
		assertEquals(app.getString(R.string.network_failed_alert_dlg_message), ShadowToast.getTextOfLatestToast());

		setNetwork(true);
		// Once online, an empty account field is the first error reported.
		assertEquals(app.getString(R.string.setting_active_code_error_account), submit(screen));
		((EditText) screen.findViewById(R.id.product_account)).setText("user@example.com");
		typeCode(screen, "", "", "", "");
		// All four boxes empty give the no-code message, while one box of three characters among
		// full ones gives the malformed-code message.
		assertEquals(app.getString(R.string.setting_active_code_error_no_sn), submit(screen));
		typeCode(screen, "ABCD", "EFG", "1234", "5678");
		assertEquals(app.getString(R.string.setting_active_code_error_sn), submit(screen));
		// Validation errors appear on the error line only, never as a dialog.
		assertNull(ShadowAlertDialog.getLatestDialog());
		// The back arrow lives in the custom action bar view, and leaving through it finishes with
		// RESULT_CANCELED.
		screen.getSupportActionBar().getCustomView().findViewById(R.id.imageView_previous).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void serverAnswerCodesShowTheirMessages() {
		addGoogleAccount();
		License_register screen = Robolectric.buildActivity(License_register.class).setup().get();
		// Posting result codes to the screen's private handler reaches the same message handling a
		// server answer would, with no network involved.
		Handler handler = ReflectionHelpers.getField(screen, "mHandler");
		TextView message = screen.findViewById(R.id.active_code_error_message);
		// "ng:-3" from the server, a timeout, and an answer that is neither "ng" nor hex.
		int[] codes = { PPLicenseChecker.RET_SNID_ERR, PPLicenseChecker.RET_LICENSE_CHECKER_TIMEOUT_ERROR,
				PPLicenseChecker.RET_LICENSE_CHECKER_UNKNOW_ERROR };
		int[] texts = { R.string.setting_active_code_error_licence_code, R.string.setting_active_code_error_connect_timeout,
				R.string.setting_active_code_error_unknow };
		// codes and texts are parallel arrays: the code at each index must show the string at the
		// same index.
		for (int i = 0; i < codes.length; i++) {
			handler.sendMessage(Message.obtain(handler, codes[i]));
			ImeHost.idle();
			assertEquals(app.getString(texts[i]), message.getText().toString());
		}
		// A code the screen does not know leaves the last message.
		handler.sendMessage(Message.obtain(handler, -99));
		ImeHost.idle();
		assertEquals(app.getString(R.string.setting_active_code_error_unknow), message.getText().toString());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void licenceRequestNeverLeavesTheDevice() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port; the handler counts every request it receives
		// and answers ng:-3.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("ng:-3".getBytes());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/Register/PPRManage.dll";
			String body = PPLicenseChecker.getUrlData(PPLicenseChecker.PARAM_CMD_REGISTER, "ABCD1234EFGH5678",
					"USER@EXAMPLE.COM", PPLicenseChecker.PARAM_DTYPE_ANDROID, "user@example.com");
			PPLicenseChecker checker = new PPLicenseChecker(app);
			String dataDir = app.getApplicationInfo().dataDir + "/";
			// With a well-formed URL and body the checker returns the URL-null code, and null and
			// empty bodies return their own codes; requests staying 0 shows none of the three
			// calls opened a connection.
			assertEquals(PPLicenseChecker.RET_LICENSE_CHECKER_URL_NULL_ERROR, checker.doServerChecker(url, body, "K", dataDir));
			assertEquals(PPLicenseChecker.RET_LICENSE_CHECKER_DATA_NULL_ERROR, checker.doServerChecker(url, null, "K", dataDir));
			assertEquals(PPLicenseChecker.RET_LICENSE_CHECKER_DATA_LENGTH_ERROR, checker.doServerChecker(url, "", "K", dataDir));
			assertEquals(0, requests.get());
		} finally {
			// Stopping in finally with delay 0 frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	// ---------------------------------------------------------------- purchase

	/** Taps the settings list row of the unlock preference, as a finger would. */
	public static void tapUnlock(PPSettingsActivity settings) {
		// performItemClick needs a list position, so the row is found by identity in the root
		// adapter, whose positions count every row of the screen.
		PreferenceScreen screen = settings.getPreferenceScreen();
		Preference unlock = screen.findPreference(settings.getString(R.string.setting_ac_key));
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == unlock) {
				settings.getListView().performItemClick(null, i, 0);
				ImeHost.idle();
				return;
			}
		}
		// Reached only when the unlock preference is not a row of the list.
		throw new AssertionError("no unlock row");
	}

	public static String unlockSummary(PPSettingsActivity settings) {
		// Reads the summary text the purchase result writes, such as the setting summary joined to
		// the not-yet-unlocked text by " : ".
		return settings.getPreferenceScreen().findPreference(settings.getString(R.string.setting_ac_key)).getSummary().toString();
	}

	/**
	 * Counts every ACTION_CHECK_PURCHASE broadcast sent since the test began, so in one test the
	 * count adds up across all the activities opened.
	 */
	private int purchaseBroadcasts() {
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (ACTION_CHECK_PURCHASE.equals(intent.getAction()))
				n++;
		return n;
	}

	public static PPSettingsActivity openSettings() {
		// Permissions and the Google account are in place before the screen is built, because
		// setup runs create, start and resume at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.READ_CONTACTS);
		addGoogleAccount();
		PPSettingsActivity settings = Robolectric.buildActivity(PPSettingsActivity.class).setup().get();
		ImeHost.idle();
		return settings;
	}

	@Test
	public void purchaseFromSettingsStaysUnpaidAndOfflineSaysSo() {
		PPSettingsActivity settings = openSettings();
		tapUnlock(settings);
		// The sheet was left without buying: the screen hears "not premium".
		assertEquals(1, purchaseBroadcasts());
		// The default of true makes this fail if the extra is missing, so it proves is_premium was
		// sent as false.
		assertFalse(shadowOf(app).getBroadcastIntents().get(0).getBooleanExtra("is_premium", true));
		assertEquals(app.getString(R.string.setting_ac_summary) + " : " + app.getString(R.string.unlocked_not_yet),
				unlockSummary(settings));
		assertTrue(Const.isLiteVersion);
		assertEquals(0, Settings.getActiveLicenseMode(app));

		// Offline, a second tap shows the no-internet alert instead of a purchase.
		setNetwork(false);
		tapUnlock(settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.gif_no_internet_alert), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void imeStartChecksThePurchaseAndKeepsRunningUnpaid() {
		addGoogleAccount();
		ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		BaseKeyboard before = host.ime.getCurrentKeyboard();
		// -106 is the next-keyboard key, so the current keyboard object must change, showing the
		// IME keeps working while unpaid.
		host.press(-106);
		assertTrue(host.ime.getCurrentKeyboard() != before);
		assertTrue(Const.isLiteVersion);
		assertEquals(0, Settings.getActiveLicenseMode(app));

		// Offline, the check puts up no Activity dialog from the IME (Android refuses such a window).
		setNetwork(false);
		ValidChecker.isValid(host.ime, ValidChecker.mHandler);
		ImeHost.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Const.isLiteVersion);
	}

	@Test
	public void trialUsedUpOffersThePurchase() {
		PPSettingsActivity settings = openSettings();
		// Within the trial the settings screen checks nothing.
		assertEquals(0, purchaseBroadcasts());
		// Worked example: from LITE_VERSION_LIMITATION - 1, one update returns true and reaches
		// the limit; at the limit allowEvaluation is false, and a further update returns false and
		// leaves the count at the limit.
		Settings.setEvaluationCount(app, Const.LITE_VERSION_LIMITATION - 1);
		assertTrue(Utility.updateEvaluationCount(app));
		assertFalse(Utility.allowEvaluation(app));
		assertFalse(Utility.updateEvaluationCount(app));
		assertEquals(Const.LITE_VERSION_LIMITATION, Settings.getEvaluationCount(app));

		// A second settings screen is built at the limit; the broadcasts counted come only from
		// it, since the first screen sent none.
		Robolectric.buildActivity(PPSettingsActivity.class).setup();
		ImeHost.idle();
		// The local licence is refused, then the purchase sheet is offered and left.
		assertEquals(2, purchaseBroadcasts());
		// The first screen's summary still reads not yet unlocked, so the refusal did not unlock
		// anything.
		assertEquals(app.getString(R.string.setting_ac_summary) + " : " + app.getString(R.string.unlocked_not_yet),
				unlockSummary(settings));
		assertTrue(Const.isLiteVersion);
	}

	// ---------------------------------------------------------------- licence check of the official build

	@Test
	public void licenceRefusalIsStoredNotifiedAndExplained() throws Exception {
		addGoogleAccount();
		// A browser activity answering http VIEW intents is registered so the market link opened
		// from the dialog resolves.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

		// The check answers off the main thread, so notification 1 and the toast are awaited with
		// waitFor.
		new LVLChecker(app).checkLVL();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(nm).getNotification(1) != null);
		// 0 is the stored refusal, distinct from the -1 that resetLicenceState sets.
		assertEquals(0, Settings.getLVLValid(app));
		Notification notification = shadowOf(nm).getNotification(1);
		assertEquals(app.getString(R.string.ids_lvl_statusbar_unlicensed_title),
				notification.extras.getString(Notification.EXTRA_TITLE));
		waitFor(() -> app.getString(R.string.ids_lvl_dialog_unlicensed_body).equals(ShadowToast.getTextOfLatestToast()));

		// Tapping the notification opens LVLShowError and its dialog.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<LVLShowError> controller = Robolectric.buildActivity(LVLShowError.class, tap).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ids_lvl_dialog_unlicensed_error_body), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImeHost.idle();
		// The positive button opens the market page for this package and then finishes
		// LVLShowError.
		Intent store = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("http://market.android.com/details?id=" + app.getPackageName(), store.getDataString());
		assertTrue(controller.get().isFinishing());
	}
}
