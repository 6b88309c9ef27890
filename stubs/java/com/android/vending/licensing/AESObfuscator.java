/*
 * Stand-in for the Google Play Licensing library (LVL, package com.android.vending.licensing), called members only.
 * No cipher: values pass through unchanged.
 */
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}

	@Override
	public String unobfuscate(String obfuscated, String key) {
		return obfuscated;
	}
}
