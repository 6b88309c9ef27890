/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), called members only.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
	private final String mProductType;

	private QueryPurchasesParams(String productType) {
		mProductType = productType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String mProductType;

		private Builder() {
		}

		public Builder setProductType(String productType) {
			mProductType = productType;
			return this;
		}

		/**
		 * Builds without a product type, whereas the library throws instead.
		 */
		public QueryPurchasesParams build() {
			return new QueryPurchasesParams(mProductType);
		}
	}
}
