/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), called members only.
 */
package com.android.billingclient.api;

public final class ProductDetails {
	private final String mProductId;
	private final String mProductType;

	ProductDetails(String productId, String productType) {
		mProductId = productId;
		mProductType = productType;
	}

	@Override
	public String toString() {
		return "ProductDetails{productId='" + mProductId + "', productType='" + mProductType + "'}";
	}
}
