/*
 * Checks that a purchase listed in StandInBillingClient.sOwnedPurchases unlocks the app once the
 * unlock preference on the settings screen is tapped. The test then checks three results: the
 * summary names the purchase, the unlock preference is disabled and the stored licence mode
 * changes. LicenceChecksTest does the opening, tapping and reading, and resets the licence state
 * before and after each test.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.zenvetia.ime.freewriter.AppTestRunner;
import com.zenvetia.ime.freewriter.LicenceChecksTest;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** In the billing stand-in's package: only code here, among the tests, can make the store say "paid". */
@RunWith(AppTestRunner.class)
public class PaidPurchaseTest {

	@Before
	public void setUp() {
		// Starts from no licence, whatever an earlier test left behind.
		LicenceChecksTest.resetLicenceState();
	}

	@After
	public void tearDown() {
		// sOwnedPurchases is static, so if it were left filled, later tests in this class loader
		// would see the purchase as owned.
		StandInBillingClient.sOwnedPurchases.clear();
		LicenceChecksTest.resetLicenceState();
	}

	@Test
	public void boughtLicenceReachesTheSettingsScreen() {
		Application app = RuntimeEnvironment.getApplication();
		PPSettingsActivity settings = LicenceChecksTest.openSettings();
		// One purchased entry with a token.
		StandInBillingClient.sOwnedPurchases.add(new Purchase(Purchase.PurchaseState.PURCHASED, false, "test-token"));
		LicenceChecksTest.tapUnlock(settings);
		// Acknowledged, then "premium" is broadcast to the screen, which records the purchase.
		assertEquals(app.getString(R.string.setting_ac_summary) + " : " + app.getString(R.string.unlocked_by_purchase),
				LicenceChecksTest.unlockSummary(settings));
		// After the purchase the unlock preference can no longer be tapped.
		assertFalse(settings.getPreferenceScreen().findPreference(app.getString(R.string.setting_ac_key)).isEnabled());
		assertEquals(4, Settings.getActiveLicenseMode(app));
	}
}
