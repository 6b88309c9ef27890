/*
 * Stand-in for the Google Play Licensing library (LVL, package com.android.vending.licensing), called members only.
 */
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
	private final SharedPreferences mPreferences;
	private final Obfuscator mObfuscator;

	public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
		mPreferences = sp;
		mObfuscator = o;
	}

	public String getString(String key, String defValue) {
		String value = mPreferences.getString(key, null);
		return value == null ? defValue : mObfuscator.unobfuscate(value, key);
	}
}
