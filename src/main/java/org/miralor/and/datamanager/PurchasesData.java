package org.miralor.and.datamanager;

import java.io.Serializable;

/**
 * The store's purchase record kept in general-data slot 9 (MainDataManager.storePurchases); it
 * holds nothing yet.
 */
public class PurchasesData implements Serializable {
	private static final long serialVersionUID = 1L;
}
