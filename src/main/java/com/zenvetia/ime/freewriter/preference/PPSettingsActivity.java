/*
 * Hosts the keyboard's settings screen, inflated from an XML preference resource and wired to
 * Settings, HWSettings and license checks. onCreate binds listeners and fills summaries, and
 * onResume rebuilds the input-method summary and runs the Google-account and license checks.
 * License outcomes come back as a local broadcast or an activity result and become mHandler
 * messages. Those messages update the license fields in Settings, Const.isLiteVersion and the
 * unlock entry. The feedback entry gathers settings, device data and permission states into an
 * email intent with attachments, and the checkbox states are written back to Settings in onPause.
 */
package com.zenvetia.ime.freewriter.preference;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.License_register;
import com.zenvetia.ime.freewriter.LiteChecker;
import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.PermissionHelper;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.manual.HelpActivity;
import com.zenvetia.manual.PrivacyPolicyActivity;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PPSettingsActivity extends PreferenceActivity implements OnRequestPermissionsResultCallback {
	private static final boolean UI_MODE_ENABLE = false;
	private static final boolean AUDIO_ENABLE = false;
	private static String TAG = "PPSettingsActivity";

	private CheckBoxPreference mKeySoundPref = null;
	/**
	 * Static, so every instance of this activity shares it and each onCreate rebinds it from the
	 * current preference screen.
	 */
	private static CheckBoxPreference mAutoSpacePref = null;
	private static CheckBoxPreference mContactsSearchPref = null;

	private Preference mInputMethodPref = null;
	private ListPreference mVibratePref = null;
	private ListPreference mUIModePref = null;
	private ListPreference mKeyboardStylePref = null;
	/**
	 * Created lazily by createPermissionSilencePromptDialog; showPermissionSilencePrompt checks
	 * isShowing on it so that only one prompt is up at a time.
	 */
	private AlertDialog mPermissionSilenceDialog;

	/**
	 * Intent extra key holding a crash-log file path; onCreate opens the crash report dialog only
	 * when this extra is present and non-empty.
	 */
	public final static String CRASH_REPORT = "IME_CRASH_REPORT";
	private AlertDialog mCrashReportDialog = null;
	/**
	 * Set true once GET_ACCOUNTS is granted in onCreate or has been requested from onResume. After
	 * that, a later resume with the permission still missing shows the silence prompt instead of
	 * asking again.
	 */
	private boolean mBoolConfirmOnce = false;

	private static final int DLG_ABOUT = 1004;
	private static final int REQUEST_CODE_FOR_UNLOCK = 10001;

	private final boolean mIsEnableCheck = true;

    /**
     * Applies license outcomes on the thread that built the activity. Each case changes Settings
     * and Const.isLiteVersion first and then calls updateUnlockPref, because that method reads
     * both to pick the label and enabled state. Codes other than 28, 101, 103 and 106 are ignored.
     */
    public Handler mHandler = new Handler() {
		public void handleMessage(Message aMessage) {
			PPLog.debugLog("Payment2025", "******** aMessage.what=" + aMessage.what);
			switch( aMessage.what ) {
			    case 28:
					PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");
					break;
				case 101:
					PPLog.debugLog(TAG, "Setting Page, check billing / activation total fail, change to Lite version");
					// Code 101 comes from handlePurchaseResult when the broadcast reports no
					// premium purchase; the unlock entry stays clickable so the user can try
					// again.
					Const.isLiteVersion = true;
					updateUnlockPref();
					mUnlockPref.setEnabled(true);
					break;

				case 103:
					PPLog.debugLog("Payment2025", "******** MSG_IS_PAID_VERSION : 這是正式版, 所以可以使用所有的正式版功能");

					AccountManager accountManager = AccountManager.get(PPSettingsActivity.this);
					// Only the first Google account is used, stored upper-cased. If the device has
					// none, the stored account is left unchanged.
					Account[] eMailAccounts = accountManager.getAccountsByType("com.google");

					if (eMailAccounts != null && eMailAccounts.length > 0) {
						PPLog.debugLog(TAG, "eMailAccounts[0]=" + eMailAccounts[0].name);
						String strAccount = eMailAccounts[0].name.toUpperCase();
						Settings.setAccount(PPSettingsActivity.this, strAccount);
					}

					// Resets the evaluation count and stores mode 4, which updateUnlockPref shows
					// with the purchase label. It also records the activation date from
					// Utility.getActivationDateInfo.
					Settings.setEvaluationCount(PPSettingsActivity.this, 0);
					Settings.setActiveLicenseMode(PPSettingsActivity.this, 4);
					Const.isLiteVersion = false;
					Settings.setCurrentDate(PPSettingsActivity.this, Utility.getActivationDateInfo());

					updateUnlockPref();
					mUnlockPref.setEnabled(false);
					break;

				case 106:
					PPLog.debugLog(TAG, "******** MSG_IS_REGISTERED_VERSION : 這是啟動碼版本, 所以可以使用所有的正式版功能");

					// Code 106 is sent by onActivityResult after the activation-code screen
					// returns RESULT_OK; it stores mode 1, which updateUnlockPref shows with the
					// activation-code label.
					Settings.setEvaluationCount(PPSettingsActivity.this, 0);
					Settings.setActiveLicenseMode(PPSettingsActivity.this, 1);

					Const.isLiteVersion = false;

					updateUnlockPref();
					mUnlockPref.setEnabled(false);
					break;
			}
		}
	};

	/**
	 * Lite shows the "not yet" label and stays clickable. Not Lite with mode 4 or 1 shows the
	 * matching label and is disabled. Not Lite with any other mode shows only the prefix and stays
	 * clickable. For example, non-Lite with mode 4 gives "<summary> : <unlocked by purchase>",
	 * disabled. The Settings instance is taken and released inside this call.
	 */
	private void updateUnlockPref() {
		Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
		int activeLicenseMode = Settings.getActiveLicenseMode(this);
		
		String s = getString(R.string.setting_ac_summary) + " : ";
		mUnlockPref.setEnabled(true);

		if ( false == Const.isLiteVersion ) {
			if (activeLicenseMode == 4) {
				s += getString(R.string.unlocked_by_purchase);
				mUnlockPref.setEnabled(false);
			} else if (activeLicenseMode == 1) {
				s += getString(R.string.unlocked_by_activation_code);
				mUnlockPref.setEnabled(false);
			}
		} else {
			s += getString(R.string.unlocked_not_yet);
		}

		mUnlockPref.setSummary(s);

		Settings.releaseInstance();
	}

	/**
	 * Static and shared across instances; onCreate reassigns it from the preference screen before
	 * any handler message or updateUnlockPref call can touch it.
	 */
	private static Preference mUnlockPref;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The write-storage request comes only from the feedback entry. Granting it resumes that
		// send with no extra attachment, while a denial shows a toast naming the app and sends
		// nothing.
		if ( Const.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE == requestCode ) {
			if ( grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0] ) {
				sendFeedback( PPSettingsActivity.this, null );
			} else {
				if ( !isFinishing() ) {
					Toast.makeText(getApplicationContext(),
							String.format(getString(R.string.PermissionRequestContentExternalStorageWrite),
									Utility.getAPPName(getApplicationContext())), Toast.LENGTH_LONG).show();
				}
			}
		} else if (Const.MY_PERMISSIONS_REQUEST_READ_CONTACTS == requestCode) {
			// A READ_CONTACTS denial turns contacts search off both in Settings and on the
			// checkbox, so the setting never stays on without the permission. Only the first grant
			// result is tested.
			if (grantResults.length > 0) {
				for (String permission : permissions) {
					if (Manifest.permission.READ_CONTACTS.equalsIgnoreCase(permission)) {
						if (PackageManager.PERMISSION_DENIED == grantResults[0]) {
							Settings.setContactsSearch(false);
							mContactsSearchPref.setChecked(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the handwriting settings screen; it is attached only when the handwriting entry exists
	 * in the inflated screen.
	 */
	private final class PPHWPreferenceClickListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent();
			intent.setClass(PPSettingsActivity.this.getApplicationContext(), PPHWSettingsActivity.class);
			startActivity(intent);
			return true;
		}

	}

	/**
	 * Unknown values fall back to index 0. For example, "15" gives 0 and the first title, while
	 * "40" gives 3. A non-numeric string makes Integer.parseInt throw NumberFormatException.
	 */
	private int getVibratePrefIndex(String vibrateString) {
		int index = 0;

		//	maps the stored vibrate value (0, 10, 25, 40) to its title index
		switch (Integer.parseInt(vibrateString)) {
		case 0:
			index = 0;
			break;
		case 10:
			index = 1;
			break;
		case 25:
			index = 2;
			break;
		case 40:
			index = 3;
			break;
		}

		return index;
	}

	private final class PPAboutPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			showDialog(DLG_ABOUT);
			return true;
		}
	}

	/**
	 * Returns false, so the preference framework still treats the click as unhandled after the
	 * unlock chooser has run.
	 */
	private final class PPUnlockPrefOnPreferenceClickListener implements OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			createListPreferenceDialog();
			return false;
		}
	}
	
	private final class PPPrivacyPolicyPrefOnPreferenceClickListener implements OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent();
			intent.setClass(PPSettingsActivity.this, PrivacyPolicyActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}
	}
	
	private final class PPHelpPrefOnPreferenceClickListener implements OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent();
			intent.setClass(PPSettingsActivity.this, HelpActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}
	}

	/**
	 * Below API 33 the write-storage permission is requested first and the click returns false.
	 * onRequestPermissionsResult then calls sendFeedback once the permission is granted, and on
	 * newer systems the feedback is sent at once.
	 */
	private final class PPFeedbackPrefOnPreferenceClickListener implements OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission( PPSettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
		        PermissionHelper.requestPermissions( PPSettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, getString(R.string.criticalPermissionRequest), String.format(getString(R.string.PermissionRequestContentExternalStorageWrite), Utility.getAPPName(PPSettingsActivity.this)), R.drawable.hw_notify, new String[]{String.format(getString(R.string.promptWithoutExternalStoragePermission), Utility.getAPPName(PPSettingsActivity.this))} );
                return false;
            } else {
                return sendFeedback( PPSettingsActivity.this, null );
            }
		}
	}

	/**
	 * The new value is the list entry's value string, parsed as the style index. updateWidgets
	 * then looks that index up in settings_keyboard_style_list for the summary, so the values must
	 * stay inside that array's range.
	 */
	private final class PPKeyboardStyleOnPreferenceChangeListener implements OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			int index = Integer.parseInt((String) newValue);

			Settings.setUIStyle(PPSettingsActivity.this, index);
			updateWidgets();
			return true;
		}
	}

	private final class PPUIModeOnPreferenceChangeListener implements OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Settings.setUIMode(Integer.parseInt((String) newValue));
			updateWidgets();
			return true;
		}
	}

    /**
     * Only an off-to-on change without READ_CONTACTS triggers a request, and the checkbox is
     * allowed to turn on while it waits. An on-to-off change clears the setting at once; turning
     * it on is stored later by updateWidgets or onPause.
     */
    private final class PPContactsSearchOnPreferenceChangeListener implements OnPreferenceChangeListener {


        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

            if ( false == checkBoxPreference.isChecked() && (Boolean) newValue ) {
                if ( ContextCompat.checkSelfPermission( PPSettingsActivity.this, Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED ) {
                    PermissionHelper.requestPermissions( PPSettingsActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, Const.MY_PERMISSIONS_REQUEST_READ_CONTACTS, getString(R.string.buttonTitlePermissionGranted), getString(R.string.buttonTitlePermissionDenied), R.drawable.hw_notify, new String[]{String.format(getString(R.string.promptWithoutReadContactsPermission), Utility.getAPPName(PPSettingsActivity.this))} );
                }
            } else if ( true == checkBoxPreference.isChecked() && false == (Boolean) newValue ) {
                Settings.setContactsSearch(false);
            }

            return true;
        }

    }

    private final class PPOnInputMethodClickedListener implements OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {

			Intent intent = new Intent();
			intent.setClass(PPSettingsActivity.this.getApplicationContext(), InputMethodSettingActivity.class);
			startActivity(intent);

			return true;
		}
	}

	/**
	 * Reads mInputMethodPref, which onResume assigns, so it relies on onResume having run.
	 * sZipPathName is an optional extra attachment, and null or empty skips it. The return value
	 * is whatever generateLogFile returned, set to true once any send intent can be resolved.
	 */
	public boolean sendFeedback(Context context, String sZipPathName ) {
		LogCollector collector = new LogCollector( PPSettingsActivity.this );
		collector.collect();

		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
        String apkPkgName = "";
        apkPkgName = getPackageName();

        final String osVersionCode = Build.VERSION.SDK;
        final String osVersion = Build.VERSION.RELEASE;

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;
        // Diagonal in inches from pixels divided by dpi. For example, 1080x2400 at 400 dpi on both
        // axes gives 2.7 and 6.0, and sqrt(7.29 + 36) is about 6.58.
        double width = widthPixels / xdpi;
        double height = heightPixels / ydpi;
        double screenInches = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
        int densityDpi = dm.densityDpi;

		String strMechanism;
		strMechanism = getString(R.string.setting_pp_ime_feedback_summary);

		strMechanism = strMechanism + mKeySoundPref.getTitle() + ": " + mKeySoundPref.isChecked() + "\n";
		strMechanism = strMechanism + mVibratePref.getTitle() + ": " + mVibratePref.getSummary() + "\n";
		strMechanism = strMechanism + mAutoSpacePref.getTitle() + ": " + mAutoSpacePref.isChecked() + "\n";
		strMechanism = strMechanism + mContactsSearchPref.getTitle() + ": " + mContactsSearchPref.isChecked() + "\n";

		String[] strArrayFullScreenModeList = getResources().getStringArray(R.array.setting_fullscreen_mode_list);
		String[] strArrayGridModeList = getResources().getStringArray(R.array.setting_grid_mode_list);

		// Indexes the grid and full-screen arrays with HWSettings modes, so those modes must stay
		// inside the arrays' bounds.
		strMechanism = strMechanism + getString(R.string.setting_handwriting_grid_recog_title) + ": " + strArrayGridModeList[HWSettings.getWritingPadMode()] + "\n";
		strMechanism = strMechanism + getString(R.string.setting_handwriting_multi_recog_title) + ": " + strArrayFullScreenModeList[HWSettings.getFullScreenMode()] + "\n";
		strMechanism = strMechanism + mInputMethodPref.getTitle() + ": " + mInputMethodPref.getSummary();

		if ( true ) {
			strMechanism += "\n\n" +  "App PackageName: " + apkPkgName + "\n" ; // App PackageName
			strMechanism += "OS version Code: " + osVersionCode + "\n"; // OS version Code
			strMechanism += "OS version Release: " + osVersion + "\n";  // OS version Release
			strMechanism += "model: " + model + "\n"; // model
			strMechanism += "manufacturer: " + manufacturer + "\n";  // manufacturer
			strMechanism += "screenInches: " + screenInches + "\n"; // screenInches
			strMechanism += "dpi: " + densityDpi + "\n"; // dpi
		}

		strMechanism += "Use FullScreen HandWriteInput? " + Settings.getUseFullScreen(this) + "\n";

		boolean permissionAccounts = (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
		boolean permissionRecordAudio = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
		boolean permissionWriteExternalStorage = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		boolean permissionReadContacts = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);

		strMechanism += "Access Accounts : ";
		if ( permissionAccounts ) {
			strMechanism += "granted\n";
		} else {
			strMechanism += "denied\n";
		}

		strMechanism += "Voice Input : ";
		if ( permissionRecordAudio ) {
			strMechanism += "granted\n";
		} else {
			strMechanism += "denied\n";
		}

		strMechanism += "Write External Storage : ";
		if ( permissionWriteExternalStorage ) {
			strMechanism += "granted\n";
		} else {
			strMechanism += "denied\n";
		}

		strMechanism += "Read Contacts : ";
		if ( permissionReadContacts ) {
			strMechanism += "granted\n";
		} else {
			strMechanism += "denied\n";
		}

		// License details are added only for builds whose package name contains that string, and
		// the evaluation count appears only while in Lite mode.
		if( getPackageName().contains("com.zenvetia.ime.freewriter.play") ) {
			strMechanism += "\n is Lite Version ? " + Const.isLiteVersion;
			strMechanism += "\n register Account = " + Settings.getAccount(PPSettingsActivity.this);
			strMechanism += "\n register Date = " + Settings.getCurrentDate(PPSettingsActivity.this);
			strMechanism += "\n register Mode = " + Settings.getActiveLicenseMode(PPSettingsActivity.this);

			if ( Const.isLiteVersion ) {
				strMechanism += "\n Used Evaluation Count = " + Settings.getEvaluationCount(PPSettingsActivity.this);
			}
		}

		PackageInfo pInfo = null;
		ApplicationInfo appinfo = null;

		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appinfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		String strBuild = Integer.toString(pInfo.versionCode);
		String build_time = Utility.getBuildTime(PPSettingsActivity.this);
		String name = (String) getPackageManager().getApplicationLabel(appinfo);

		// get System Date Time
		String systime = (String) DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date(System.currentTimeMillis()));

		String appName = "appName: " + name + " appVersion: " + version + "." + build_time + "." + strBuild + " date: "
						+ systime;

		String recipientList = getString(R.string.setting_pp_ime_feedback_email);
		String[] recipients = new String[1];
		recipients[0] = recipientList;

		boolean boolResult = true;

		// Turns the "yyyy-MM-dd hh:mm:ss" text into "yyyyMMdd_hhmmss", so it can serve as a file
		// name with no spaces or colons.
		String strTime = systime.replace(" ", "_");
		strTime = strTime.replace(":", "");
		strTime = strTime.replace("-", "");

		// write the collected log to a text file
		String sFileName = context.getObbDir() + File.separator + strTime + ".txt";
		String sPreface =  "Preface" + '\n' + "Preface line 2" ;

		boolResult = collector.generateLogFile( sPreface, sFileName );

		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName);

		ArrayList<Uri> uris = new ArrayList<Uri>();

		// The extra file is attached only when it exists. A FileProvider failure here is not
		// caught, unlike for the log file below, where an exception just leaves that attachment
		// out.
		if ( null != sZipPathName && !sZipPathName.isEmpty()) {
			File attachFile = new File(sZipPathName);
			if (attachFile != null && attachFile.exists()) {
				Uri uri = FileProvider.getUriForFile(this, "com.zenvetia.ime.freewriter.play.provider", attachFile);
				uris.add(uri);
			}
		}

		if ( null != sFileName && !sFileName.isEmpty()) {
			File attachFile = new File(sFileName);
			if (attachFile.exists()) {
				try {
					Uri uri = FileProvider.getUriForFile(this, "com.zenvetia.ime.freewriter.play.provider", attachFile);
					uris.add(uri);
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}

		if ( false == uris.isEmpty() ) {
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		emailIntent.putExtra(Intent.EXTRA_TEXT, (CharSequence) strMechanism);

		emailIntent.setType("text/plain");    // Define the type
		emailIntent.setPackage("com.google.android.gm");    // prefer Gmail
		emailIntent.setType("*/*");
		emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

		// Step 1 try invoke intent via Google mail
		if (Utility.isIntentAvailable(context, emailIntent))
		{
			context.startActivity(Intent.createChooser(emailIntent, null)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			boolResult = true;
		} else {
			emailIntent.setPackage( null );    // allow any app
			// Step 2. try invoke other email app.
			if (Utility.isIntentAvailable(context, emailIntent))
			{
                context.startActivity(Intent.createChooser(emailIntent, null)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                boolResult = true;
			}
		}

		// Reached only when generateLogFile returned false and neither chooser attempt found a
		// handler. It sends a plain ACTION_SEND with text and no attachments, started only if some
		// activity resolves it.
		if (!boolResult) // fall back to a plain send intent
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipientList});
			intent.putExtra(Intent.EXTRA_SUBJECT, appName);
			intent.putExtra(Intent.EXTRA_TEXT, strMechanism);
			intent.setType("text/plain");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager packageManager = getPackageManager();
            final boolean isIntentSafe = null != packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if ( isIntentSafe ) {
                startActivity(intent);
            }
			boolResult = true;
		}

		return boolResult;
	}

	/**
	 * Without a Google account it shows a warning and opens the account settings, as long as the
	 * activity is not finishing. Otherwise it starts an in-app purchase check through LiteChecker.
	 */
	private void initBilling() {
        if (!Utility.isExistGoogleAccount(this)) {
            if (!isFinishing()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_no_google_account_warning), Toast.LENGTH_LONG).show();
                Utility.invokeAccountSettingActivity(this);
            }
        } else {
			LiteChecker mChecker = new LiteChecker(this);
			mChecker.checkIAPLicense(true);
		}
	}

	/**
	 * The result comes back in onActivityResult under REQUEST_CODE_FOR_UNLOCK.
	 */
	private void invoke_activation() {
		Intent intent = new Intent();
		intent.setClass(this, License_register.class);
		startActivityForResult(intent, REQUEST_CODE_FOR_UNLOCK);
	}

	private void createListPreferenceDialog() {
		// Mechanism 3 offers both paths in a list dialog: item 0 opens activation and item 1
		// starts billing. Mechanism 2 opens activation only, mechanism 1 starts billing only, and
		// any other value does nothing.
		int mechanismType = Utility.getLicenseCheckMechanism(this);

        if (mechanismType == 3) {
            String[] items = getResources().getStringArray(R.array.unlock_mechanism_choice);

            AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(this);
            alertDialogBuilder1.setCancelable(true);
            alertDialogBuilder1.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0: {
                            invoke_activation();
                            break;
                        }
                        case 1: {
                            initBilling();
                            break;
                        }
                    }
                }
            });
            AlertDialog alertDialog = alertDialogBuilder1.create();
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } else if (mechanismType == 2) {
            invoke_activation();
        } else if (mechanismType == 1) {
            initBilling();
        }
	}

	/**
	 * Written by purchaseReceiver just before handlePurchaseResult reads it.
	 */
	private boolean mIsPremium = false;


	/**
	 * Turns the purchase flag into message 103 when premium and 101 when not. The message is
	 * queued on mHandler instead of being applied inline.
	 */
	private void handlePurchaseResult() {
		Message msg;

		msg = new Message();

		if (!mIsPremium) {
			msg.what = 101;
		} else {
			msg.what = 103;
		}

		mHandler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PPLog.debugLog("Payment2025", "onActivityResult requestCode=" + requestCode);
		PPLog.debugLog("Payment2025", "onActivityResult resultCode=" + resultCode);

		// Request code 104 is the account picker started from onResume. Picking an account
		// rechecks the purchase and refreshes the unlock entry, and backing out of the picker
		// closes the settings screen.
		if (requestCode == 104) {
			if (resultCode == Activity.RESULT_OK) {
				PPLog.debugLog("Payment2025", "data = " + data);

				LiteChecker mChecker = new LiteChecker(this);
				mChecker.checkIAPLicense(true);
				updateUnlockPref();
			} else {
				finish();
			}

		} else if (requestCode == REQUEST_CODE_FOR_UNLOCK) {
			if (resultCode == Activity.RESULT_OK) {
				mHandler.sendEmptyMessage(106);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Listens for the purchase-check action and reads "is_premium", which defaults to false when
	 * the extra is missing, so a bare broadcast counts as not premium.
	 */
	private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("com.zenvetia.freewriter.billing.ACTION_CHECK_PURCHASE".equals(intent.getAction())) {
				mIsPremium = intent.getBooleanExtra("is_premium", false);
				handlePurchaseResult();
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenvetia.freewriter.billing.ACTION_CHECK_PURCHASE");

		// Registered as not exported, so only broadcasts from this app or the system reach it.
		// onDestroy unregisters it.
		registerReceiver(purchaseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		addPreferencesFromResource(R.xml.settings);

		// On API 35 and newer, the decor view is padded by the system-bar insets so content is not
		// drawn under the bars. The insets are then consumed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM )
			ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, insets) -> {
                Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);

                return WindowInsetsCompat.CONSUMED;
            });

		Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
		Settings.releaseInstance();

		mBoolConfirmOnce = false;

		// When GET_ACCOUNTS is missing, the request is made here without setting mBoolConfirmOnce.
		// The first resume without an account may therefore ask again before the silence prompt is
		// ever used.
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.GET_ACCOUNTS ) == PackageManager.PERMISSION_GRANTED ) {
			mBoolConfirmOnce = true;
		} else {
			PermissionHelper.requestPermissions( PPSettingsActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, 103, getString(R.string.buttonTitlePermissionGranted), getString(R.string.buttonTitlePermissionDenied), R.drawable.hw_notify, new String[]{String.format(getString(R.string.promptWithoutGetAccountsPermission), Utility.getAPPName(this) )} );
		}

		PreferenceScreen root = this.getPreferenceScreen();

		mKeySoundPref = (CheckBoxPreference) root.findPreference(getString(R.string.setting_sound_key));
		mVibratePref = (ListPreference) root.findPreference(getString(R.string.setting_vibrate_key));

		HWPreference hwPref = (HWPreference) root.findPreference(getString(R.string.setting_handwriting_key));
		if (null != hwPref)
			hwPref.setOnPreferenceClickListener(new PPHWPreferenceClickListener());

		// The summary is set here from the stored value because the list does not show its choice
		// by itself. The listener below repeats the same lookup for each new value.
		int index = getVibratePrefIndex(String.valueOf(mVibratePref.getValue()));
		String[] vibrateTitles = getResources().getStringArray(R.array.array_vibrate_title);

		mVibratePref.setSummary(vibrateTitles[index]);
		mVibratePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int index = getVibratePrefIndex(String.valueOf(newValue));

				String[] vibrateTitles = getResources().getStringArray(R.array.array_vibrate_title);

				preference.setSummary(vibrateTitles[index]);
				// Stores the raw value string, for example "25", not the index.
				Settings.setVibrate(getApplicationContext(), String.valueOf(newValue));
				return true;
			}
		});

		//////////////////////////////////////////////////////
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Removes the "-[]" marker from the version name and appends build time and version code.
		// For example, versionName "5.2-[]" with code 120 becomes "5.2.<build time>.120".
		String version = pInfo.versionName.replace("-[]", "");
		String strBuild = Integer.toString(pInfo.versionCode);

		String build_time = Utility.getBuildTime(PPSettingsActivity.this);
		version = version + "." + build_time + "." + strBuild;

		//////////////////////////////////////////////////////
		// Setting up Each Item's information
		//////////////////////////////////////////////////////
		String about_summary = String.format(getString(R.string.setting_pp_ime_about_summary), version);

		Preference aboutPref = root.findPreference(getString(R.string.setting_pp_ime_about_key));
		aboutPref.setSummary(about_summary);
		aboutPref.setOnPreferenceClickListener(new PPAboutPrefOnPreferenceClickListener());

		mUnlockPref = root.findPreference(getString(R.string.setting_ac_key));

		// Official builds drop the unlock entry from the help category. Other builds keep it,
		// disable it when already unlocked by mode 4 or 1, and attach the chooser listener.
		if ( Utility.getApplicationVersionInfo( this ) == Const.FREEWRITER_OFFICIAL ) {
			PreferenceCategory helpCategory = (PreferenceCategory) root.findPreference(getString(R.string.setting_help_title));

			if ( null != helpCategory )
				helpCategory.removePreference(mUnlockPref);
		} else {
			if ( false == Const.isLiteVersion ) {
				int usingMode = Settings.getActiveLicenseMode(this);

				if (usingMode == 4 || usingMode == 1) {
					mUnlockPref.setEnabled(false);
				}
			}

			mUnlockPref.setOnPreferenceClickListener(new PPUnlockPrefOnPreferenceClickListener());
		}
		
		Preference privacypolicyPref = root.findPreference(getString(R.string.setting_privacy_policy_key));
		privacypolicyPref.setOnPreferenceClickListener(new PPPrivacyPolicyPrefOnPreferenceClickListener());
		
		Preference helpPref = root.findPreference(getString(R.string.setting_pp_ime_help_key));
		helpPref.setOnPreferenceClickListener(new PPHelpPrefOnPreferenceClickListener());

		Preference feedbackPref = root.findPreference(getString(R.string.setting_pp_ime_feedback_key));
		feedbackPref.setOnPreferenceClickListener(new PPFeedbackPrefOnPreferenceClickListener());

		mKeyboardStylePref = (ListPreference) root.findPreference(getString(R.string.setting_pp_ime_keyboard_style_key));
		mKeyboardStylePref.setOnPreferenceChangeListener(new PPKeyboardStyleOnPreferenceChangeListener());

		// This Settings instance stays open for the screen's lifetime and is released in
		// onDestroy, after onPause has written it back.
		Settings.getInstance(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

		Settings.setLocaleSetting(getResources().getConfiguration().locale.getCountry());

		// Removes the handwriting and unlock entries if their attached intents resolve to no
		// activity.
		updatePreference(root, getString(R.string.setting_handwriting_key));

		updatePreference(root, getString(R.string.setting_ac_key));

		mKeySoundPref.setChecked(Settings.getKeySound(getApplicationContext()));

		mAutoSpacePref = (CheckBoxPreference) root.findPreference(getString(R.string.setting_space_key));
		mAutoSpacePref.setChecked(Settings.getAutoSpace(getApplicationContext()));

        mContactsSearchPref = (CheckBoxPreference) root.findPreference(getString(R.string.setting_contacts_search_key));
        mContactsSearchPref.setChecked(Settings.getContactsSearch(getApplicationContext()));
        mContactsSearchPref.setOnPreferenceChangeListener(new PPContactsSearchOnPreferenceChangeListener());

		updateWidgets();

		// A crash-log path handed in through CRASH_REPORT shows the send-or-discard dialog as soon
		// as the screen is built.
		if (null != getIntent()) {
			String strExtraLogPath = getIntent().getStringExtra(CRASH_REPORT);
			Log.i("Dev20260108", "strExtraLogPath=" + strExtraLogPath);

			if (null != strExtraLogPath && !strExtraLogPath.isEmpty())
				showCrashReportDialog(PPSettingsActivity.this, strExtraLogPath);
		}
	}

	/**
	 * Sending attaches the log at strExtraLogPath through sendFeedback. Declining or cancelling
	 * deletes that file instead. Every path closes the dialog, clears mCrashReportDialog and
	 * finishes the activity.
	 */
	private void showCrashReportDialog(Context aContext, String strExtraLogPath) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(aContext);
		dialogBuilder.setTitle(R.string.com_crashlytics_CrashSubmissionPromptTitle);
		dialogBuilder.setMessage(R.string.com_crashlytics_CrashSubmissionPromptMessage);
		dialogBuilder.setPositiveButton(R.string.com_crashlytics_CrashSubmissionSendTitle,
									    new DialogInterface.OnClickListener() {
									    	@Override
									    	public void onClick(DialogInterface dialog, int which) {
									    		sendFeedback( PPSettingsActivity.this, strExtraLogPath );
									    		dialog.dismiss();
									    		mCrashReportDialog = null;

									    		finish();
									    	}
									    });

		dialogBuilder.setNegativeButton(R.string.com_crashlytics_CrashSubmissionCancelTitle,
										new DialogInterface.OnClickListener() {
			                                public void onClick(DialogInterface dialog, int which) {
			                                	// 刪除未回報的記錄檔
			                                	File delFile = new File(strExtraLogPath);
			                                	if ( delFile.exists() ) {
			                                		boolean delSucceed = delFile.delete();
			                                		Log.d(TAG, "不回報, 檔案刪除結果 = " + delSucceed);
			                                	}

			                                	dialog.dismiss();
			                                	mCrashReportDialog = null;

    	    		                            finish();
			                                }
			                            });

		// Back or an outside tap leads here, and it is treated the same as declining, so the
		// unsent log is removed.
		dialogBuilder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//Dialog 圖形介面被取消時執行此行
           	 	// 刪除未回報的記錄檔
           	 	File delFile = new File(strExtraLogPath);
           	 	if ( delFile.exists() ) {
           	 		boolean delSucceed = delFile.delete();
           	 		Log.d(TAG, "不回報, 檔案刪除結果 = " + delSucceed);
           	 	}

           	 	dialog.dismiss();
           	 	mCrashReportDialog = null;
				finish();
			}
        });

		mCrashReportDialog = dialogBuilder.create();
		mCrashReportDialog.show();
	}

	@Override
	protected void onDestroy() {
		Settings.releaseInstance();
		super.onDestroy();

		unregisterReceiver(purchaseReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The checkbox values go into Settings before writeBack, so they are included in what gets
		// written.
		Settings.setKeySound(this,
				mKeySoundPref.isChecked());

		Settings.setAutoSpace(mAutoSpacePref.isChecked());

        Settings.setContactsSearch(mContactsSearchPref.isChecked());
		
		Settings.writeBack();
	}

	/**
	 * Returns -1 when the current value is not one of the entry values.
	 */
	private int getListPrefNumber(ListPreference pref) {
		return pref.findIndexOfValue(pref.getValue());
	}

	/**
	 * Keeps the entry when it has no intent or when its intent resolves to at least one activity.
	 * It is removed only when the intent resolves to none, and a missing key is ignored.
	 */
	public void updatePreference(PreferenceGroup root, String key) {
		Preference pref = root.findPreference(key);

		if (pref == null)
			return;

		Intent intent = pref.getIntent();
		if (intent == null) {
			return;
		}

		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (!list.isEmpty()) {
			return;
		}

		root.removePreference(pref);
	}

	/**
	 * Pushes the current checkbox states into Settings. If contacts search is on without
	 * READ_CONTACTS, it asks again, and a denial turns the option off in
	 * onRequestPermissionsResult. It also refreshes the keyboard-style summary from the stored
	 * style index.
	 */
	private void updateWidgets() {

		mKeySoundPref.setChecked(mKeySoundPref.isChecked());
		mAutoSpacePref.setChecked(mAutoSpacePref.isChecked());
		mContactsSearchPref.setChecked(mContactsSearchPref.isChecked());

		Settings.setAutoSpace(mAutoSpacePref.isChecked());
        Settings.setContactsSearch(mContactsSearchPref.isChecked());

        if ( Settings.getContactsSearch(this) && ContextCompat.checkSelfPermission( this, Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED ) {
            PermissionHelper.requestPermissions( PPSettingsActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, Const.MY_PERMISSIONS_REQUEST_READ_CONTACTS, getString(R.string.buttonTitlePermissionGranted), getString(R.string.buttonTitlePermissionDenied), R.drawable.hw_notify, new String[]{String.format(getString(R.string.promptWithoutReadContactsPermission), Utility.getAPPName(PPSettingsActivity.this))} );
        }

		mKeyboardStylePref.setSummary(String.format(getResources().getString(R.string.setting_pp_ime_keyboard_style_summary), getResources().getStringArray(R.array.settings_keyboard_style_list)[Settings.getUIStyle(this)]));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Loads the enabled input methods when no keyboard has done so in this process; released
		// after updateWidgets below.
		HWSettings.getInstance(this, getWindowManager());

		boolean isJapanLanguage;
		isJapanLanguage = Utility.isJapanEnv(this);

		String strImeSummary;

		// Built from the enabled-input-method flags. For example, outside a Japanese environment
		// with handwriting and Zhuyin on, the summary is English + handwriting + Zhuyin. In a
		// Japanese environment only English, handwriting with its Japanese label and voice can
		// appear.
		strImeSummary = getString(R.string.ime_settings_english);

		if (HWSettings.mEnableHandWriteIM) {

			if (isJapanLanguage) {
				strImeSummary = strImeSummary + " + " + getString(R.string.ime_settings_jpn_handwriting);
			} else {
				strImeSummary = strImeSummary + " + " + getString(R.string.ime_settings_handwriting);
			}
		}

		if ( (false == isJapanLanguage) && (HWSettings.mEnableZhuyinIM) ) {
			strImeSummary = strImeSummary + " + " + getString(R.string.ime_settings_zhuyin);
		}

		if ( (false == isJapanLanguage) && (HWSettings.mEnablePinyinIM) ) {
			strImeSummary = strImeSummary + " + " + getString(R.string.ime_settings_pinyin);
		}

		if ( (false == isJapanLanguage) && (HWSettings.mEnableCangjieIM) ) {
			strImeSummary = strImeSummary + " + " + getString(R.string.ime_settings_cangjie);
		}

		if ( (false == isJapanLanguage) && (HWSettings.mEnableQKCangjieIM) ) {
			strImeSummary = strImeSummary + " + " + getString(R.string.ime_settings_qkcangjie);
		}

		// Voice is listed only when both the setting from InputMethodSettingActivity and the
		// Manager flag are on.
		if ( (InputMethodSettingActivity.getSettingVoiceEnable(this)) && (Manager.Settings_Voice_Enable == true) ) {

			strImeSummary = strImeSummary + " + " + getString(R.string.setting_voice_title);
		}

		// Removes two fixed substrings from the assembled summary.
		strImeSummary = strImeSummary.replaceAll("蒙恬", "");
		strImeSummary = strImeSummary.replaceAll("ZenveTia", "");

		PreferenceScreen rt = this.getPreferenceScreen();
		PPLog.debugLog(TAG, "child preference count = " + rt.getPreferenceCount());
		mInputMethodPref = rt.findPreference(getString(R.string.setting_ime_key));

		mInputMethodPref.setSummary(strImeSummary);
		mInputMethodPref.setOnPreferenceClickListener(new PPOnInputMethodClickedListener());

		updateWidgets();

		HWSettings.releaseInstance();

		// With no Google account on the device, the permission path runs. First comes a request,
		// then on later resumes the silence prompt, and once the permission is granted the account
		// picker is started with request code 104.
		if (AccountManager.get(this).getAccountsByType("com.google").length == 0) {
			String strPermission = "帳號授權的結果 : " + ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
			PPLog.releaseLog( TAG, strPermission);

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				if ( false == mBoolConfirmOnce ) {
					mBoolConfirmOnce = true;

					PermissionHelper.requestPermissions( this, new String[]{Manifest.permission.GET_ACCOUNTS}, 103, getString(R.string.buttonTitlePermissionGranted), getString(R.string.buttonTitlePermissionDenied), R.drawable.hw_notify, new String[]{String.format(getString(R.string.promptWithoutGetAccountsPermission), Utility.getAPPName(PPSettingsActivity.this))} );
				} else {
					showPermissionSilencePrompt();
				}
			} else {
				PPLog.debugLog("Dev20180306", "PPSettingsActivity 調用 AccountPicker");

				Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
				try {
					startActivityForResult(intent, 104);
				} catch (Exception e) {
					PPLog.releaseLog(TAG, "cannot start chooser, " + e.getMessage(), e);
				}
			}
		} else {
			PPLog.debugLog("Payment2025", "onResume checkValid()=true");

			// Only a Lite build whose evaluation is no longer allowed is checked. The local
			// license is tried first, and the in-app purchase check runs only if that fails.
			if ( Utility.isLiteVersion( this ) && !Utility.allowEvaluation(this) ) {
				LiteChecker mChecker = new LiteChecker(this);

				if (!mChecker.checkLocalLicense(true)) {
					mChecker.checkIAPLicense(true);
				}
			}

			updateUnlockPref();
		}
	}

	/**
	 * Only DLG_ABOUT is built; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		PackageInfo pInfo = null;
		String version;
		String strBuild;

	    switch( id ) {
		    case DLG_ABOUT:
		    	final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
					    // removeDialog drops the managed dialog, so the next showDialog rebuilds
					    // it through this method.
					    removeDialog(DLG_ABOUT);
		            }
		        };

		        final LinearLayout view = new LinearLayout(this);
		        view.setOrientation(LinearLayout.VERTICAL);

		        try {
		        	pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				version = pInfo.versionName;
				strBuild = Integer.toString(pInfo.versionCode);

				String build_time = Utility.getBuildTime(PPSettingsActivity.this);

				String build_year = Utility.getBuildYear(PPSettingsActivity.this);

				TextView textview = new TextView(this);
				// The about text shows the same "versionName.buildTime.versionCode" form as the
				// about summary, but without removing "-[]", plus the build year.
				textview.setText( String.format(getString(R.string.setting_handwriting_about), version+"."+build_time+"."+strBuild, build_year) );
				textview.setGravity(Gravity.CENTER);

				view.addView(textview, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setIcon(R.drawable.setting_logo);
		        builder.setCancelable(true);
		        builder.setView(view);
		        builder.setPositiveButton(android.R.string.ok, clickListener);
		        builder.setTitle(getResources().getString(R.string.setting_handwriting_about_title));

		        dialog = builder.create();
		        break;
	    }

	    return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void createPermissionSilencePromptDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( PPSettingsActivity.this );

		dialogBuilder.setIcon(R.drawable.setting_logo);
		dialogBuilder.setMessage( String.format( getString(R.string.Com_Permission_GetAccount_Fail_Warning_Body), getString(R.string.app_name), getString(R.string.app_name) ) );
		dialogBuilder.setTitle( getResources().getString(R.string.Com_Permission_GetAccount_Fail_Warning_Title) );

		PPSettingsActivity.this.mPermissionSilenceDialog = dialogBuilder.create();
	}

	/**
	 * Does nothing while a prompt is already showing. The cancel button, a cancel and a dismiss
	 * all finish the activity, so closing the prompt in any way leaves the settings screen.
	 */
	public void showPermissionSilencePrompt() {
		if ( null == mPermissionSilenceDialog || !mPermissionSilenceDialog.isShowing() ) {
			createPermissionSilencePromptDialog();
			PPSettingsActivity.this.mPermissionSilenceDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PPSettingsActivity.this.finish();
				}
			});

			PPSettingsActivity.this.mPermissionSilenceDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PPSettingsActivity.this.finish();
                }
            });

			PPSettingsActivity.this.mPermissionSilenceDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PPSettingsActivity.this.finish();
				}
			});
			
            // Skips showing the dialog when the activity is already finishing.
            if (!isFinishing())
                PPSettingsActivity.this.mPermissionSilenceDialog.show();
		}
	}

}
