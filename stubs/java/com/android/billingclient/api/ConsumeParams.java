// STAND-IN for Play Billing (com.android.billingclient), not the real library: written for this project from its callers.
package com.android.billingclient.api;

/** STAND-IN for Play Billing's ConsumeParams (see BillingClient). */
public final class ConsumeParams {
	private final String mPurchaseToken;

	private ConsumeParams(String purchaseToken) {
		mPurchaseToken = purchaseToken;
	}

	String getPurchaseToken() {
		return mPurchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String mPurchaseToken;

		public Builder setPurchaseToken(String purchaseToken) {
			mPurchaseToken = purchaseToken;
			return this;
		}

		public ConsumeParams build() {
			return new ConsumeParams(mPurchaseToken);
		}
	}
}
