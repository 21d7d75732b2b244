// STAND-IN for Play Billing (com.android.billingclient), not the real library: written for this project from its callers.
package com.android.billingclient.api;

/** STAND-IN for Play Billing's ProductDetails (see BillingClient): a product id and its price. */
public final class ProductDetails {

	public static final class OneTimePurchaseOfferDetails {
		private final String mFormattedPrice;

		OneTimePurchaseOfferDetails(String formattedPrice) {
			mFormattedPrice = formattedPrice;
		}

		public String getFormattedPrice() {
			return mFormattedPrice;
		}
	}

	private final String mProductId;
	private final OneTimePurchaseOfferDetails mOffer;

	ProductDetails(String productId, String formattedPrice) {
		mProductId = productId;
		mOffer = new OneTimePurchaseOfferDetails(formattedPrice);
	}

	public String getProductId() {
		return mProductId;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return mOffer;
	}
}
