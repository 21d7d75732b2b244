package org.miralor.and.datamanager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The store's purchase record kept in general-data slot 9 (MainDataManager.storePurchases): the
 * receipts of completed purchases that the server has not granted yet, each with its product id.
 * The network thread and the main thread both change it, so it is written under its own lock.
 */
public class PurchasesData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, String> mReceipts = new HashMap<String, String>();

	public synchronized void addReceipt(String productId, String receipt) {
		mReceipts.put(receipt, productId);
	}

	public synchronized void removeReceipt(String receipt) {
		mReceipts.remove(receipt);
	}

	/** A copy: receipt to product id. */
	public synchronized Map<String, String> getReceipts() {
		return new HashMap<String, String>(mReceipts);
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
