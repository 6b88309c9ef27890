/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), called members only.
 * The client behind BillingClient.newBuilder(...).build(): a store where the user has paid nothing.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

class StandInBillingClient extends BillingClient {

	/**
	 * The purchases the stand-in store holds for this user: none. Package-private, so only code in
	 * this package (a test) can put one here.
	 */
	static final List<Purchase> sOwnedPurchases = new ArrayList<>();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener mPurchasesUpdatedListener;

	StandInBillingClient(Context context, PurchasesUpdatedListener listener) {
		mPurchasesUpdatedListener = listener;
	}

	@Override
	public void startConnection(final BillingClientStateListener listener) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
			}
		});
	}

	@Override
	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		final List<Purchase> purchases = new ArrayList<>(sOwnedPurchases);
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
			}
		});
	}

	@Override
	public void queryProductDetailsAsync(QueryProductDetailsParams params,
			final ProductDetailsResponseListener listener) {
		final List<ProductDetails> details = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.getProductList()) {
			details.add(new ProductDetails(product.getProductId(), product.getProductType()));
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
						new QueryProductDetailsResult(details));
			}
		});
	}

	@Override
	public void acknowledgePurchase(AcknowledgePurchaseParams params,
			final AcknowledgePurchaseResponseListener listener) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
			}
		});
	}

	/**
	 * The sheet opens (OK) and the user leaves it without buying: USER_CANCELED with no purchases
	 * reaches the listener given to the builder.
	 */
	@Override
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPurchasesUpdatedListener != null) {
					mPurchasesUpdatedListener.onPurchasesUpdated(
							new BillingResult(BillingResponseCode.USER_CANCELED), null);
				}
			}
		});
		return new BillingResult(BillingResponseCode.OK);
	}
}
