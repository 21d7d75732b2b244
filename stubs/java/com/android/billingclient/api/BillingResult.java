// STAND-IN for Play Billing (com.android.billingclient), not the real library: written for this project from its callers.
package com.android.billingclient.api;

/** STAND-IN for Play Billing's BillingResult (see BillingClient). */
public final class BillingResult {
	private final int mResponseCode;

	BillingResult(int responseCode) {
		mResponseCode = responseCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	@Override
	public String toString() {
		return "BillingResult{responseCode=" + mResponseCode + "}";
	}
}
