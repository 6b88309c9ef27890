/*
 * Stand-in for the Google Play Licensing library (LVL, package com.android.vending.licensing), called members only.
 */
package com.android.vending.licensing;

public interface Obfuscator {

	String unobfuscate(String obfuscated, String key);
}
