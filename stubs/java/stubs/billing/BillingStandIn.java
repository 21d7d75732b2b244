// STAND-IN for Play Billing (its store), not the real library: written for this project from its callers.
package stubs.billing;

import java.util.List;

/**
 * The store behind the Play Billing stand-in (com.android.billingclient.api). With no store it
 * answers UNPAID: no product, no price, no purchase. Only tests install a store (setStore is
 * reached from their copy of this package).
 */
public final class BillingStandIn {

	/** What a store sells and how a purchase ends; written by the tests alone. */
	public interface Store {
		/** The product's formatted price, or null when it is not sold. */
		String getPrice(String productId);

		/** The response code (BillingClient.BillingResponseCode) a launched purchase ends with. */
		int purchase(List<String> productIds);
	}

	private static volatile Store sStore;

	private BillingStandIn() {
	}

	/** Reached from the tests' package stubs.billing alone. */
	static void setStore(Store store) {
		sStore = store;
	}

	public static Store getStore() {
		return sStore;
	}
}
