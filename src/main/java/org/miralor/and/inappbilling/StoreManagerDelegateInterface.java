package org.miralor.and.inappbilling;

/**
 * What a StoreManagerInterface reports back.
 */
public interface StoreManagerDelegateInterface {

	/**
	 * Sent once the store's setup has finished, whatever its result.
	 */
	void initComplete();

	/**
	 * Sent when the prices asked by updatePricesForProducts have come.
	 */
	void pricesUpdated();

	void purchaseCanceled(String productId);

	/**
	 * @param base64Receipt Base64 of the purchase's JSON, for the game server
	 */
	void purchaseComplete(String productId, String base64Receipt);
}
