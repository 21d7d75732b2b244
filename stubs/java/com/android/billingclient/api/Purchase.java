// STAND-IN for Play Billing (com.android.billingclient), not the real library: written for this project from its callers.
package com.android.billingclient.api;

import java.util.List;

/** STAND-IN for Play Billing's Purchase (see BillingClient). */
public final class Purchase {
	private final String mOrderId;
	private final String mPackageName;
	private final List<String> mProducts;
	private final long mPurchaseTime;
	private final String mPurchaseToken;

	Purchase(String orderId, String packageName, List<String> products, long purchaseTime, String purchaseToken) {
		mOrderId = orderId;
		mPackageName = packageName;
		mProducts = products;
		mPurchaseTime = purchaseTime;
		mPurchaseToken = purchaseToken;
	}

	public List<String> getProducts() {
		return mProducts;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	/** 1 = purchased. */
	public int getPurchaseState() {
		return 1;
	}

	public String getDeveloperPayload() {
		return "";
	}

	@Override
	public String toString() {
		return "Purchase{" + mOrderId + " " + mProducts + "}";
	}
}
