/*
 * Stand-in for the Google Play Licensing library (LVL, package com.android.vending.licensing), called members only.
 */
package com.android.vending.licensing;

public interface Policy {
	/** The licence server's answer for a user who has no licence. */
	int NOT_LICENSED = 0x0231;
}
