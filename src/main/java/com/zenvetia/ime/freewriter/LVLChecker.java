/*
 * Runs a license check through the Android licensing library and reports the outcome. getInstance
 * keeps one process-wide checker built from the first Context. checkLVL resets the public static
 * flags and looks for a Google account; if one exists it starts exeLVLThread, which calls
 * LicenseChecker.checkAccess on a new thread, and otherwise it goes straight to connectFailed.
 * MyLicenseCheckerCallback receives the verdict, records it through Settings.setLVLValid (except
 * on applicationError), shows a notification and a toast on each failure path, and finishes
 * through myFinish, except when allow starts the check again.
 */
package com.zenvetia.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.PreferenceObfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.Timer;
import java.util.TimerTask;

public class LVLChecker {
    public static final String LVL_ERROR_TYPE = "LVL_ERROR_TYPE";
    /**
     * True whenever no check is running: checkLVL sets it false, and every callback and myFinish
     * set it back to true.
     */
    public static boolean mbCheckfinish = true;
    /**
     * Set true only inside allow, and myFinish clears it again at its end, so once a check
     * completes this flag is false; the lasting verdict is what Settings.setLVLValid stored.
     */
    public static boolean mbLVLCheckOK = false;
    private final LicenseCheckerCallback mLicenseCheckerCallback;
    private final LicenseChecker mChecker;
	private Context mContext = null;
	static final String TAG = "LVLChecker";

	/**
	 * Fixed notification id, so each new warning replaces the previous one rather than stacking.
	 */
	private final static int STATUSBAR_NOTIF_ID = 1;
	/**
	 * Dialog type ids 0 to 2 have the same values as the constants in LVLShowError.
	 */
	private final static int DIALOG_ID_LVL_ERROR = 0;
	private final static int DIALOG_ID_LVL_DISCARD = 1;
	private final static int DIALOG_ID_LVL_DISCONNECT = 2;

	private PreferenceObfuscator mPreferences = null;

	// Salt for the license cache obfuscator; replace with the app's own random bytes.
	private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6,
			7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
	private final ProgressDialog myDialog = null;
	private static LVLChecker mInstance;

	/**
	 * Only the first call creates the instance; later calls return it and ignore pContext.
	 */
	public static LVLChecker getInstance(Context pContext) {
		if (mInstance == null) {
			mInstance = new LVLChecker(pContext);
		}
		return mInstance;
	}

	LVLChecker(Context pContext) {
		mContext = pContext;
		// Try to use more data here. ANDROID_ID is a single point of attack.
		String deviceId = Settings.Secure.getString(
				mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Library calls this when it's done.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		// Construct the LicenseChecker with a policy.
		PPLog.debugLog(TAG, "package name = " + mContext.getPackageName());

		AESObfuscator mAESObfuscator = new AESObfuscator(SALT,
				mContext.getPackageName(), deviceId);
		// The licensing library verifies the server's signed response with this key, so the lite
		// or official key must belong to the package actually being checked.
		String PUBLIC_KEY;
		ServerManagedPolicy mServerManagedPolicy = new ServerManagedPolicy(
				mContext, mAESObfuscator);

		if (Utility.isLiteVersion(mContext)) {
			PUBLIC_KEY = mContext.getResources().getString(
					R.string.billing_publickey_lite);
		} else {
			PUBLIC_KEY = mContext.getResources().getString(
					R.string.billing_publickey_offi);
		}

		mChecker = new LicenseChecker(mContext, mServerManagedPolicy,
				PUBLIC_KEY);
	}

	/**
	 * When the check did not succeed, waits 500 ms and, if the context is the IME service, calls
	 * updateInputViewShown; the Timer runs that task on its own background thread, not the main
	 * thread.
	 */
	private void myFinish() {
		PPLog.debugLog(TAG, "myFinish, mbLVLCheckOK=" + mbLVLCheckOK);
		if (mbLVLCheckOK == false) {
            Timer myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mContext instanceof FreeWriterIme) {
                        ((FreeWriterIme) mContext).updateInputViewShown();
                    }
                }
            }, 500);
		}

		// Runs after the check above, so resetting mbLVLCheckOK here does not affect whether the
		// refresh was scheduled.
		mbCheckfinish = true;
		mbLVLCheckOK = false;
	}

	/**
	 * Maps a dialog type to title, ticker and body strings: the error type uses the error title
	 * for all three, the discard type uses the unlicensed title and body, and the disconnect type
	 * uses the error title with the unlicensed-error body; any other type leaves all three null.
	 */
	private void ShowStatusBar(int pDialogType) {
		NotificationManager systemService = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String strStauts = null;
		String strTicker = null;
		String strContent = null;
		switch (pDialogType) {
		case DIALOG_ID_LVL_ERROR:
			strStauts = mContext.getResources().getString(
					R.string.ids_lvl_statusbar_error_title);
			strTicker = mContext.getResources().getString(
					R.string.ids_lvl_statusbar_error_title);
			strContent = mContext.getResources().getString(
					R.string.ids_lvl_statusbar_error_title);
			break;
		case DIALOG_ID_LVL_DISCARD:
			strStauts = mContext.getResources().getString(
					R.string.ids_lvl_statusbar_unlicensed_title);
			strTicker = mContext.getResources().getString(
					R.string.ids_lvl_statusbar_unlicensed_title);
			strContent = mContext.getResources().getString(
					R.string.ids_lvl_dialog_unlicensed_body);
			break;
		case DIALOG_ID_LVL_DISCONNECT:
			strStauts = mContext.getResources().getString(
					R.string.ids_lvl_statusbar_error_title);
			strTicker = mContext.getResources().getString(
					R.string.ids_lvl_statusbar_error_title);
			strContent = mContext.getResources().getString(
					R.string.ids_lvl_dialog_unlicensed_error_body);
			break;
		}

		long when = System.currentTimeMillis();
		// Notification channels exist only from Android O, so the channel is created just on those
		// versions.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			String NOTIFICATION_CHANNEL_ID = "freewriter_channel_01";
			String channelName = "freewriter warning message";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = ExternalApiModelHelper.createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
			channel.setDescription("");
			channel.enableLights(true);
			channel.setLightColor(Color.RED);

			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			systemService.createNotificationChannel(channel);
		}
		Context context = mContext.getApplicationContext();

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				context);

		// The intent carries no LVL_ERROR_TYPE extra, so LVLShowError reads its default 0 and
		// shows the error dialog for every notification type.
		Intent notificationIntent = new Intent(mContext, LVLShowError.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		// The channel id passed here must stay equal to NOTIFICATION_CHANNEL_ID above, or the
		// notification is posted to a channel that was never created.
		Notification notification = notificationBuilder
				.setContentIntent(contentIntent).setSmallIcon(R.drawable.hw_notify)
				.setTicker(strTicker).setWhen(when).setAutoCancel(true)
				.setContentTitle(strStauts).setContentText(strContent)
				.setChannelId("freewriter_channel_01").build();

		systemService.notify(STATUSBAR_NOTIF_ID, notification);
	}

	/**
	 * Error and disconnect show the same body text; any other type shows an empty toast.
	 */
	private void ShowToastDlg(int pDialogType) {
		String strShow = "";
		switch (pDialogType) {
		case DIALOG_ID_LVL_ERROR:
			strShow = mContext.getResources().getString(
					R.string.ids_lvl_dialog_unlicensed_error_body);
			break;
		case DIALOG_ID_LVL_DISCARD:
			strShow = mContext.getResources().getString(
					R.string.ids_lvl_dialog_unlicensed_body);
			break;
		case DIALOG_ID_LVL_DISCONNECT:
			strShow = mContext.getResources().getString(
					R.string.ids_lvl_dialog_unlicensed_error_body);
			break;
		}
		Toast.makeText(mContext, strShow, Toast.LENGTH_LONG).show();

	}

	/**
	 * Both flags are reset before the account scan so that callers polling mbCheckfinish see a
	 * check in progress.
	 */
	public void checkLVL() {
        PPLog.debugLog(TAG, "checkLVL");
		mbCheckfinish = false;
		mbLVLCheckOK = false;

		// Try to make sure the device has a Google account.
		boolean isGoogleAccountExist = false;
		Account[] pAccounts = AccountManager.get(mContext).getAccounts();
		for (Account account : pAccounts) {
			// Lowercasing lets mixed-case types match, e.g. an account type of "com.google"
			// matches while "com.example" does not.
			String pTypeString = account.type.toLowerCase();
			if (pTypeString.contains(Const.GOOGLE_ACCOUNT_TYPE)) {
				isGoogleAccountExist = true;
				break;
			}
		}

		if (isGoogleAccountExist == true) {
			// Check the LVL only when had one account at least.
			exeLVLThread();
		} else {
			// With no matching account, the failure callback runs right here on the calling thread
			// instead of on a worker thread.
			mLicenseCheckerCallback.connectFailed();
		}
	}

	/**
	 * Starts a new thread on every call, including each re-run from allow.
	 */
	private void exeLVLThread() {
		if (myDialog != null) {
			myDialog.dismiss();
		}

		Thread myLVLThread = new Thread() {
			@Override
			public void run() {
				try {
					PPLog.debugLog(TAG, "mLicenseCheckerCallback = " + mLicenseCheckerCallback);
					mChecker.checkAccess(mLicenseCheckerCallback);
				} catch (Exception e) {
					PPLog.releaseLog(TAG, e.getMessage(), e);

					if (myDialog != null) {
						myDialog.dismiss();
					}
					myFinish();
				}
			}
		};
		myLVLThread.start();
	}

	/**
	 * Receives the licensing verdict; each handler sets mbCheckfinish before doing its other work.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow() {
			PPLog.releaseLog(TAG, "allow");
			mbCheckfinish = true;

			String deviceId = Settings.Secure.getString(
					mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			SharedPreferences pPrefs = mContext.getSharedPreferences(
					"com.android.vending.licensing.ServerManagedPolicy", Context.MODE_PRIVATE);
			mPreferences = new PreferenceObfuscator(pPrefs,
					new AESObfuscator(SALT, mContext.getPackageName(),
							deviceId));

			String strValue = mPreferences.getString("applicationpackagename",
					"");

			// The package name read back must equal this app's package, ignoring case, for the
			// license to be accepted and stored as valid (1).
			if (mContext.getPackageName().compareToIgnoreCase(strValue) == 0) {
				if (myDialog != null) {
					myDialog.dismiss();
				}
				mbLVLCheckOK = true;
				com.zenvetia.ime.freewriter.preference.Settings.setLVLValid(mContext, 1);
				myFinish();
			} else {
				// A missing or different value starts another check, so allow can run repeatedly
				// until the stored name matches.
				exeLVLThread();
			}
		}

		/**
		 * Unlike dontAllow and connectFailed, leaves the stored license value in Settings
		 * unchanged.
		 */
		public void applicationError(ApplicationErrorCode errorCode) {
			PPLog.releaseLog(TAG, "applicationError");
			mbCheckfinish = true;
			mbLVLCheckOK = false;

			if (myDialog != null) {
				myDialog.dismiss();
			}
			ShowStatusBar(DIALOG_ID_LVL_ERROR);
			ShowToastDlg(DIALOG_ID_LVL_ERROR);
			myFinish();
		}

		/**
		 * Stores 0 as the license value, then warns with the unlicensed notification and toast.
		 */
		public void dontAllow() {
            PPLog.releaseLog(TAG, "dontAllow");
			mbCheckfinish = true;
			mbLVLCheckOK = false;
			if (myDialog != null) {
				myDialog.dismiss();
			}

			com.zenvetia.ime.freewriter.preference.Settings.setLVLValid(mContext, 0);
			ShowStatusBar(DIALOG_ID_LVL_DISCARD);
			ShowToastDlg(DIALOG_ID_LVL_DISCARD);
			myFinish();
		}

		/**
		 * Also reached directly from checkLVL when the device has no Google account.
		 */
		public void connectFailed() {
			PPLog.debugLog(TAG, "connectFailed");
			mbCheckfinish = true;
			mbLVLCheckOK = false;
			if (myDialog != null) {
				myDialog.dismiss();
			}

			com.zenvetia.ime.freewriter.preference.Settings.setLVLValid(mContext, 0);
			ShowStatusBar(DIALOG_ID_LVL_DISCONNECT);
			ShowToastDlg(DIALOG_ID_LVL_DISCONNECT);
			myFinish();
		}
	}
}
