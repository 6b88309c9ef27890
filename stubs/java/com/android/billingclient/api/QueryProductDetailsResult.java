/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), called members only.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
	private final List<ProductDetails> mProductDetailsList;

	QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
		mProductDetailsList = productDetailsList;
	}

	public List<ProductDetails> getProductDetailsList() {
		return mProductDetailsList;
	}
}
