/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), called members only.
 * The stand-in store sells nothing, so only code in this package creates one.
 */
package com.android.billingclient.api;

public class Purchase {

	public @interface PurchaseState {
		int PURCHASED = 1;
	}

	private final int mPurchaseState;
	private final boolean mAcknowledged;
	private final String mPurchaseToken;

	Purchase(int purchaseState, boolean acknowledged, String purchaseToken) {
		mPurchaseState = purchaseState;
		mAcknowledged = acknowledged;
		mPurchaseToken = purchaseToken;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public boolean isAcknowledged() {
		return mAcknowledged;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	@Override
	public String toString() {
		return "Purchase{state=" + mPurchaseState + ", acknowledged=" + mAcknowledged
				+ ", token='" + mPurchaseToken + "'}";
	}
}
