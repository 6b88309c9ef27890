/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), called members only.
 * The stand-in store answers "unpaid": setup succeeds, the user owns no purchase, the asked product
 * exists, and the purchase sheet ends with USER_CANCELED. Every listener is called on the main looper,
 * as the real library does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class BillingClient {

	public @interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
	}

	public @interface ProductType {
		String INAPP = "inapp";
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public abstract void startConnection(BillingClientStateListener listener);

	public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

	public abstract void queryProductDetailsAsync(QueryProductDetailsParams params,
			ProductDetailsResponseListener listener);

	public abstract void acknowledgePurchase(AcknowledgePurchaseParams params,
			AcknowledgePurchaseResponseListener listener);

	public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

	public static final class Builder {
		private final Context mContext;
		private PurchasesUpdatedListener mListener;

		private Builder(Context context) {
			mContext = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		public BillingClient build() {
			return new StandInBillingClient(mContext, mListener);
		}
	}
}
