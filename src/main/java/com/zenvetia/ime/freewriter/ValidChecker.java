/*
 * Runs the licence check that fits the build type and reports through Handlers. isValid stores the
 * context in a static field. For a lite build it asks LiteChecker for a local licence and falls
 * back to checkIAPLicense. For any other build it may run LVLChecker and then posts message 103 to
 * the Handler it is given. The static mHandler handles 103 by updating Settings and
 * Const.isLiteVersion.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

public class ValidChecker {

	// LVL 機制
	static final boolean CHECK_LVL = true;

	final static String TAG = "ValidChecker";

	// mainThread Handler
	public static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	private static ValidChecker mInstance;
	private static Context mContext;

	/**
	 * This method always returns true; the real outcome lies only in what the checkers and the
	 * handler messages do.
	 */
	public static boolean isValid(Context aContext, Handler mHandler) {

		PPLog.releaseLog(TAG, "********ValidChecker/isValid, aContext = " + aContext + " Handler = " + mHandler);


		if (mInstance == null)
			mInstance = new ValidChecker();

		// mHandler reads mContext when it handles 103, so isValid must run before that message is
		// delivered.
		mContext = aContext;

		if (Utility.isLiteVersion(aContext)) {

			LiteChecker liteChecker = new LiteChecker(mContext);
			if (!liteChecker.checkLocalLicense(false)) {
				// 由 Google IAP 提供序號檢查
				PPLog.releaseLog(TAG, "********ValidChecker/isValid, checkIAPLicense");

				liteChecker.checkIAPLicense(true);
			}
		} else {
			PPLog.debugLog(TAG, "ValidChecker, Official / SI Version.");
			if (CHECK_LVL) {

				PPLog.debugLog(TAG, "ValidChecker, CHECKLVL = " + CHECK_LVL);

				PPLog.debugLog(TAG, "ValidChecker, LVLChecker.mbCheckfinish = " + LVLChecker.mbCheckfinish);
				// LVLChecker.checkLVL starts only while LVLChecker.mbCheckfinish is true.
				if (LVLChecker.mbCheckfinish) {
					LVLChecker lvlChecker = new LVLChecker(mContext);
					PPLog.debugLog(TAG, "ValidChecker, CheckLVL");
					lvlChecker.checkLVL();
				}

			}

			if (mHandler != null) {
				PPLog.debugLog(TAG, "ValidChecker, Check Result: paid / registered");
				mHandler.sendEmptyMessage(103);
			}
		}

		return true;
	}

	/**
	 * The no-argument Handler constructor ties this handler to the looper of the thread that first
	 * loads the class.
	 */
	public static Handler mHandler  = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 103:
			{

				PPLog.debugLog(TAG, "******** MSG_IS_PAID_VERSION : User has paid from google play, " +
						"all functions enabled");

				// User has paid, all functions enabled
				Settings.setEvaluationCount(mContext, 0);
				Settings.setActiveLicenseMode(mContext, 4);
				Const.isLiteVersion = false;
				return;
			}
			// Message 28 changes no state.
			case 28:

				PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");

				return;
			}
		}

	};
}
