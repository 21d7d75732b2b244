// STAND-IN for Play Billing (com.android.billingclient), not the real library: written for this project from its callers.
package com.android.billingclient.api;

import java.util.List;

/** STAND-IN for Play Billing's ProductDetailsResponseListener (see BillingClient). */
public interface ProductDetailsResponseListener {
	void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
