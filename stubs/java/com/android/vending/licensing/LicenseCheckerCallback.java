/*
 * Stand-in for the Google Play Licensing library (LVL, package com.android.vending.licensing), called members only.
 * connectFailed() is this project's own addition to the callback, called through this interface.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	void connectFailed();

	enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME,
		NON_MATCHING_UID,
		NOT_MARKET_MANAGED,
		CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY,
		MISSING_PERMISSION
	}
}
