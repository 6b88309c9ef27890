/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), called members only.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
	private final List<Product> mProductList;

	private QueryProductDetailsParams(List<Product> productList) {
		mProductList = productList;
	}

	List<Product> getProductList() {
		return mProductList;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<Product> mProductList = new ArrayList<>();

		private Builder() {
		}

		/**
		 * Takes any list, whereas the library throws on an empty list or on products of mixed
		 * types.
		 */
		public Builder setProductList(List<Product> productList) {
			mProductList = new ArrayList<>(productList);
			return this;
		}

		public QueryProductDetailsParams build() {
			return new QueryProductDetailsParams(mProductList);
		}
	}

	public static final class Product {
		private final String mProductId;
		private final String mProductType;

		private Product(String productId, String productType) {
			mProductId = productId;
			mProductType = productType;
		}

		String getProductId() {
			return mProductId;
		}

		String getProductType() {
			return mProductType;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String mProductId;
			private String mProductType;

			private Builder() {
			}

			public Builder setProductId(String productId) {
				mProductId = productId;
				return this;
			}

			public Builder setProductType(String productType) {
				mProductType = productType;
				return this;
			}

			/**
			 * Builds with a missing id or type, whereas the library throws.
			 */
			public Product build() {
				return new Product(mProductId, mProductType);
			}
		}
	}
}
