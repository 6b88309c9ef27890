/*
 * Decides whether the app counts as licensed and reports the verdict as an "is_premium" boolean in
 * a broadcast. It gets the answer either from Google Play Billing for one in-app product or from a
 * local payment file checked through native calls. checkIAPLicense builds a BillingClient; once it
 * connects, verify mode queries owned purchases and the other mode queries product details.
 * Purchases pass through completePurchase and acknowledgment, then native generation of a payment
 * file keyed on the buyer account. checkLocalLicense is the offline path, which picks product-code
 * or store-account checking from a stored license mode. The async callbacks share mVerifyEnable,
 * mBillingClient and mProductDetails, and most paths end in startAppLauncher.
 */
package com.zenvetia.ime.freewriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LiteChecker {

    /**
     * One constant serves as both the store product id in queryProduct and the license name passed
     * to GeneratePaymentFile, so changing it changes both.
     */
    public static final String LICENSE = "freewriter_license";

    /**
     * Ids switched on in onCreateDialog; in this class only DIALOG_NOT_NETWORK_ID is ever
     * requested.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID       = 1;

    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    private static final int DIALOG_NOT_NETWORK_ID = 3;

    private static final String TAG = "LiteChecker";

    private final Context mContext;

    /**
     * Set by each checkIAPLicense call and read later by the async callbacks. When true, owned
     * purchases are checked first and the purchase flow is opened when no license is found; when
     * false, the callbacks only broadcast the result.
     */
    private boolean mVerifyEnable = false;

    /**
     * A new client replaces this one on every billingSetup call, and all later queries,
     * acknowledgments and purchase flows use the latest client.
     */
    private BillingClient mBillingClient = null;

    /**
     * Caches the first product returned by queryProduct and stays set across calls, so
     * queryPurchases can go straight to makePurchase once details are known.
     */
    private ProductDetails mProductDetails = null;

    /**
     * doDialogDismiss hides this dialog if it is showing and always resets the field to null.
     */
    private ProgressDialog mProgressDialog;

    private static LiteChecker mInstance = null;

    /**
     * Creates the shared instance lazily on first use. The context from that first call is kept,
     * and contexts passed later are ignored.
     */
    public static LiteChecker getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LiteChecker(context);
        }
        return mInstance;
    }

    public LiteChecker(Context context) {
        mContext = context;
    }

    /**
     * Without a network this returns early with no billing work and no broadcast, so listeners
     * hear nothing on that path.
     */
    public void checkIAPLicense(boolean enable) {

        mVerifyEnable = enable;

        //檢查網路狀態
        if (!Utility.isConnected(mContext)) {
            Log.i(TAG, "checkIAPLicense DIALOG_NOT_NETWORK_ID");
            if (mContext instanceof Activity) // a dialog needs an Activity window; from the IME it stays silent
                onCreateDialog(DIALOG_NOT_NETWORK_ID);
            return;
        }

        // The mode is stored first because the setup callback reads it later to choose between the
        // purchase query and the product query.
        billingSetup();
    }


    private void billingSetup() {
        // Lets one-time products arrive in a pending state; such purchases are then delivered to
        // mPurchasesUpdatedListener.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build();

        mBillingClient = BillingClient.newBuilder(mContext)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();

        // Connecting is asynchronous, so every query is started from the callback, after the
        // client is ready.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "OnBillingSetupFinish connected getResponseCode=" + billingResult.getResponseCode());
                // 連線成功
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "OnBillingSetupFinish connected mVerifyEnable=" + mVerifyEnable);
                    if (mVerifyEnable) {
                        queryPurchases();
                    } else {
                        queryProduct();
                    }
                } else {
                    Log.i(TAG, "OnBillingSetupFinish failed mVerifyEnable=" + mVerifyEnable);
                    doDialogDismiss();
                    checkLocalLicense(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "OnBillingSetupFinish connection lost");
                doDialogDismiss();
            }
        });
    }

    private void queryPurchases() {
        QueryPurchasesParams queryPurchases = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Only in-app product purchases are queried, matching the INAPP type used for LICENSE in
        // queryProduct.
        mBillingClient.queryPurchasesAsync(queryPurchases, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Log.i(TAG, "onQueryPurchasesResponse list.isEmpty(): " + list.isEmpty());

                // Only the first purchase is handled. For example, with two owned purchases,
                // list.get(0) goes to completePurchase and the second is ignored.
                if (!list.isEmpty()) {
                    Purchase lastestPurchase = list.get(0);

                    Log.i(TAG, "queryPurchases purchase: " + lastestPurchase.toString());
                    completePurchase(lastestPurchase);
                } else {
                    // With no owned purchase, the user is sent toward buying. Cached details skip
                    // the product query, and otherwise queryProduct fetches them and then, in
                    // verify mode, calls makePurchase.
                    doDialogDismiss();
                    Log.i(TAG, "onProductDetailsResponse: " + mProductDetails);
                    if (mProductDetails == null) {
                        queryProduct();
                    } else {
                        makePurchase();
                    }
                }
            }
        });
    }

    /**
     * 使用async呼叫queryProductDetailsAsync 來查詢
     * 其中queryProductDetailsParams 是引數型別QueryProductDetailsParams。
     * queryProductDetailsAsync方法的第二個引數是QueryProductDetailsResponseListener型別的 實現回撥函式onProductDetailsResponse
     */
    private void queryProduct() {
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(LICENSE)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                        )
                )
                .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    /**
                     * onProductDetailsResponse是回撥函式
                     * 它提供兩個引數：
                     *       billingResult 查詢成功時可以檢查負載
                     *       ProductDetailsResult productDetailsList。
                     */
                    @Override
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            QueryProductDetailsResult queryProductDetailsResult) {

                        // The callback decides from two inputs: whether any product came back, and
                        // the response code of this details query.
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                        if (!productDetailsList.isEmpty()) {
                            // Only the first product is cached; the list is expected to hold at
                            // most the single LICENSE product requested.
                            mProductDetails = productDetailsList.get(0);
                            Log.i(TAG, "onProductDetailsResponse: " + mProductDetails);
                            Log.i(TAG, "onProductDetailsResponse getResponseCode: " + billingResult.getResponseCode());
                            Log.d(TAG, "onProductDetailsResponse mVerifyEnable=" + mVerifyEnable);
                            // ITEM_ALREADY_OWNED on a details query is treated as a claim of
                            // ownership. It is confirmed against the local payment file, and a
                            // native result of 0 counts as licensed.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                doDialogDismiss();

                                String account = Utility.getBuyAccount(mContext);
                                // An account is kept only if it contains '@'. A value without '@',
                                // such as a bare name, becomes "", which skips the native check
                                // and leads to purchase or an unlicensed broadcast.
                                account = account.contains("@") ? account : "";
                                Log.d(TAG, "mGotInventoryListener Account=" + account);

                                if (!account.isEmpty()) {
                                    String path = mContext.getApplicationInfo().dataDir + File.separator;
                                    // The path is the app data directory with a trailing
                                    // separator, and the account is upper-cased before being
                                    // passed as bytes.
                                    int result = JNISDK_LITE.VerifyPaymentFile(path.getBytes(), account.toUpperCase().getBytes(), 10);
                                    Log.d(TAG, "mGotInventoryListener VerifyPaymentFile=" + result);
                                    if (result == 0) {
                                        startAppLauncher(true);
                                    } else {
                                        if (mVerifyEnable) {
                                            makePurchase();
                                        } else {
                                            startAppLauncher(false);
                                        }
                                    }
                                } else {
                                    if (mVerifyEnable) {
                                        makePurchase();
                                    } else {
                                        startAppLauncher(false);
                                    }
                                }

                            } else {
                                if (mVerifyEnable) {
                                    makePurchase();
                                } else {
                                    startAppLauncher(false);
                                }
                            }
                        } else {
                            // With no product returned, makePurchase relies on details cached by
                            // an earlier query.
                            Log.i(TAG, "onProductDetailsResponse: No products");
                            if (mVerifyEnable) {
                                makePurchase();
                            } else {
                                startAppLauncher(false);
                            }
                        }
                    }
                }
        );
    }
    /**
     * Receives the outcome of launchBillingFlow and of pending purchases that complete later.
     * Every branch except the OK one broadcasts directly; successful purchases are handed one by
     * one to completePurchase.
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.i(TAG, "onPurchasesUpdated billingResult=" + billingResult);
            Log.i(TAG, "onPurchasesUpdated purchases=" + purchases);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    completePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i(TAG, "onPurchasesUpdated: Purchase Canceled");
                startAppLauncher(false);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The same '@' filter as in queryProduct. With no usable account, no payment file
                // is generated, but the result below is still licensed.
                String account = Utility.getBuyAccount(mContext);
                account = account.contains("@") ? account : "";

                Log.d(TAG, "mGotInventoryListener Account=" + account);
                if (!account.isEmpty()) {
                    String path = mContext.getApplicationInfo().dataDir + File.separator;
                    Log.d(TAG, "mGotInventoryListener getPath=" + path);
                    Log.d(TAG, "mGotInventoryListener getAccount=" + account);
                    //解鎖 + 建立迴圈授權加密檔案
                    Log.d(TAG, "mGotInventoryListener GeneratePaymentFile=" + JNISDK_LITE.GeneratePaymentFile(path.getBytes(), mContext.getPackageName().getBytes(), LICENSE.getBytes(), account.toUpperCase().getBytes()));
                }

                // Licensed is broadcast for ITEM_ALREADY_OWNED whether or not a payment file was
                // generated.
                startAppLauncher(true);
            } else {
                Log.i(TAG, "onPurchasesUpdated: Error");
                startAppLauncher(false);
            }
        }
    };

    /**
     * Acts only on PURCHASED. Pending or unknown states do nothing here and send no broadcast, and
     * the result waits for a later onPurchasesUpdated call.
     */
    private void completePurchase(Purchase item) {

        Log.i(TAG, "completePurchase purchase=" + item);
        Log.i(TAG, "completePurchase getPurchaseState=" + item.getPurchaseState());
        if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG, "completePurchase isAcknowledged=" + item.isAcknowledged());
            // An unacknowledged purchase is acknowledged first, and the payment file is produced
            // in acknowledgePurchaseResponseListener. An already acknowledged one gets the file
            // and the broadcast right away.
            if (!item.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(item.getPurchaseToken())
                        .build();

                // Play Billing expects purchases to be acknowledged; the outcome arrives
                // asynchronously in the listener field below.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            } else {
                doDialogDismiss();
                String account = Utility.getBuyAccount(mContext);
                account = account.contains("@") ? account : "";

                Log.d(TAG, "mGotInventoryListener Account=" + account);
                if (!account.isEmpty()) {
                    String path = mContext.getApplicationInfo().dataDir + File.separator;
                    //解鎖 + 建立迴圈授權加密檔案
                    JNISDK_LITE.GeneratePaymentFile(path.getBytes(), mContext.getPackageName().getBytes(), LICENSE.getBytes(), account.toUpperCase().getBytes());
                    startAppLauncher(true);
                } else {
                    startAppLauncher(false);
                }
            }
        }
    }

    /**
     * Only an OK acknowledgment leads to a payment file and a broadcast. Any other code just
     * dismisses the dialog and reports nothing.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.i(TAG, "onAcknowledgePurchaseResponse=" + billingResult);
            doDialogDismiss();
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                // Same account rule as completePurchase: licensed only when an account containing
                // '@' exists to key the file.
                String account = Utility.getBuyAccount(mContext);
                account = account.contains("@") ? account : "";
                Log.d(TAG, "mGotInventoryListener Account=" + account);
                if (!account.isEmpty()) {
                    String path = mContext.getApplicationInfo().dataDir + File.separator;
                    //解鎖 + 建立迴圈授權加密檔案
                    JNISDK_LITE.GeneratePaymentFile(path.getBytes(), mContext.getPackageName().getBytes(), LICENSE.getBytes(), account.toUpperCase().getBytes());
                    startAppLauncher(true);
                } else {
                    startAppLauncher(false);
                }
            }
        }
    };

    /**
     * Starts the store purchase sheet for the cached product. The result comes back later through
     * mPurchasesUpdatedListener, not from this call.
     */
    public void makePurchase() {

        Log.i(TAG, "makePurchase mProductDetails=" + mProductDetails.toString());
        /**
         * 發起購買流程。
         * 根據商品（或商品）類型，可能不是立即完成購買交易。
         *  其他付款類型可能會出現待處理狀態的交易。
         *  各項商品的具體參數可透過BillingFlowParams.ProductDetailsParams 定義
         */
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(mProductDetails)
                                        .build()
                        )
                )
                .build();

        // 開始呼叫主view的啟動購買流程; only an Activity can show the purchase sheet: from the IME nothing is launched and it stays unpaid
        if (mContext instanceof Activity)
            mBillingClient.launchBillingFlow((Activity) mContext, billingFlowParams);
    }

    /**
     * Called from many callbacks, so it tolerates repeats. Exceptions from dismiss are ignored,
     * and the finally block clears the field either way.
     */
    private void doDialogDismiss() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            mProgressDialog = null;
        }
    }

    /**
     * Mode 1 selects the product-code check. Any other value, including 0, which
     * checkLocalCodeLicense writes when the account changes, uses the store-account file.
     */
    public boolean checkLocalLicense(boolean shouldStartMainLauncher) {
        // 根據之前儲存的licenseMode 去呼叫相對應的方法
        int mode =  Settings.getActiveLicenseMode(mContext);
        PPLog.debugLog("Payment2025", "checkLocalLicense=" + mode);
        if (mode == 1) {
            return checkLocalCodeLicense(shouldStartMainLauncher);
        } else {
            return checkLocalIAPLicense(shouldStartMainLauncher);
        }
    }

    /**
     * Returns true only when the native check returns 0 for the upper-cased account; an empty or
     * '@'-less account returns false. A broadcast is sent only when shouldStartMainLauncher is
     * true.
     */
    public boolean checkLocalIAPLicense(boolean shouldStartMainLauncher) {
        // 使用google store帳戶進行購買
        String account = Utility.getBuyAccount(mContext);
        account = account.contains("@") ? account : "";
        Log.d(TAG, "Account=" + account);

        if (!account.isEmpty()) {
            String path = mContext.getApplicationInfo().dataDir + File.separator;
            Log.d(TAG, "getPath=" + path);
            int result = JNISDK_LITE.VerifyPaymentFile(path.getBytes(), account.toUpperCase().getBytes(), 10);
            Log.d(TAG, "VerifyPaymentFile=" + result);
            if (result == 0) {
                if (shouldStartMainLauncher) {
                    startAppLauncher(true);
                }
                return true;
            } else {
                if (shouldStartMainLauncher) {
                    startAppLauncher(false);
                }
            }
        } else if (shouldStartMainLauncher) {
            startAppLauncher(false);
        }
        return false;
    }

    /**
     * Accepts the product code only if the saved account matches one of this device's identifiers.
     * A mismatch resets the mode to 0, so the next checkLocalLicense uses the store path.
     */
    private boolean checkLocalCodeLicense(boolean shouldStartMainLauncher) {
        // 使用產品碼進行驗證
        PPLog.debugLog(TAG, "啟動碼 授權檢查==> 開始.");

        // 獲取目前裝置綁定的帳號
        ArrayList<String> aryAccount = new ArrayList<>();
        // Candidate identifiers are the device's Google accounts plus the Wi-Fi MAC string from
        // PPLicenseChecker.
        Utility.getGoogleAccounts(mContext, aryAccount);
        aryAccount.add(PPLicenseChecker.getWifiMacAddress(mContext));

        // 獲取儲存的帳號
        String savedAccount = Settings.getAccount(mContext);

        // 確認帳號是否異動
        boolean isChangedAccount = true;
        // A null or empty saved account counts as changed. The loop does not break, but any single
        // case-insensitive match is enough to clear the flag.
        if (savedAccount != null && !savedAccount.isEmpty()) {
            for (String account : aryAccount) {
                if(savedAccount.compareToIgnoreCase(account) == 0) {
                    isChangedAccount = false;
                }
            }
        }

        PPLog.debugLog("Payment2025", "checkLocalCodeLicense getEmail=" + savedAccount);
        PPLog.debugLog("Payment2025", "checkLocalCodeLicense isChangeAccount=" + isChangedAccount);
        // 有異動就更新我們自己的license mode
        if (isChangedAccount) {
            // Resetting to 0 moves later checks to the store-account path; the current call
            // returns false.
            Settings.setActiveLicenseMode(mContext, 0);

            if (shouldStartMainLauncher) {
                startAppLauncher(false);
            }
        } else {
            String path = mContext.getApplicationInfo().dataDir + File.separator;
            // Reached only when the saved account matched, so it is non-empty here. It is
            // upper-cased and passed as chars, not bytes.
            String seral_number = Settings.getAccount(mContext).toUpperCase();
            int result = JNISDK_LITE.VerifyPaymentFile2(path.getBytes(), seral_number.toCharArray(), 10);
            PPLog.debugLog("Payment2025", "啟動碼 授權檢查==> 檢查加密檔案的結果為 " + result);
            // This native check treats 1 or 3 as success, unlike the 0 used by VerifyPaymentFile.
            // Any other value returns false and sends no broadcast, even when a launcher start was
            // requested.
            if (result == 1 || result == 3) {
                Settings.setActiveLicenseMode(mContext, 1);

                if (shouldStartMainLauncher) {
                    startAppLauncher(true);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a broadcast rather than starting anything. Receivers of the action string read
     * "is_premium" to learn the verdict.
     */
    private void startAppLauncher(boolean bIsLicensed) {
        Log.d(TAG, "startAppLauncher mVerifyEnable=" + mVerifyEnable);
        Log.d(TAG, "startAppLauncher aIsLicensed=" + bIsLicensed);
        Intent launchAppSettingsIntent = new Intent("com.zenvetia.freewriter.billing.ACTION_CHECK_PURCHASE");
        launchAppSettingsIntent.putExtra("is_premium", bIsLicensed);
        // The broadcast goes through mContext, so it works from the input method as well as from
        // an Activity.
        mContext.sendBroadcast(launchAppSettingsIntent);
    }

    protected void onCreateDialog(int id) {
        switch(id){
            // The dialog is not cancelable, so the back key is handled by the key listener.
            // Closing it sends no broadcast, unlike the other two cases.
            case DIALOG_NOT_NETWORK_ID:
                new AlertDialog.Builder(mContext).
                        setTitle(R.string.app_name).
                        setMessage(R.string.gif_no_internet_alert).
                        setNegativeButton(R.string.ids_lvl_dialog_quit_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).
                        setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                // Returning false leaves the key event unconsumed even after
                                // dismissing.
                                return false;
                            }
                        }).setCancelable(false).show();
                break;
            // Both the quit button and the back key broadcast unlicensed, so a listener waiting
            // for a verdict still gets one.
            case DIALOG_CANNOT_CONNECT_ID:
                new AlertDialog.Builder(mContext).
                        setTitle(R.string.app_name).
                        setCancelable(false).
                        setMessage(R.string.gif_no_internet_alert).
                        setNegativeButton(R.string.ids_lvl_dialog_quit_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startAppLauncher(false);
                            }
                        }).
                        setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    startAppLauncher(false);
                                }
                                return false;
                            }
                        }).create();
                break;
            // Same behavior as the connection case, but with the billing-not-supported message.
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                new AlertDialog.Builder(mContext).
                        setTitle(R.string.app_name).
                        setCancelable(false).
                        setMessage(R.string.Prot_license_validating_message_not_support).
                        setNegativeButton(R.string.ids_lvl_dialog_quit_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startAppLauncher(false);
                            }
                        }).
                        setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    startAppLauncher(false);
                                }
                                return false;
                            }
                        }).create();
                break;
        }
    }
}
