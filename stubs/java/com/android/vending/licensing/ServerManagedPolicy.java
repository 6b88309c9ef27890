/*
 * Stand-in for the Google Play Licensing library (LVL, package com.android.vending.licensing), called members only.
 * The stand-in licence server never grants a licence, so this policy keeps nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
