/*
 * Wraps the Play Billing client behind StoreManagerInterface for one-time in-app products.
 * initManager builds the client with this object as purchase listener and connects, then tells the
 * delegate initComplete once setup finishes. updatePricesForProducts fetches product details into
 * the skuDetails cache, and getPriceForProduct and purchaseProduct read only that cache, so they
 * return nothing useful until a query has come back and the client is ready. Purchase results
 * arrive in onPurchasesUpdated, which consumes each successful purchase and reports every product
 * in it to the delegate as Base64 of the text built by purchaseToString.
 */
package org.miralor.and.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class GooglePlayManager implements StoreManagerInterface, PurchasesUpdatedListener, ConsumeResponseListener {

    /**
     * Gets init, price and purchase callbacks; each callback checks it for null, so events before
     * initManager or with a null delegate are dropped.
     */
    private StoreManagerDelegateInterface mDelegate = null;
    private BillingClient billingClient;
    /**
     * Null until the first product query returns, then replaced whole by each query result.
     */
    private List<ProductDetails> skuDetails;
    /**
     * True while a product query is pending, so a second query is refused until the callback
     * clears it.
     */
    private boolean mStarted;

    public GooglePlayManager() {
        Log.d("", "Starting setup.");
    }

    public void initManager(StoreManagerDelegateInterface aDelegate, Activity activity) {
        mDelegate = aDelegate;

        // setListener(this) routes every purchase result to onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("", "billingResult: " + billingResult);
                // Called whatever response code setup produced, so the delegate is told init is
                // complete even when billing is unavailable.
                if (mDelegate != null) {
                    mDelegate.initComplete();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted here; methods that check isReady return early while
                // the client is disconnected.
                Log.e("", "onBillingServiceDisconnected: ");
            }
        });
    }

    public void clear() {
    }

    public void restorePurchases(Activity activity) {
    }

    public void updatePricesForProducts(List<String> productIDList) {
        // Needs initManager first; an empty id list sends no query and leaves the cache as it was.
        if (billingClient == null || productIDList.size() == 0) {
            return;
        }

        // A call made while a query is pending is dropped, not queued, so its ids are never
        // fetched.
        if (mStarted) {
            return;
        }

        List<QueryProductDetailsParams.Product> products = productIDList.stream().map(id -> QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()).collect(Collectors.toList());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            // The cache holds only the latest query's products: after querying a and b and then c
            // alone, getPriceForProduct for a returns an empty string.
            skuDetails = productDetailsList;
            mStarted = false;
            if (mDelegate != null) {
                mDelegate.pricesUpdated();
            }
        });
        // Set after the async call is made; the callback resets it to false.
        mStarted = true;
    }

    public String getPriceForProduct(String productID) {
        // An empty string means unknown price: no cache yet, client not ready, id not cached, or
        // no one-time offer.
        if (skuDetails == null || !billingClient.isReady()) {
            return "";
        }

        for (ProductDetails details : skuDetails) {
            if (details.getProductId().equals(productID) && details.getOneTimePurchaseOfferDetails() != null) {
                return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }
        return "";
    }

    /**
     * Does nothing if the id is not cached or the client is not ready; the outcome of a launched
     * flow comes back later through onPurchasesUpdated.
     */
    public void purchaseProduct(String productID, Activity activity) {
        if (skuDetails == null || !billingClient.isReady()) {
            return;
        }

        for (ProductDetails details : skuDetails) {
            if (details.getProductId().equals(productID)) {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
                // Only the first cached entry with this id is used.
                break;
            }
        }
    }

    public void consumeProducts(List<String> consumableIDs) {

    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public String getAppStoreName() {
        return "google";
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Consume results are only logged; the delegate has already been told of the purchase by
        // then.
        Log.v("", "onConsumeResponse: " + billingResult + " " + purchaseToken);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.v("", "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + list);
        if (mDelegate == null) {
            return;
        }

        if (list != null && !list.isEmpty()) {
            // Update the UI and purchases inventory with new list of purchases
            for (Purchase p : list) {
                // The response code covers the whole batch, so every purchase in the list takes
                // the same branch.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    for (String productID : p.getProducts()) {
                        mDelegate.purchaseCanceled(productID);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(p.getPurchaseToken())
                                    .build();

                    // Consumption runs asynchronously, and purchaseComplete is called right after
                    // without waiting for it to succeed.
                    billingClient.consumeAsync(consumeParams, this);
                    for (String productID : p.getProducts()) {
                        // A purchase with several products gives one call per product, each
                        // payload carrying that product's id.
                        mDelegate.purchaseComplete(productID, Base64.encodeToString(purchaseToString(productID, p).getBytes(), Base64.DEFAULT));
                    }
                }
            }
        }
    }

    /**
     * Builds JSON-style text by concatenation, quoting every value as a string, so a purchaseState
     * of 1 becomes "1"; a null purchase gives an empty string.
     */
    public String purchaseToString(String productID, Purchase purchase) {
        if (purchase == null) {
            return "";
        }

        return "{" +
                "\"orderId\":\"" + purchase.getOrderId() + "\"" +
                ",\"packageName\":\"" + purchase.getPackageName() + "\"" +
                ",\"productId\":\"" + productID + "\"" +
                ",\"purchaseTime\":\"" + purchase.getPurchaseTime() + "\"" +
                ",\"purchaseState\":\"" + purchase.getPurchaseState() + "\"" +
                ",\"developerPayload\":\"" + purchase.getDeveloperPayload() + "\"" +
                ",\"token\":\"" + purchase.getPurchaseToken() + "\"" +
                "}";
    }
}
