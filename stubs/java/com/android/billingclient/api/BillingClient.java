// STAND-IN for Play Billing (com.android.billingclient), not the real library: written for this project from its callers.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.billing.BillingStandIn;

/**
 * STAND-IN for Play Billing's BillingClient (the library is not served here). It answers unpaid:
 * it knows no product, so there is no price and no purchase. Only tests install a store that
 * sells (stubs.billing.BillingStandIn). Answers arrive later on the main looper, as from the
 * store.
 */
public class BillingClient {

	public static final class ProductType {
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_UNAVAILABLE = 4;
	}

	public static class Builder {
		private final Context mContext;
		private PurchasesUpdatedListener mListener;

		Builder(Context context) {
			mContext = context;
		}

		/**
		 * Ignored in this stub, whereas Play Billing's builder throws unless pending purchases are
		 * enabled.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(mContext, mListener);
		}
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	private static int sOrderNumber = 0;

	private final Context mContext;
	private final PurchasesUpdatedListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mReady;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void startConnection(final BillingClientStateListener listener) {
		// Setup always succeeds here and no disconnect is ever reported, unlike Play Billing,
		// which must bind to the Play Store service and can fail.
		mHandler.post(() -> {
			mReady = true;
			listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
		});
	}

	public boolean isReady() {
		return mReady;
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
		final List<ProductDetails> details = new ArrayList<>();
		BillingStandIn.Store store = BillingStandIn.getStore();
		for (QueryProductDetailsParams.Product product : params.getProductList()) {
			String price = store != null ? store.getPrice(product.getProductId()) : null;
			if (price != null) {
				details.add(new ProductDetails(product.getProductId(), price));
			}
		}
		mHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		BillingStandIn.Store store = BillingStandIn.getStore();
		if (store == null) {
			return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
		}
		List<String> products = new ArrayList<>();
		for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
			products.add(p.getProductDetails().getProductId());
		}
		int number = ++sOrderNumber;
		final Purchase purchase = new Purchase("GPA.0000-0000-" + number, mContext.getPackageName(), products,
				System.currentTimeMillis(), "stand-in-token-" + number);
		// No purchase screen opens, and the result is the installed store's fixed code, whereas
		// Play Billing reports what the user did.
		final BillingResult result = new BillingResult(store.purchase(products));
		mHandler.post(() -> mListener.onPurchasesUpdated(result, Collections.singletonList(purchase)));
		return new BillingResult(BillingResponseCode.OK);
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		mHandler.post(() -> listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.getPurchaseToken()));
	}
}
