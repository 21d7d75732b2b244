package org.miralor.and.inappbilling;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * A store's purchase flow as InAppManager drives it; GooglePlayManager is the Play Store's.
 */
public interface StoreManagerInterface {

	void initManager(StoreManagerDelegateInterface delegate, Activity activity);

	void clear();

	void updatePricesForProducts(List<String> productIDList);

	/**
	 * "" while the price is unknown.
	 */
	String getPriceForProduct(String productID);

	void purchaseProduct(String productID, Activity activity);

	void handleActivityResult(int requestCode, int resultCode, Intent data);
}
