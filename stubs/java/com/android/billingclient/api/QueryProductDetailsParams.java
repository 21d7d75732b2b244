// STAND-IN for Play Billing (com.android.billingclient), not the real library: written for this project from its callers.
package com.android.billingclient.api;

import java.util.List;

/** STAND-IN for Play Billing's QueryProductDetailsParams (see BillingClient). */
public final class QueryProductDetailsParams {

	public static final class Product {
		private final String mProductId;

		private Product(String productId) {
			mProductId = productId;
		}

		String getProductId() {
			return mProductId;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String mProductId;

			public Builder setProductId(String productId) {
				mProductId = productId;
				return this;
			}

			/**
			 * The type is ignored and never checked here, unlike Play Billing, which requires a
			 * product type on each product.
			 */
			public Builder setProductType(String productType) {
				return this;
			}

			public Product build() {
				return new Product(mProductId);
			}
		}
	}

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
		private List<Product> mProductList;

		public Builder setProductList(List<Product> productList) {
			mProductList = productList;
			return this;
		}

		public QueryProductDetailsParams build() {
			return new QueryProductDetailsParams(mProductList);
		}
	}
}
