/*
 * Guides the user through two setup steps for this input method: enabling it in the system input
 * settings, then choosing it as the current keyboard. onCreate skips the guide and opens
 * PPSettingsActivity when this package is already the default input method and the account and
 * contacts permissions fit the settings. onResume rebuilds the step state, asks for one missing
 * permission and may start a Google account picker. Progress is picked up three ways: a broadcast
 * receiver that the second button registers, a background thread that polls the enabled list while
 * the window is unfocused, and onActivityResult. mIsActivated, mIsReceiverRegistered and
 * mViewIntent are shared between these paths.
 */
package com.zenvetia.ime.freewriter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

/**
 * Implements the permission-result callback so the requests made through PermissionHelper in
 * onResume (code 103) come back to onRequestPermissionsResult.
 */
public class ActivateActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "ActivateActivity";

    /**
     * Request code that onActivityResult matches to check the enabled input method list again
     * after a returned result.
     */
    private final int WAITING_ENABLE_FREEWRITER = 100001;

    /**
     * True once the enabled input method list holds this package; set in onResume and
     * onActivityResult, cleared by the first button, and while false a loss of window focus starts
     * the polling thread.
     */
    private boolean mIsActivated = false;

    private TextView mFirstStep = null;
    private CheckedTextView mFirstBtn = null;
    private TextView mSecondStep = null;
    private CheckedTextView mSecondBtn = null;
    private TextView mAllDone = null;
    private CheckBox mNeverShowAgain = null;
    private Button mAllDoneBtn = null;
    private Dialog mDialog;

    /**
     * Cached permission states, rebuilt from checkSelfPermission in onCreate and onResume and
     * updated by onRequestPermissionsResult.
     */
    private boolean mBoolGetAccounts;
    private boolean mBoolReadContact;

    /**
     * Selects the receiver's check: 1 runs the enabled-list check first, while the second button
     * sets 2, so the receiver goes straight to the default input method check.
     */
    private int mCheckId = 0;
    private final InputMethodChangeReceiver mReceiver = new InputMethodChangeReceiver();
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered; the flag is cleared at each of the three unregister sites.
     */
    private boolean mIsReceiverRegistered = false;
    /**
     * Intent for the system input method settings; onCreate builds it with FLAG_ACTIVITY_NEW_TASK,
     * the first button replaces it without that flag, and the polling thread copies it as the base
     * of its relaunch intent.
     */
    private Intent mViewIntent = null;

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Codes 101 and the crash-log code check only the first grant result; code 103 walks every
        // requested permission because PermissionHelper may return several.
        if (     requestCode == 101 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Nothing to do for this request.
        } else if (requestCode == Const.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_REMOVE_CRASH_LOG && grantResults.length > 0
                 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Clears the pending crash-log file once write storage is granted.
                Utility.mWaitRemoveCrashFile = null;
        } else if (requestCode == 103 && grantResults.length > 0) {
            // Keeps grantResults aligned with permissions by position; for permissions
            // [GET_ACCOUNTS, READ_CONTACTS] with results [GRANTED, DENIED], mBoolGetAccounts
            // becomes true, mBoolReadContact false and contacts search is switched off.
            int iIndex = 0;
            for (String permi : permissions) {
                if (Manifest.permission.GET_ACCOUNTS.equalsIgnoreCase(permi)) {
                    if (grantResults[iIndex] == PackageManager.PERMISSION_GRANTED) {
                        // The account permission is required by this screen: a denial or any other
                        // result closes the activity.
                        mBoolGetAccounts = true;
                    } else if (grantResults[iIndex] == PackageManager.PERMISSION_DENIED) {
                        mBoolGetAccounts = false;
                        this.finish();
                    } else {
                        this.finish();
                    }
                } else if (Manifest.permission.READ_CONTACTS.equalsIgnoreCase(permi)) {
                    if (grantResults[iIndex] == PackageManager.PERMISSION_GRANTED) {
                        mBoolReadContact = true;
                    } else if (grantResults[iIndex] == PackageManager.PERMISSION_DENIED) {
                        // Turn off contacts search without the read contact permission.
                        mBoolReadContact = false;
                        Settings.setContactsSearch(false);
                    }
                }
                iIndex ++;
            }
        }
    }

    /**
     * An inner, non-static class, so onReceive can update the activity's step views and flags
     * directly.
     */
    public class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {

                final String mPackage = context.getPackageName();

                // Step-one check: if this package is in the enabled list, step one is marked done
                // and step two is unlocked, and the early return skips the default input method
                // check below.
                if (mCheckId == 1) {
                    final InputMethodManager imManager = (InputMethodManager) context.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    final List<InputMethodInfo> inputMethods = imManager.getEnabledInputMethodList();

                    for (InputMethodInfo inputMethod : inputMethods) {
                        if (inputMethod.getPackageName().equalsIgnoreCase(mPackage)) {
                            mFirstStep.setEnabled(false);
                            mFirstBtn.setEnabled(false);
                            mFirstBtn.setChecked(true);
                            mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                            mFirstBtn.setText(R.string.done);
                            mSecondStep.setEnabled(true);
                            mSecondBtn.setEnabled(true);
                            mSecondBtn.setChecked(false);

                            // Unregisters before returning so later input method changes no longer
                            // reach this activity.
                            if (mIsReceiverRegistered)
                                ActivateActivity.this.unregisterReceiver(mReceiver);

                            mIsReceiverRegistered = false;

                            return;
                        }
                    }
                }

                // DEFAULT_INPUT_METHOD holds a component id such as "pkg/.Service"; splitting at
                // "/" gives ["pkg", ".Service"], and only the package part is compared; a null
                // setting leaves the views unchanged.
                final String ime = Secure.getString(
                        context.getContentResolver(), Secure.DEFAULT_INPUT_METHOD);

                String[] imeIdParts = (ime != null) ? ime.split("/") : null;
                if (imeIdParts != null && imeIdParts.length > 0
                        && imeIdParts[0].equalsIgnoreCase(mPackage)) {

                    // This package is now the default keyboard: the done message and button
                    // appear, both steps show the check mark, and the never-show-again box is
                    // locked.
                    ActivateActivity.this.mAllDone.setVisibility(View.VISIBLE);
                    ActivateActivity.this.mAllDoneBtn.setEnabled(true);

                    mFirstStep.setEnabled(false);
                    mFirstBtn.setEnabled(false);
                    mFirstBtn.setChecked(true);
                    mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                    mFirstBtn.setText(R.string.done);
                    mSecondStep.setEnabled(false);
                    mSecondBtn.setEnabled(false);
                    mSecondBtn.setChecked(true);
                    mSecondBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                    mSecondBtn.setText(R.string.done);
                    ActivateActivity.this.mNeverShowAgain.setEnabled(false);

                    if (ActivateActivity.this.mIsReceiverRegistered)
                        ActivateActivity.this.unregisterReceiver(mReceiver);

                    mIsReceiverRegistered = false;
                }
            }
        }
    }

    /**
     * Created once per activity instance, so it can run at most once, because a Thread cannot be
     * restarted. Every 200 ms it reads the enabled input method list, and once this package
     * appears it brings this activity back to the front and ends.
     */
    private final Thread waitingEnableThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Thread.interrupted() reads and clears the interrupt flag, so an interrupt that
            // arrives outside sleep ends the loop here.
            while (!Thread.interrupted()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The sleep clears the interrupt; onDestroy's interrupt ends the polling, so
                    // the thread lets the destroyed activity go.
                    if (isDestroyed())
                        break;
                }

                // Just monitor ourself.
                InputMethodManager im = (InputMethodManager)
                        getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                // The list is fetched again on each pass, so an enable done in the settings screen
                // shows up within one 200 ms interval.
                List<InputMethodInfo> inputMethods = im.getEnabledInputMethodList();

                boolean mEnabled = false;

                for (InputMethodInfo mInput : inputMethods) {
                    if (mInput.getPackageName().equalsIgnoreCase(getPackageName())) {
                        mEnabled = true;
                        break;
                    }
                }

                // mEnabled if true, it means our IME is enabled already.
                if (mEnabled) {

                    // Builds the settings intent if it is absent, so the copy below always has a
                    // source.
                    if (ActivateActivity.this.mViewIntent == null) {
                        ActivateActivity.this.mViewIntent =
                                new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
                        ActivateActivity.this.mViewIntent.addFlags(
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    }

                    // The copy keeps the settings action and flags, but setClass gives it an
                    // explicit component, so it opens this activity rather than the settings
                    // screen; FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance on the back
                    // stack.
                    Intent newintent = new Intent(ActivateActivity.this.mViewIntent);
                    newintent.setClass(ActivateActivity.this, ActivateActivity.class);
                    newintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(newintent);

                    // Stops polling after one relaunch; the resumed activity then updates its
                    // state in onResume.
                    break;
                }
            }
        }
    });

    /**
     * Losing focus while not yet activated, for example when the settings screen covers this one,
     * starts polling, but only from the NEW state. Regaining focus or being activated interrupts a
     * running poll.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus && !mIsActivated) {
            // Window has lost focus.
            if (!waitingEnableThread.isAlive()
                    && waitingEnableThread.getState() == Thread.State.NEW) {
                waitingEnableThread.start();
            }
        } else {
            // Focus is back or the IME is activated already.
            if (waitingEnableThread.isAlive() && !waitingEnableThread.isInterrupted()) {
                waitingEnableThread.interrupt();
            }
        }
    }

    /**
     * Sends the launcher's uninstall action and then the install action with the same extras, so a
     * repeated call replaces the shortcut rather than adding another. The shortcut opens this
     * activity with ACTION_MAIN.
     */
    private void addShortcut() {

        Intent shortcutIntent = new Intent(getApplicationContext(), ActivateActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Utility.getAPPName(this));
        // The "duplicate" extra set to false asks the launcher not to add a second shortcut with
        // the same name.
        addIntent.putExtra("duplicate", false);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.setting_logo));

        // (1) Uninstall shortcut first.
        addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

        // (2) Then install shortcut.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

    }

    /**
     * Reports whether the launcher's favorites provider has a row titled with this app's label. A
     * failed label lookup leaves appName null, and any exception from the query makes the method
     * return false.
     */
    public static boolean hasShortcut(Context _ctx) {

        String AUTHORITY = "com.android.launcher2.settings";

        String appName = null;
        try {
            PackageManager pm = _ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(_ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            appName = pm.getApplicationLabel(ai).toString();
            PPLog.debugLog("Dev20180904", "當前應用名稱 : " + appName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Cursor c;
        // The provider URI is built from AUTHORITY, and the query matches rows whose title equals
        // the app label.
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
        boolean isHas = false;
        try {
            c = _ctx.getContentResolver().query(CONTENT_URI, null, "title=?", new String[]{appName}, null);
            PPLog.debugLog("Dev20180904", "是否已經抓取到捷徑 ? " + c);
            if (c != null) {
                PPLog.debugLog("Dev20180904", "捷徑數量 ? " + c.getCount());
            }
            if (c != null && c.getCount() > 0) {
                isHas = true;
            }
            // The cursor is closed only when it is not null; a null cursor counts as no shortcut.
            if (c != null)
                c.close();
        } catch (Exception e) {
            PPLog.releaseLog(TAG, "hasShortcut check fail, " + e.getMessage(), e);
        }
        return isHas;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both root directories are set up before any other step that may log or write files.
        Const.InitRootDir(this);
        PPLog.InitRootDir(this);

        // Crash reporting for the China region.
        if (Utility.isChinaRegional(this)) {
            CrashReport.initCrashReport(getApplicationContext(), getString(R.string.Com_Bugly_AppID), false);
            CrashReport.initCrashReport(getApplicationContext());
        }

        final String mPackage = getPackageName();

        setContentView(R.layout.activate_activity_view);

        // Keep the content clear of the system bars and the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });


        mViewIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
        mViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // All three package variants create the Settings instance from the default shared
        // preferences; only the first two also set LVLChecker.mbCheckfinish.
        if ("com.zenvetia.ime.freewriter".equalsIgnoreCase(mPackage)) {
            Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
            LVLChecker.mbCheckfinish = true;
        } else if ("com.zenvetia.ime.freewriter.play".equalsIgnoreCase(mPackage)) {
            Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
            LVLChecker.mbCheckfinish = true;
        } else if ("com.zenvetia.ime.freewriter.cn".equalsIgnoreCase(mPackage)) {
            Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
        }

        final InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        ((TextView) findViewById(R.id.txtview_welcome))
                .setText(String.format(getString(R.string.welcome_use_freewriter), Utility.getAPPName(this)));
        ((TextView) findViewById(R.id.txtview_following_guide))
                .setText(String.format(getString(R.string.following_guide_to_activate), Utility.getAPPName(this)));
        mFirstStep = ((TextView) findViewById(R.id.txtview_first_step));
        mFirstStep.setText(String.format(getString(R.string.enable_freewriter), Utility.getAPPName(this)));
        mFirstBtn = ((CheckedTextView) findViewById(R.id.btn_first_step_activate));
        mFirstBtn.setText(String.format(getString(R.string.click_me_to_activate), Utility.getAPPName(this)));
        mFirstBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Clears mIsActivated so the focus loss caused by opening settings starts the
                // polling thread; settings open only if some activity resolves the intent.
                mFirstBtn.setChecked(false);

                mIsActivated = false;

                mViewIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
                mViewIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                if (mViewIntent.resolveActivity(getPackageManager()) != null) {
                    // Launch settings activity.
                    startActivity(mViewIntent);
                }
            }
        });

        mSecondStep = ((TextView) findViewById(R.id.txtview_second_step));
        mSecondStep.setText(String.format(getString(R.string.select_freewriter), Utility.getAPPName(this)));
        mSecondStep.setEnabled(false);

        mSecondBtn = ((CheckedTextView) findViewById(R.id.btn_click_me_to_select));
        mSecondBtn.setText(String.format(getString(R.string.click_me_to_select), Utility.getAPPName(this)));
        mSecondBtn.setEnabled(false);

        mSecondBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Registers the receiver before showing the picker so the
                // ACTION_INPUT_METHOD_CHANGED broadcast from the user's choice is caught; mCheckId
                // 2 sends it straight to the default check.
                mSecondBtn.setChecked(false);

                final IntentFilter filter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
                ActivateActivity.this.registerReceiver(mReceiver, filter);
                mIsReceiverRegistered = true;
                mCheckId = 2;
                im.showInputMethodPicker();
            }
        });

        mAllDone = ((TextView) findViewById(R.id.txtview_done_and_leave));
        mAllDone.setText(String.format(getString(R.string.freewriter_enabled_and_selected), Utility.getAPPName(this)));

        mNeverShowAgain = ((CheckBox) findViewById(R.id.never_show_again));

        mAllDoneBtn = ((Button) findViewById(R.id.btn_done));
        mAllDoneBtn.setEnabled(false);

        // Opens PPSettingsActivity when it resolves, and finishes this activity either way.
        mAllDoneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final Intent intent = new Intent();
                intent.setClass(ActivateActivity.this, PPSettingsActivity.class);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Launch PPSettingsActivity.
                    startActivity(intent);
                }

                ActivateActivity.this.finish();
            }
        });

        /************************ Check some runtime permissions ****************************/
        final String ime = Secure.getString(
                getContentResolver(), Secure.DEFAULT_INPUT_METHOD);
        String packageName = this.getPackageName();

        mBoolGetAccounts = true;
        mBoolReadContact = true;

        // Reads the current grant state; these values decide the fast path below and are read
        // again in onResume.
        mBoolGetAccounts = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        mBoolReadContact = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        // Fast path: leave for settings when this package is the default keyboard, the accounts
        // permission is granted, and contacts search is off or permitted. For example, with
        // contacts search on and READ_CONTACTS denied, the guide stays so onResume can ask for the
        // permission.
        String[] imeIdParts = (ime != null) ? ime.split("/") : null;
        if (imeIdParts != null && imeIdParts.length > 0
                && imeIdParts[0].equalsIgnoreCase(packageName)
                && mBoolGetAccounts && (!Settings.getContactsSearch(this) || mBoolReadContact)) {

            PPLog.debugLog(TAG, "輸入法已經啟用");

            mFirstStep.setEnabled(false);
            mFirstBtn.setEnabled(false);
            mFirstBtn.setChecked(true);
            mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mFirstBtn.setText(R.string.done);
            mSecondStep.setEnabled(false);
            mSecondBtn.setEnabled(false);
            mSecondBtn.setChecked(true);
            mSecondBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mSecondBtn.setText(R.string.done);

            Intent intent = new Intent();
            intent.setClass(this, PPSettingsActivity.class);
            // Unlike the done button, this start has no resolveActivity check; finish and return
            // skip the shortcut step below.
            startActivity(intent);
            finish();
            return;
        }

        // Check whether the shortcut exists.
        PPLog.debugLog("Dev20180904", "捷徑已經創建了嗎? " + getSharedPreferences(packageName, Context.MODE_PRIVATE)
                .getBoolean("IconCreated", false));

        // hasShortcut is only logged here; whether to add the shortcut depends on the
        // "IconCreated" preference in the package-named preferences file.
        PPLog.debugLog("Dev20180904", "2 捷徑已經創建了嗎? " + hasShortcut(this));
        boolean mCreated = getSharedPreferences(packageName, Context.MODE_PRIVATE)
                .getBoolean("IconCreated", false);
        // Once the flag is stored, addShortcut is not called again for as long as that preference
        // is kept.
        if (!mCreated) {
            addShortcut();
            PPLog.debugLog(TAG, "捷徑已經創建");
            getSharedPreferences(packageName, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("IconCreated", true)
                    .apply();
        }
    }

    /**
     * Requests at most one permission per resume, accounts first, and skips any permission whose
     * stored state equals PERMISSION_SILENCE; READ_CONTACTS is requested only while contacts
     * search is on. Both use code 103, so the results arrive in onRequestPermissionsResult.
     */
    @Override
    public void onResume() {
        super.onResume();

        mBoolGetAccounts = true;
        mBoolReadContact = true;

        mBoolGetAccounts = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        mBoolReadContact = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        if (!mBoolGetAccounts && !Const.PERMISSION_SILENCE.equalsIgnoreCase(Settings
                .getPermissionState(this, Manifest.permission.GET_ACCOUNTS))) {
            PermissionHelper
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.GET_ACCOUNTS},
                            103, getString(R.string.buttonTitlePermissionGranted),
                            getString(R.string.buttonTitlePermissionDenied),
                            R.drawable.hw_notify,
                            new String[]{String.format(getString(R.string.promptWithoutGetAccountsPermission),
                                    Utility.getAPPName(this))});
        } else if (!mBoolReadContact && Settings.getContactsSearch(this)
                && !Const.PERMISSION_SILENCE.equalsIgnoreCase(Settings
                .getPermissionState(this, Manifest.permission.READ_CONTACTS))) {
            PermissionHelper
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            103, getString(R.string.buttonTitlePermissionGranted),
                            getString(R.string.buttonTitlePermissionDenied),
                            R.drawable.hw_notify,
                            new String[]{String.format(getString(R.string.promptWithoutReadContactsPermission),
                                    Utility.getAPPName(this))});
        }

        // Request to choose an account at runtime.
        if (mBoolGetAccounts) {
            // The picker is offered only when the accounts permission is granted and no account of
            // type "com.google" exists on the device.
            Account[] listOfAccounts = AccountManager.get(this).getAccountsByType("com.google");
            if (listOfAccounts == null || listOfAccounts.length == 0) {
                try {
                    // Allows only "com.google" accounts, and the true argument always shows the
                    // picker even when a single account would match.
                    final Intent chooseAccountIntent = AccountPicker.newChooseAccountIntent(
                            null, null, new String[]{"com.google"},
                            true, null, null, null, null);
                    GoogleApiAvailability mGoogleApiAvailability = GoogleApiAvailability.getInstance();
                    if (mGoogleApiAvailability != null) {
                        int playState = mGoogleApiAvailability.isGooglePlayServicesAvailable(ActivateActivity.this);
                        // The picker starts only when Play services reports SUCCESS; otherwise the
                        // services error dialog is shown and kept in mDialog so onPause and
                        // onDestroy can dismiss it.
                        if (playState == ConnectionResult.SUCCESS) {
                            // Request code 104 is matched in onActivityResult, where any result
                            // other than RESULT_OK closes this activity.
                            startActivityForResult(chooseAccountIntent, 104);
                            PPLog.debugLog(TAG, "Launching google account picker ...");
                        } else {
                            // cannot login by google, prompt notify then.
                            PPLog.debugLog(TAG, "Play services are missing ...");
                            final Dialog dialog = mGoogleApiAvailability.getErrorDialog(ActivateActivity.this, playState, 100);
                            dialog.show();
                            mDialog = dialog;
                        }
                    } else {
                        PPLog.releaseLog(TAG, "GoogleApiAvailability is not available");
                    }
                } catch (ActivityNotFoundException ex) {
                    // The switch to the AccountPicker should be instant, but let's make sure to
                    // handle the case where it does not.
                    PPLog.releaseLog(TAG, "Google-play-services are missing? cannot login by google, " + ex.getMessage());
                }
            }
        }

        final String packageName = this.getPackageName();

        final String ime = Secure.getString(
                this.getContentResolver(), Secure.DEFAULT_INPUT_METHOD);
        // Same "package/class" split as the receiver: when this package is the default keyboard,
        // both steps show as done and the done button is enabled.
        String[] imeIdParts = (ime != null) ? ime.split("/") : null;
        if (imeIdParts != null && imeIdParts.length > 0 && imeIdParts[0].equalsIgnoreCase(packageName)) {

            mAllDone.setVisibility(View.VISIBLE);
            mAllDoneBtn.setEnabled(true);

            mFirstStep.setEnabled(false);
            mFirstBtn.setChecked(true);
            mFirstBtn.setEnabled(false);
            mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mFirstBtn.setText(R.string.done);
            mSecondStep.setEnabled(false);
            mSecondBtn.setChecked(true);
            mSecondBtn.setEnabled(false);
            mSecondBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mSecondBtn.setText(R.string.done);
        }

        final InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        final List<InputMethodInfo> inputMethods = im.getEnabledInputMethodList();

        for (InputMethodInfo inputMethod : inputMethods) {
            // contentEquals matches the package name exactly, including case, unlike the
            // equalsIgnoreCase checks used elsewhere in this class.
            if (inputMethod.getPackageName().contentEquals(packageName)) {

                mIsActivated = true;

                break;
            }
        }

        // mIsActivated, set to true, it means FreeWriter is enabled already.
        if (mIsActivated) {
            mFirstStep.setEnabled(false);
            mFirstBtn.setEnabled(false);
            mFirstBtn.setChecked(true);
            mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
            mFirstBtn.setText(R.string.done);
            mSecondStep.setEnabled(true);
            mSecondBtn.setEnabled(true);
        }
    }

    /**
     * Dismisses the error dialog, unregisters the receiver if the flag shows it registered, and
     * interrupts the polling thread so it stops after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mIsReceiverRegistered)
            ActivateActivity.this.unregisterReceiver(mReceiver);

        mIsReceiverRegistered = false;

        if (waitingEnableThread.isAlive())
            waitingEnableThread.interrupt();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing on pause keeps the dialog from being left attached to a window that is going
        // away.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed account picker (code 104) closes the guide.
        if (requestCode == 104) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        } else if (requestCode == WAITING_ENABLE_FREEWRITER) {
            // For WAITING_ENABLE_FREEWRITER with RESULT_OK, repeats onResume's enabled-list scan
            // and unlocks step two when this package is found.
            if (resultCode == RESULT_OK) {

                InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                List<InputMethodInfo> inputMethods = im.getEnabledInputMethodList();
                String packageName = this.getPackageName();

                for (InputMethodInfo inputMethod : inputMethods) {
                    if (inputMethod.getPackageName().contentEquals(packageName)) {

                        mIsActivated = true;

                        break;
                    }
                }

                // mIsActivated, set to true, it means FreeWriter is enabled already.
                if (mIsActivated) {
                    mFirstStep.setEnabled(false);
                    mFirstBtn.setEnabled(false);
                    mFirstBtn.setChecked(true);
                    mFirstBtn.setCheckMarkDrawable(R.drawable.checkmark2);
                    mFirstBtn.setText(R.string.done);
                    mSecondStep.setEnabled(true);
                    mSecondBtn.setEnabled(true);
                }
            }
        }

        // The superclass handler runs after this method's own checks for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
