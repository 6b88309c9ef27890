/*
 * Makes sure the device has a Google account before moving on to ActivateActivity. onCreate checks
 * the GET_ACCOUNTS permission and, when it is missing, asks for it through PermissionHelper with
 * request code 103; onRequestPermissionsResult records the answer or, on denial, schedules finish.
 * onResume opens the Google AccountPicker with request code 104 when the permission is held, no
 * "com.google" account exists and no finish is pending. onActivityResult handles code 104,
 * starting ActivateActivity after a successful pick and then closing this activity half a second
 * later.
 */
package com.zenvetia.ime.freewriter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.ppbasicsupport.PPLog;

public class queryGoogleAccountActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Created on the main thread along with the activity, so posted runnables run on that thread's
     * looper.
     */
    Handler mHandler = new Handler();
    /**
     * True only while GET_ACCOUNTS is granted; onResume reads it to decide whether to look up
     * accounts.
     */
    private boolean mBoolGetAccounts;
    /**
     * Once set to true it is never reset, so after a denial or a picker result onResume no longer
     * opens the picker while the delayed finish is pending.
     */
    private boolean mBoolHasToFinish = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        PPLog.debugLog("Tester20180831", "queryGoogleAccountActivity.onRequestPermissionsResult called");

        // An empty grantResults array, as when the request is interrupted, falls into the denial
        // branch.
        if(requestCode == 103 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            mBoolGetAccounts   = true;
        }
        else
        {
            mBoolGetAccounts   = false;

            PPLog.debugLog("Tester20180831", "queryGoogleAccountActivity, L34 using Toast");


            // Set before the delayed finish so that a resume inside the 500 ms window does not
            // open the picker.
            mBoolHasToFinish = true;
            mHandler.postDelayed(new Runnable() {
                public void run( ) {
                    PPLog.debugLog("Tester20180831", "queryGoogleAccountActivity.onRequestPermissionsResult 呼叫 finish");
                    finish();
                }
            }, 500);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_google_account);

        mBoolGetAccounts   = true;

        // check if we have GET_ACCOUNTS permission
        mBoolGetAccounts = (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) ==
                PackageManager.PERMISSION_GRANTED);

        PPLog.debugLog("Tester20180831", "queryGoogleAccountActivity.onCreate, mBoolGetAccounts = " + mBoolGetAccounts);

        if(!mBoolGetAccounts)
        {
            // ask for permissions
            PermissionHelper.requestPermissions(queryGoogleAccountActivity.this,
                    new String[] {Manifest.permission.GET_ACCOUNTS},
                    103,
                    getString(R.string.buttonTitlePermissionGranted),
                    getString(R.string.buttonTitlePermissionDenied),
                    R.drawable.hw_notify,
                    new String[] { String.format(getString(R.string.promptWithoutGetAccountsPermission), Utility.getAPPName(queryGoogleAccountActivity.this))});

        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        PPLog.debugLog("Tester20180831", "queryGoogleAccountActivity.onResume, mBoolGetAccounts = " + mBoolGetAccounts);

        // Runs on every resume. The picker opens only while no account of type "com.google"
        // exists and no finish is pending.
        if(mBoolGetAccounts && !mBoolHasToFinish)
        {
            // check if we have any google account
            AccountManager    mngr    = AccountManager.get(this);
            Account[]         accnts  = mngr.getAccountsByType("com.google");

            // The picker opens only when no such account exists; with one or more accounts
            // present, nothing is started here.
            if(accnts == null || accnts.length == 0)
            {
                PPLog.debugLog("Tester20180302", "FreeWriterIme 調用 AccountPicker");
                // Restricts the picker to the "com.google" account type, with
                // alwaysPromptForAccount true; the result comes back to onActivityResult under
                // code 104.
                Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null);
                try
                {
                    startActivityForResult(intent, 104);
                }
                catch (ActivityNotFoundException e)
                {
                    PPLog.releaseLog("ZenveTiaFreeWriter" , e.getMessage(), e);
                }
            }
        }
    }


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        PPLog.debugLog("Tester20180831", "queryGoogleAccount.onActivityResult, requestCode = " + requestCode);
        PPLog.debugLog("Tester20180831", "queryGoogleAccount.onActivityResult, resultCode = " + resultCode);

        // Any result for code 104, including a cancel, leads to the delayed finish;
        // ActivateActivity starts only for RESULT_OK with non-null data.
        if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                PPLog.debugLog("Tester20180831", "data = " + data);
                if(data != null)
                {
                    startActivity(new Intent(this, ActivateActivity.class));
                }
            }

            mBoolHasToFinish = true;
            mHandler.postDelayed(new Runnable() {
                public void run( ) {
                    PPLog.debugLog("Tester20180831", "queryGoogleAccountActivity.onRequestPermissionsResult 呼叫 finish");
                    finish();
                }
            }, 500);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }




}
