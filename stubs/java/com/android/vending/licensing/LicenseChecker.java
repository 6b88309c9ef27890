/*
 * Stand-in for the Google Play Licensing library (LVL, package com.android.vending.licensing), called members only.
 * The licence server here always refuses: every checkAccess ends in callback.dontAllow(), called on
 * a looper thread of its own (a HandlerThread, as the real library uses), so the callback can show
 * a Toast. The public key is not used.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class LicenseChecker {
	private static final String TAG = "LicenseChecker";

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		final HandlerThread thread = new HandlerThread("background thread");
		thread.start();
		new Handler(thread.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					// The server's answer: NOT_LICENSED. The callback takes no reason, so it is logged.
					Log.i(TAG, "Server response: NOT_LICENSED (" + Policy.NOT_LICENSED + ")");
					callback.dontAllow();
				} finally {
					thread.quitSafely();
				}
			}
		});
	}
}
