package stubs.billing;

import java.util.List;

/** A store that sells every product at PRICE; each launched purchase ends with the given code. */
public class TestStore implements BillingStandIn.Store {
	public static final String PRICE = "99,00 руб.";
	private final int mPurchaseCode;

	private TestStore(int purchaseCode) {
		mPurchaseCode = purchaseCode;
	}

	public static void install(int purchaseCode) {
		BillingStandIn.setStore(new TestStore(purchaseCode));
	}

	public static void uninstall() {
		BillingStandIn.setStore(null);
	}

	@Override
	public String getPrice(String productId) {
		return PRICE;
	}

	@Override
	public int purchase(List<String> productIds) {
		return mPurchaseCode;
	}
}
