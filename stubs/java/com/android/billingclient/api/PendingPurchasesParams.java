/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), called members only.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

	private PendingPurchasesParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder enableOneTimeProducts() {
			return this;
		}

		public PendingPurchasesParams build() {
			return new PendingPurchasesParams();
		}
	}
}
