// STAND-IN for Play Billing (com.android.billingclient), not the real library: written for this project from its callers.
package com.android.billingclient.api;

import java.util.List;

/** STAND-IN for Play Billing's BillingFlowParams (see BillingClient). */
public final class BillingFlowParams {

	public static final class ProductDetailsParams {
		private final ProductDetails mProductDetails;

		private ProductDetailsParams(ProductDetails productDetails) {
			mProductDetails = productDetails;
		}

		ProductDetails getProductDetails() {
			return mProductDetails;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private ProductDetails mProductDetails;

			public Builder setProductDetails(ProductDetails productDetails) {
				mProductDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams(mProductDetails);
			}
		}
	}

	private final List<ProductDetailsParams> mList;

	private BillingFlowParams(List<ProductDetailsParams> list) {
		mList = list;
	}

	List<ProductDetailsParams> getProductDetailsParamsList() {
		return mList;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<ProductDetailsParams> mList;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
			mList = list;
			return this;
		}

		/**
		 * Builds even with a null or empty list, where Play Billing's builder throws for missing
		 * product details.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(mList);
		}
	}
}
