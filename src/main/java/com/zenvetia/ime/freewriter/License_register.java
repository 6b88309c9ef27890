/*
 * Runs a license activation screen: the user supplies an account and a serial split across four
 * four-character boxes, and the pair is registered with a server off the main thread. onCreate
 * picks one of two layouts depending on whether a Google account exists: an account spinner filled
 * from the device, or a typed email field. Submitting calls handleDialog, which checks network,
 * account and serial, then starts a worker thread. That thread calls PPLicenseChecker, stores the
 * activation in Settings on success, and posts the result code to mHandler. mHandler turns each
 * code into an error message or closes the screen with RESULT_OK, and onResume opens an account
 * picker whenever the device has no Google account.
 */
package com.zenvetia.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

/**
 * The caller gets RESULT_OK only after a successful activation; discard, the action bar back image
 * and a cancelled account picker all close the screen without it.
 */
public class License_register extends AppCompatActivity {

    private static final String TAG = "License_register";

    /**
     * Names shown in the account spinner; onCreate fills it from Utility.getGoogleAccounts, and
     * its first entry becomes the default selection.
     */
    private final ArrayList<String> mRegAccountNameList = new ArrayList<String>();

    /**
     * Created in onCreate on the main thread, so messages posted from the worker thread are
     * handled on the main thread, where views may be touched.
     */
    private Handler mHandler = null;
    /**
     * The four serial boxes, each expected to hold exactly four characters; any stays null if the
     * current layout lacks its view id, and handleDialog then does nothing.
     */
    private EditText mProduct_sn1 = null;
    private EditText mProduct_sn2 = null;
    private EditText mProduct_sn3 = null;
    private EditText mProduct_sn4 = null;
    /**
     * Only assigned in the email layout; in the spinner layout it stays null and is never read.
     */
    private EditText mEmailAccount = null;
    private TextView mErrorMessage = null;
    private LinearLayout mErrorMessageLayout = null;
    /**
     * The account sent to the server: the spinner choice (first name by default), or the typed
     * email read in handleDialog when there is no spinner.
     */
    private String mSelectAccount = null;
    /**
     * The four boxes joined, so four-character boxes give a 16-character serial; it is set on the
     * main thread just before the worker thread that reads it starts.
     */
    private String mProductSN = "";

    private ProgressDialog mProgressDialog = null;

    private TextView mDiscardTV;
    private TextView mSubmitTV;
    /**
     * Null whenever the email layout is in use, and handleDialog uses that null to decide whether
     * to read the typed email.
     */
    private Spinner mGetAccount;
    private ActionBar mActionBar;
    private ImageView mPreviousBtn;
    private Settings mInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler must exist before the submit listener can pass it to handleDialog.
        setHandler();
        mInfo = Settings.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

        if(!Utility.isExistGoogleAccount(this)) {
            setContentView(R.layout.license_cn_layout);
            mEmailAccount = (EditText) findViewById(R.id.product_account);
            mDiscardTV = (TextView)findViewById(R.id.textview_discard);
            mSubmitTV = (TextView)findViewById(R.id.textview_submit);
            mGetAccount = (Spinner) findViewById(R.id.account_spinner);
            mEmailAccount.setVisibility(View.VISIBLE);
            mGetAccount.setVisibility(View.GONE);
            // Clearing the field after hiding the spinner is what marks this screen as the email
            // layout for handleDialog.
            mGetAccount = null;
        } else {
            setContentView(R.layout.license_layout);
            mDiscardTV = (TextView)findViewById(R.id.textview_discard);
            mSubmitTV = (TextView)findViewById(R.id.textview_submit);
            // Starts from an empty list so the spinner shows only the names
            // Utility.getGoogleAccounts supplies now.
            mRegAccountNameList.clear();
            Utility.getGoogleAccounts(this, mRegAccountNameList);

            mGetAccount = (Spinner) findViewById(R.id.account_spinner);
            if (mGetAccount != null) {
                mGetAccount.setFocusable(false);
                if (mGetAccount != null && !mRegAccountNameList.isEmpty()) {
                    // Get the 1st google account
                    mSelectAccount = mRegAccountNameList.get(0);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item,
                            mRegAccountNameList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mGetAccount.setAdapter(adapter);
                    mGetAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                long id) {
                            // Each pick replaces mSelectAccount, which both handleDialog and the
                            // worker thread read later.
                            mSelectAccount = parent.getSelectedItem().toString();
                        }

                        public void onNothingSelected(AdapterView parent) {
                            // Do nothing.
                        }
                    });
                }
            }
        }
        setActionbar();

        // Show hypertext link
        TextView getActivationCodeTV = (TextView) (findViewById(R.id.get_activation_code));
        if (getActivationCodeTV != null) {
            // The anchor only styles the hint as a link; the navigation itself comes from the
            // click listener below, which fetches the URL again and opens it with ACTION_VIEW.
            final String query = Utility.getActiveCodeUrl(this);
            final String hyperLink = "<a href=\""
                + query + "\">" + getResources().getString(R.string.setting_active_code_hint)
                + "</a>";
            getActivationCodeTV.setText(Html.fromHtml(hyperLink));
            getActivationCodeTV.setClickable(true);
            PPLog.debugLog(TAG, "******** query string = " + query);
            getActivationCodeTV.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    final String query = Utility.getActiveCodeUrl(License_register.this);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String url = query;
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });
        }

        mErrorMessageLayout = (LinearLayout)findViewById(R.id.active_code_error_layout);
        mErrorMessage = (TextView) findViewById(R.id.active_code_error_message);

        // Each serial box uses the visible-password text variation, so characters stay readable;
        // the boxes are looked up in order, so later boxes exist before any typing fires these
        // listeners.
        EditText et = (EditText)findViewById( R.id.product_sn1 );
        if(et != null) {
            mProduct_sn1 = et;
            mProduct_sn1.requestFocus();
            mProduct_sn1.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mProduct_sn1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                              int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Reaching exactly four characters moves focus to the next box; after typing
                    // "AB12" the cursor jumps to box 2, while a paste that yields a different
                    // length leaves focus where it is.
                    if(charSequence.toString().length() == 4) {
                        mProduct_sn2.requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        et = (EditText)findViewById( R.id.product_sn2 );
        if(et != null) {
            mProduct_sn2 = et;
            mProduct_sn2.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mProduct_sn2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                              int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if(charSequence.toString().length() == 4) {
                        mProduct_sn3.requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Emptying box 2 sends focus back to box 1, so deleting walks backward through
                    // the boxes; box 1 has no such rule.
                    if(editable.toString().isEmpty()) {
                        mProduct_sn1.requestFocus();
                    }

                }
            });
        }

        et = (EditText)findViewById( R.id.product_sn3 );
        if(et != null) {
            mProduct_sn3 = et;
            mProduct_sn3.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mProduct_sn3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                              int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Same forward jump as the earlier boxes, here from box 3 to box 4.
                    if(charSequence.toString().length() == 4) {
                        mProduct_sn4.requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(editable.toString().isEmpty()) {
                        mProduct_sn2.requestFocus();
                    }

                }
            });
        }

        et = (EditText)findViewById( R.id.product_sn4 );
        if(et != null) {
            mProduct_sn4 = et;
            mProduct_sn4.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mProduct_sn4.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                              int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Box 4 is the last, so it only has the backward rule, returning focus to box
                    // 3 when cleared.
                    if(editable.toString().isEmpty()) {
                        mProduct_sn3.requestFocus();
                    }
                }
            });
        }

        // Discard closes the screen with RESULT_CANCELED.
        mDiscardTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishThisActivity();
            }
        });

        mSubmitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mHandler is passed in so the worker thread started by handleDialog can post its
                // result back.
                handleDialog(mHandler);
            }
        });
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
    }

    /**
     * Replaces the support action bar's content with a custom layout whose back image closes the
     * screen with RESULT_CANCELED.
     */
    private void setActionbar() {
        //Set for ActionBar
        mActionBar = getSupportActionBar();

        LinearLayout mainView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.license_action_bar, null);
        mPreviousBtn = (ImageView) mainView.findViewById(R.id.imageView_previous);
        mPreviousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishThisActivity();
            }
        });
        // The custom view is attached only when the theme supplies an action bar; otherwise the
        // inflated layout, and its back image, are never shown.
        if (mActionBar != null){
            mActionBar.setCustomView(mainView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // A transparent icon plus hidden title and home leave only the custom view visible.
            mActionBar.setIcon(new ColorDrawable(0x00000000));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            ((Toolbar) mainView.getParent()).setContentInsetsAbsolute(0, 0);
        }
    }

    private void setHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // Every message reveals the error area first, including success, where the screen
                // closes right after.
                mErrorMessageLayout.setVisibility(View.VISIBLE);

                // Result codes of PPLicenseChecker.doServerChecker
                switch (msg.what) {

                    // Codes 1 and 3 are the ones the worker thread treats as success and has
                    // already saved to Settings, so here the lite flag is cleared and the screen
                    // closes with RESULT_OK.
                    case 1:
                    case 3:
                        Const.isLiteVersion = false;
                        finishThisActivity(true);
                        break;

                    case -5005:
                    case -5002:
                    case -5001:
                        mErrorMessage.setText(R.string.setting_active_code_error_data_empty);
                        break;
                    case -5004:
                        mErrorMessage.setText(R.string.setting_active_code_error_revicer_data_empty);
                        break;
                    case -5003:
                        mErrorMessage.setText(R.string.setting_active_code_error_connect_timeout);
                        break;

                    case -25:
                        mErrorMessage.setText(R.string.setting_active_code_error_device_not_found);
                        break;
                    case -24:
                        mErrorMessage.setText(R.string.setting_active_code_error_server);
                        break;
                    case -4:
                        mErrorMessage.setText(R.string.setting_active_code_error_quota);
                        break;
                    case -3:
                        mErrorMessage.setText(R.string.setting_active_code_error_licence_code);
                        break;
                    case -2:
                        mErrorMessage.setText(R.string.setting_active_code_error_account);
                        break;
                    case -30:
                        mErrorMessage.setText(R.string.setting_active_code_error_platform);
                        break;
                    case -21:
                        mErrorMessage.setText(R.string.setting_active_code_error_sn);
                        break;
                    case -11:
                        mErrorMessage.setText(R.string.setting_active_code_error_sn_not_found);
                        break;
                    case -1:
                    case -5000:
                        mErrorMessage.setText(R.string.setting_active_code_error_unknow);
                        break;

                    // An unlisted code still reveals the error area but leaves whatever text it
                    // already showed.
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Checks run in a fixed order: network, then account, then serial; the first failing check
     * shows its message and later checks are skipped.
     */
    private void handleDialog(final Handler handler) {
        String strMsg = "";
        boolean hasAccount = true;

        // Without a network the method stops with a toast and leaves the error area untouched.
        if(!Utility.isNetworkAvailable(this)) {
            strMsg = getResources().getString(R.string.network_failed_alert_dlg_message);
            Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
            return;
        }

        // The typed email is read whenever the screen has no account spinner, even if a Google
        // account was added since through the picker. Otherwise mSelectAccount already holds the
        // spinner choice.
        if(mGetAccount == null) {
            if(mEmailAccount != null) {
                mSelectAccount = mEmailAccount.getText().toString();
            }

            // A blank typed email sets hasAccount false, which below also skips the serial check,
            // so only the account error is shown.
            if(mSelectAccount == null || mSelectAccount.isEmpty() == true) {
                hasAccount = false;
                mErrorMessageLayout.setVisibility(View.VISIBLE);
                mErrorMessage.setText(R.string.setting_active_code_error_account);
            }
        }

        PPLog.debugLog(TAG, "License_register : hasAccount = " + hasAccount);

        PPLog.debugLog(TAG, "License_register : mProduct_sn1 = " + mProduct_sn1);
        PPLog.debugLog(TAG, "License_register : mProduct_sn2 = " + mProduct_sn2);
        PPLog.debugLog(TAG, "License_register : mProduct_sn3 = " + mProduct_sn3);
        PPLog.debugLog(TAG, "License_register : mProduct_sn4 = " + mProduct_sn4);

        // If any serial box is null, the method ends here without any message.
        if ((hasAccount) && (mProduct_sn1 != null && mProduct_sn2 != null && mProduct_sn3 != null && mProduct_sn4 != null)) {
            String sn_1 = mProduct_sn1.getText().toString();
            String sn_2 = mProduct_sn2.getText().toString();
            String sn_3 = mProduct_sn3.getText().toString();
            String sn_4 = mProduct_sn4.getText().toString();
            // Every box must hold exactly four characters; "ABCD", "123", "EFGH", "5678" fails on
            // the second box and reaches the serial error below.
            if(sn_1.length() == 4 && sn_2.length() == 4 && sn_3.length() == 4 && sn_4.length() == 4) {
                mProductSN = sn_1 + sn_2 + sn_3 + sn_4;

                final String dlg_msg = this.getString(R.string.setting_active_code_message_activating);
                // An indeterminate progress dialog stays up while the worker thread runs; the end
                // of run dismisses it on every path.
                mProgressDialog = ProgressDialog.show(this, null, dlg_msg, true);

                final Thread licenseThread = new Thread() {

                    @Override
                    public void run() {
                        Context context = License_register.this;
                        // The app's data directory with a trailing slash, passed to
                        // doServerChecker.
                        final String rootPath = context.getApplicationInfo().dataDir + "/";
                        String hwid = "";
                        // This check runs again on the worker thread, so the hardware id follows
                        // the accounts present now: the upper-cased Wi-Fi MAC when there is no
                        // Google account, otherwise the selected account upper-cased, so "ab"
                        // becomes "AB".
                        if(!Utility.isExistGoogleAccount(context)) {
                            final String mMacAddress = PPLicenseChecker.getWifiMacAddress(context);
                            if(null != mMacAddress) {
                                hwid = mMacAddress.toUpperCase();
                            }
                        }
                        else {
                            hwid = mSelectAccount.toUpperCase();
                        }
                        PPLog.debugLog(TAG, "License_register : getHWID(WIFI Mac or Google Account) = " + hwid);

                        // Local copies of the fields set on the main thread before this thread
                        // started.
                        String account = mSelectAccount;
                        String productSN = mProductSN;
                        String urlCore = null;
                        Message msg = null;

                        // The server is contacted only when account, serial and hardware id are
                        // all non-empty; otherwise an empty hardware id is reported before an
                        // empty account.
                        if (!account.isEmpty() && !productSN.isEmpty() && !hwid.isEmpty()) {
                            // Builds the request data from the "register" action, serial, hardware
                            // id, constant 2 and account; the checker sends it along with the
                            // hardware id and data path.
                            urlCore = PPLicenseChecker.getUrlData("register", productSN, hwid, 2, account);
                            PPLicenseChecker checker = new PPLicenseChecker(License_register.this);
                            int ret = 0;
                            ret = checker.doServerChecker("https://activation.example/Register/PPRManage.dll?v=100&dt=YOUR_DT_TOKEN", urlCore, hwid, rootPath);

                            // On success the date, serial, hardware id (saved as the account) and
                            // license mode 1 are written before the message is posted, so Settings
                            // already hold them when the handler closes the screen.
                            if (ret == 1 || ret == 3) {
                                // Get the current year/month/date
                                String curr_date = Utility.getActivationDateInfo();
                                // Save current date for UI information using
                                Settings.setCurrentDate(License_register.this, curr_date);
                                // Save for license check using
                                if (productSN != null && !productSN.isEmpty()) {
                                    Settings.setProductSNCode(License_register.this, productSN);
                                }
                                if (hwid != null && !hwid.isEmpty()) {
                                    Settings.setAccount(License_register.this, hwid);
                                }

                                Settings.setActiveLicenseMode(License_register.this, 1);
                            }

                            // Every server result, success or failure, goes to the handler, which
                            // switches on what.
                            msg = new Message();
                            msg.what = ret;
                            handler.sendMessage(msg);
                        }
                        else if(hwid == null || hwid.isEmpty()) {
                            // View changes must run on the main thread, hence runOnUiThread from
                            // this worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                                    mErrorMessage.setText(R.string.setting_active_code_error_sn);
                                }
                            });
                        }
                        else if(account == null || account.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                                    mErrorMessage.setText(R.string.setting_active_code_error_account);
                                }
                            });
                        }

                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                };

                licenseThread.start();

                } else {
                // All four boxes empty gives the "no serial" message; any partial entry gives the
                // serial format message.
                if(sn_1.isEmpty() && sn_2.isEmpty() && sn_3.isEmpty() && sn_4.isEmpty()) {
                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(R.string.setting_active_code_error_no_sn);
                }
                else {
                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(R.string.setting_active_code_error_sn);
                }
                return;
            }
        }
    }

    private void finishThisActivity() {
        finishThisActivity(false);
    }

    /**
     * RESULT_OK is reported only when is_ok is true; every other call reports RESULT_CANCELED.
     */
    private void finishThisActivity(boolean is_ok) {
        if(is_ok == true) {
            this.setResult(RESULT_OK, null);
        }
        else {
            this.setResult(RESULT_CANCELED, null);
        }
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the picker reappears each time no Google account
        // exists.
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.google");
        if ((accounts != null) && (accounts.length != 0)) { }
        else {
            // The true argument asks the picker to prompt even if only one choice is possible.
            Intent intent = AccountPicker.newChooseAccountIntent(
                null, null,
                new String[] {"com.google"},
                true, null, null, null, null);
            // Request code 104 is matched in onActivityResult.
            startActivityForResult(intent, 104);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 104) {
            // Leaving the picker without a result closes this screen; finish without setResult
            // reports RESULT_CANCELED to the caller.
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
