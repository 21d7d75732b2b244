package org.miralor.and.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telrolor.dispatcher.events.Event;
import com.telrolor.dispatcher.events.EventListener;
import com.telrolor.dispatcher.events.SimpleEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.ShopDataManager.Shop.ShopItemsSet.ShopItem;
import org.miralor.and.datamanager.ShopDataManager.ShopProductType;
import org.miralor.and.etc.TopActivityManager;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.MainNetworkManager;

/**
 * Singleton between the screens and the store: asks the store for the prices of the shop's
 * products, starts purchases and sends each completed purchase's receipt to the game server, which
 * grants it.
 */
public class InAppManager implements StoreManagerDelegateInterface {

	public enum PurchaseSource {
		SHOP, MINISHOP, LOCKED_TASK
	}

	public static final String EVENT_PRICE_UPDATE = "EVENT_PRICE_UPDATE";

	private static InAppManager instance;

	private final StoreManagerInterface mStoreManager = new GooglePlayManager();
	private final Map<String, PurchaseSource> mPurchaseSources = new HashMap<String, PurchaseSource>();
	private boolean mStoreStarted = false;
	private boolean mStoreReady = false;
	private boolean mPricesRequested = false;
	private boolean mPricesOutdated = false;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The shop may come on a network thread; the store is driven from the main thread only.
	 */
	private final EventListener mShopUpdateListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					updatePrices();
				}
			});
		}
	};

	public static synchronized InAppManager getInstance() {
		if (instance == null) {
			instance = new InAppManager();
		}
		return instance;
	}

	protected InAppManager() {
		SmappsScanwords.getEventsDispatcher().addListener(MainDataManager.EVENT_SHOP_DATA_UPDATE, mShopUpdateListener);

		Activity activity = MainMenuActivity.instance;
		if (activity == null && TopActivityManager.get() != null) {
			activity = TopActivityManager.get().getTopActivity();
		}
		startStore(activity);
	}

	/**
	 * The store needs an activity to start; without one it starts with the first purchase.
	 */
	private synchronized void startStore(Activity activity) {
		if (mStoreStarted || activity == null) {
			return;
		}
		mStoreStarted = true;
		mStoreManager.initManager(this, activity);
	}

	/**
	 * Asks the prices of every product of the shop; while an answer is awaited, a new shop is asked
	 * for when it comes.
	 */
	private synchronized void updatePrices() {
		if (!mStoreReady) {
			return;
		}
		if (mPricesRequested) {
			mPricesOutdated = true;
			return;
		}

		List<String> productIds = new ArrayList<String>();
		for (ShopProductType type : ShopProductType.values()) {
			List<ShopItem> items = MainDataManager.getInstance().getShopDataManager().getShopItemsOfType(type);
			if (items == null) {
				continue;
			}
			for (ShopItem item : items) {
				if (!productIds.contains(item.getId())) {
					productIds.add(item.getId());
				}
			}
		}

		if (productIds.isEmpty()) {
			return;
		}
		mPricesRequested = true;
		mStoreManager.updatePricesForProducts(productIds);
	}

	/**
	 * Never null: "" while the price is unknown.
	 */
	public String getPriceForProductId(String productId) {
		String price = mStoreManager.getPriceForProduct(productId);
		return price == null ? "" : price;
	}

	public void purchaseProduct(String productId, Activity activity, PurchaseSource source) {
		startStore(activity);
		synchronized (this) {
			mPurchaseSources.put(productId, source);
		}
		mStoreManager.purchaseProduct(productId, activity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mStoreManager.handleActivityResult(requestCode, resultCode, data);
	}

	public void clear() {
		mStoreManager.clear();
	}

	@Override
	public void initComplete() {
		synchronized (this) {
			mStoreReady = true;
		}
		updatePrices();
	}

	@Override
	public void pricesUpdated() {
		boolean askAgain;
		synchronized (this) {
			mPricesRequested = false;
			askAgain = mPricesOutdated;
			mPricesOutdated = false;
		}
		if (askAgain) {
			updatePrices();
		}
		SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(EVENT_PRICE_UPDATE));
	}

	@Override
	public void purchaseCanceled(String productId) {
		SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "purchase_" + sourceName(productId) + "_canceled_" + productId);
	}

	@Override
	public void purchaseComplete(final String productId, String base64Receipt) {
		Log.v("SkanwordsInApp", "purchaseComplete " + productId);
		final String source = sourceName(productId);
		SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "purchase_" + source + "_complete_" + productId);

		// kept until the server has granted it: a receipt that does not reach it goes again after a login
		MainDataManager.getInstance().getPurchasesData().addReceipt(productId, base64Receipt);
		MainDataManager.getInstance().storePurchases();
		MainNetworkManager.getInstance().sendPurchase(productId, base64Receipt, new MainNetworkManager.RequestCompletionBlock() {
			@Override
			public void complete(boolean success) {
				Log.v("SkanwordsInApp", "purchase " + productId + " sent: " + success);
				if (!success) {
					SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION, "purchase_" + source + "_not_sent_" + productId);
				}
			}
		});
	}

	private synchronized String sourceName(String productId) {
		PurchaseSource source = mPurchaseSources.remove(productId);
		return source == null ? "unknown" : source.name().toLowerCase();
	}
}
