/*
 * Robolectric tests walk ActivateActivity, the setup wizard, through enabling and selecting the
 * input method, launcher shortcut requests, permission requests made through PermissionHelper's
 * request screen, the Google account picker, and the crash reporter started only for one locale.
 * Because licence and contacts-search flags are static, each test resets them with
 * LicenceChecksTest.resetLicenceState before and after. Robolectric shadows take the place of the
 * system: enableIme fakes the enabled input method list, selectIme writes the default input
 * method, and ShadowCrashReport records the app ids it is given. The permission tests build the
 * request screen from the intent the wizard started and feed it Android's answers by hand.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;

import com.tencent.bugly.crashreport.CrashReport;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SetupWizardTest {
	private Application app;

	@Before
	public void setUp() {
		LicenceChecksTest.resetLicenceState();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		LicenceChecksTest.resetLicenceState();
	}

	private void enableIme() {
		// Only the enabled list is faked; the wizard reads it again when it resumes.
		InputMethodInfo info = new InputMethodInfo(app.getPackageName(), FreeWriterIme.class.getName(), "FreeWriter", null);
		shadowOf(app.getSystemService(InputMethodManager.class))
				.setEnabledInputMethodInfoList(Collections.singletonList(info));
	}

	private void selectIme() {
		// Written as package/class, the form that DEFAULT_INPUT_METHOD holds.
		Secure.putString(app.getContentResolver(), Secure.DEFAULT_INPUT_METHOD,
				app.getPackageName() + "/" + FreeWriterIme.class.getName());
	}

	@Test
	public void wizardEnablesSelectsAndOpensSettings() {
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
		AccountManager.get(app).addAccountExplicitly(new Account("user@example.com", "com.google"), null, null);
		// The system's input method settings screen.
		ComponentName imeSettings = new ComponentName("com.android.settings", "com.android.settings.InputMethodSettings");
		// An activity for ACTION_INPUT_METHOD_SETTINGS is registered so the first step's
		// startActivity has a target to resolve.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(imeSettings);
		IntentFilter filter = new IntentFilter(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(imeSettings, filter);

		// A fresh device: no default input method yet.
		ActivityController<ActivateActivity> controller = Robolectric.buildActivity(ActivateActivity.class).setup();
		ActivateActivity wizard = controller.get();
		ShadowActivity shadow = shadowOf(wizard);
		CheckedTextView first = wizard.findViewById(R.id.btn_first_step_activate);
		CheckedTextView second = wizard.findViewById(R.id.btn_click_me_to_select);
		assertFalse(first.isChecked());
		assertFalse(second.isEnabled());

		first.performClick();
		assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS, shadow.getNextStartedActivity().getAction());
		// Back from the settings with FreeWriter enabled.
		enableIme();
		// Pausing and resuming makes the wizard read the enabled list again; only then is step one
		// checked and step two enabled.
		controller.pause().resume();
		assertTrue(first.isChecked());
		assertTrue(second.isEnabled());

		second.performClick();
		// A change while still no default input method is set leaves step two open.
		wizard.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
		ImeHost.idle();
		assertFalse(second.isChecked());
		selectIme();
		wizard.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
		ImeHost.idle();
		assertTrue(second.isChecked());
		// With both steps done the leave hint shows; Done then opens settings and finishes the
		// wizard.
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.txtview_done_and_leave).getVisibility());

		wizard.findViewById(R.id.btn_done).performClick();
		assertEquals(PPSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(wizard.isFinishing());
	}

	/** Losing focus to the settings starts the polling for the enabled input method; it ends with the wizard. */
	@Test
	public void pollingEndsWhenTheWizardIsDestroyed() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
		AccountManager.get(app).addAccountExplicitly(new Account("user@example.com", "com.google"), null, null);
		ActivityController<ActivateActivity> controller = Robolectric.buildActivity(ActivateActivity.class).setup();
		// Losing focus starts the polling thread, read afterwards from its private field.
		controller.get().onWindowFocusChanged(false);
		Thread polling = ReflectionHelpers.getField(controller.get(), "waitingEnableThread");
		assertTrue(polling.isAlive());
		Thread.sleep(50); // the thread is in its 200 ms sleep
		controller.pause().stop().destroy();
		// Joining with a 2 s limit keeps a thread that does not stop from hanging the test;
		// isAlive then decides the result.
		polling.join(2000);
		assertFalse(polling.isAlive());
	}

	@Test
	public void shortcutIsRequestedOnceAndASelectedImeSkipsTheWizard() {
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
		AccountManager.get(app).addAccountExplicitly(new Account("user@example.com", "com.google"), null, null);
		ActivateActivity first = Robolectric.buildActivity(ActivateActivity.class).setup().get();
		assertFalse(first.isFinishing());
		Robolectric.buildActivity(ActivateActivity.class).setup();
		// Both counted broadcasts come from the first wizard's uninstall and install pair; the
		// second wizard adds none, so the shortcut is requested only once.
		assertEquals(2, shortcutBroadcasts());

		enableIme();
		selectIme();
		// With the IME enabled and selected, the wizard skips its steps, opens settings and
		// finishes, still without a new shortcut request.
		ActivateActivity again = Robolectric.buildActivity(ActivateActivity.class).setup().get();
		assertEquals(PPSettingsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
		assertEquals(2, shortcutBroadcasts());
	}

	/** Shortcut requests to the launcher (an uninstall then an install, sharing one Intent). */
	private int shortcutBroadcasts() {
		int n = 0;
		// Both the uninstall and the install request carry EXTRA_SHORTCUT_INTENT, so each counts
		// once.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.hasExtra(Intent.EXTRA_SHORTCUT_INTENT))
				n++;
		return n;
	}

	/** The permission screen PermissionHelper started from the given activity, run as Android would. */
	private PermissionHelper.PermissionRequestActivity permissionScreen(android.app.Activity from) {
		// Fails unless the next started activity is the request screen, then builds that screen
		// with the same intent so it reads the request as Android would deliver it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(PermissionHelper.PermissionRequestActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PermissionHelper.PermissionRequestActivity.class, intent).setup().get();
	}

	@Test
	public void refusingAccountsAfterTheRationaleClosesTheWizard() {
		// With the rationale flag set for accounts, the request screen shows its rationale dialog
		// before asking Android.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
		ActivateActivity wizard = Robolectric.buildActivity(ActivateActivity.class).setup().get();
		permissionScreen(wizard);
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(app.getString(R.string.promptWithoutGetAccountsPermission), Utility.getAPPName(app)),
				shadowOf(rationale).getMessage().toString());
		// Refusing on the rationale finishes the wizard itself, not only the request screen.
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ImeHost.idle();
		assertTrue(wizard.isFinishing());
	}

	/**
	 * Several permissions in one request: the silenced one is refused at once, the others go to
	 * Android in one request, and the screen stays until the rationale is answered too.
	 */
	@Test
	public void severalPermissionsAreAskedTogetherAndEachIsAnswered() {
		ActivateActivity wizard = Robolectric.buildActivity(ActivateActivity.class).setup().get();
		permissionScreen(wizard); // the wizard's own request for the accounts
		Settings.setPermissionState(app, Manifest.permission.GET_ACCOUNTS, "Silence");
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		String[] asked = { Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
				Manifest.permission.GET_ACCOUNTS };
		PermissionHelper.requestPermissions(wizard, asked, 101, "", "", R.drawable.hw_notify,
				new String[] { "contacts", "audio", "camera", "accounts" });
		PermissionHelper.PermissionRequestActivity screen = permissionScreen(wizard);
		String[] together = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		// Only contacts and audio reach Android together: accounts is refused at once for being
		// silenced, and camera waits for its rationale.
		assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO), Arrays.asList(together));

		screen.onRequestPermissionsResult(101, together,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// Runs the main looper 500 ms ahead so delayed posts from the request screen run before
		// the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(screen.isFinishing());
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		// The rationale shows the caller's text at camera's index in the message array.
		assertEquals("camera", shadowOf(rationale).getMessage().toString());
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void accountsGrantedThenContactsRefusedTurnsContactsSearchOff() {
		ActivityController<ActivateActivity> controller = Robolectric.buildActivity(ActivateActivity.class).setup();
		ActivateActivity wizard = controller.get();
		PermissionHelper.PermissionRequestActivity screen = permissionScreen(wizard);
		assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Android's answer: granted, and the user has a Google account.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		AccountManager.get(app).addAccountExplicitly(new Account("user@example.com", "com.google"), null, null);
		// The answer is fed straight to the request screen, with the Google account added first so
		// the wizard does not open the picker.
		screen.onRequestPermissionsResult(103, new String[] { Manifest.permission.GET_ACCOUNTS },
				new int[] { PackageManager.PERMISSION_GRANTED });
		ImeHost.idle();
		assertFalse(wizard.isFinishing());

		// Contacts search is on, so the next resume asks for the contacts.
		controller.pause().resume();
		screen = permissionScreen(wizard);
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		screen.onRequestPermissionsResult(103, new String[] { Manifest.permission.READ_CONTACTS },
				new int[] { PackageManager.PERMISSION_DENIED });
		ImeHost.idle();
		// Denying contacts turns the contacts-search setting off but leaves the wizard running.
		assertFalse(com.zenvetia.ime.freewriter.preference.Settings.getContactsSearch(app));
		assertFalse(wizard.isFinishing());
	}

	@Test
	public void withoutGoogleAccountThePickerOpensAndCancelCloses() {
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
		ActivateActivity wizard = Robolectric.buildActivity(ActivateActivity.class).setup().get();
		ShadowActivity.IntentForResult picker = shadowOf(wizard).getNextStartedActivityForResult();
		assertEquals(104, picker.requestCode);
		// The stand-in hands on to the framework's account chooser.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null)
				.getComponent(), picker.intent.getComponent());
		// Cancelling the picker finishes the wizard.
		shadowOf(wizard).receiveResult(picker.intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(wizard.isFinishing());

		// queryGoogleAccountActivity: cancelling the picker closes it without opening the picker again.
		ActivityController<queryGoogleAccountActivity> cancelled = Robolectric.buildActivity(queryGoogleAccountActivity.class)
				.setup();
		picker = shadowOf(cancelled.get()).getNextStartedActivityForResult();
		// The result arrives while paused, as when coming back from the picker, and the resume
		// after it must not open the picker again.
		cancelled.pause();
		shadowOf(cancelled.get()).receiveResult(picker.intent, android.app.Activity.RESULT_CANCELED, null);
		cancelled.resume();
		assertNull(shadowOf(cancelled.get()).getNextStartedActivityForResult());
		// isFinishing is checked only after the main looper has run 500 ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(cancelled.get().isFinishing());

		// An account picked goes on to the wizard.
		queryGoogleAccountActivity query = Robolectric.buildActivity(queryGoogleAccountActivity.class).setup().get();
		picker = shadowOf(query).getNextStartedActivityForResult();
		shadowOf(query).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent());
		// RESULT_OK opens the wizard, and queryGoogleAccountActivity finishes after the looper
		// runs on.
		assertEquals(ActivateActivity.class.getName(), shadowOf(query).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(query.isFinishing());
	}

	@Implements(CrashReport.class)
	public static class ShadowCrashReport {
		static final List<String> sAppIds = new ArrayList<>();

		@Implementation
		protected static void initCrashReport(Context context, String appId, boolean isDebug) {
			sAppIds.add(appId);
		}
	}

	@Test
	@Config(shadows = ShadowCrashReport.class)
	public void buglyStartsOnlyInChina() {
		ShadowCrashReport.sAppIds.clear();
		Robolectric.buildActivity(ActivateActivity.class).setup();
		// With the default locale no app id is recorded, so the reporter was not started.
		assertTrue(ShadowCrashReport.sAppIds.isEmpty());

		// The zh-rCN qualifier switches resources to Chinese for China; only then does the wizard
		// start the reporter, exactly once, with the Bugly app id resource.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		Robolectric.buildActivity(ActivateActivity.class).setup();
		assertEquals(Collections.singletonList(app.getString(R.string.Com_Bugly_AppID)), ShadowCrashReport.sAppIds);
	}
}
