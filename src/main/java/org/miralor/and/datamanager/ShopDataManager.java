/*
 * Keeps the shop in memory and in general-data slot 1, with its hash in slot 13. updateShopData
 * stamps the arrival time, stores the shop when asked, and dispatches EVENT_SHOP_DATA_UPDATE
 * synchronously. Lookups find an item set by matching a product type's server name against the
 * set's type. The sale countdown is derived from the stamped time, so when the shop was stored it
 * keeps counting across restarts.
 */
package org.miralor.and.datamanager;

import com.telrolor.dispatcher.events.SimpleEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.miralor.and.SmappsScanwords;

/**
 * The shop from the server: its item sets per product type, the sale and its time left.
 */
public class ShopDataManager {
	private static final int SLOT_SHOP = 1;
	private static final int SLOT_SHOP_HASH = 13;

	public enum ShopProductType {
		/**
		 * These strings must match the type values the server sends in each set; getSet compares
		 * them exactly.
		 */
		HINTS("hints"), SUBSCRIPTION("subscription"), MINI_SHOP("mini_shop");

		private final String mServerName;

		ShopProductType(String serverName) {
			mServerName = serverName;
		}

		public String getServerName() {
			return mServerName;
		}
	}

	public static class Shop implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Seconds of sale left at receivedTime, as getSaleTimeLeft reads it.
		 */
		private long saleTimeLeft;
		private List<ShopItemsSet> sets;
		/** When the shop arrived (ms), the start of saleTimeLeft. */
		private long receivedTime;

		public List<ShopItemsSet> getSets() {
			// A missing list yields a new empty list on each call; it is not kept in the shop.
			return sets == null ? new ArrayList<ShopItemsSet>() : sets;
		}

		public static class ShopItemsSet implements Serializable {
			private static final long serialVersionUID = 1L;
			private String type;
			private boolean sale;
			private List<ShopItem> items;

			public String getType() {
				return type;
			}

			public boolean isSale() {
				return sale;
			}

			public List<ShopItem> getItems() {
				return items == null ? new ArrayList<ShopItem>() : items;
			}

			public static class ShopItem implements Serializable {
				private static final long serialVersionUID = 1L;
				private String id;
				private String name;
				private boolean sale;
				private String iconName;
				private int vipScanwordsNew;
				private int vipScanwordsArchive;
				private boolean defaultItem;

				public String getId() {
					return id;
				}

				public String getName() {
					return name;
				}

				public boolean isSale() {
					return sale;
				}

				public String getIconName() {
					return iconName;
				}

				public int getVipScanwordsNew() {
					return vipScanwordsNew;
				}

				public int getVipScanwordsArchive() {
					return vipScanwordsArchive;
				}

				public boolean isDefaultItem() {
					return defaultItem;
				}
			}
		}
	}

	private Shop mShop;
	private String mShopHash;

	public void retrieveData() {
		mShop = (Shop) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(SLOT_SHOP);
		mShopHash = (String) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(SLOT_SHOP_HASH);
	}

	public String getShopHash() {
		return mShopHash;
	}

	public void setShopHash(String shopHash) {
		mShopHash = shopHash;
		SmappsScanwords.getDatabaseHelper().storeGeneralData(shopHash, SLOT_SHOP_HASH);
	}

	/**
	 * Replaces the shop (store: keep it across restarts) and tells the store manager, which asks
	 * the new products' prices.
	 */
	public void updateShopData(Shop shop, boolean store) {
		if (shop == null)
			return;
		// Stamped before storing, so the stored copy carries the arrival time and the countdown
		// continues after a restart instead of starting over.
		shop.receivedTime = System.currentTimeMillis();
		mShop = shop;
		if (store)
			SmappsScanwords.getDatabaseHelper().storeGeneralData(shop, SLOT_SHOP);
		SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(MainDataManager.EVENT_SHOP_DATA_UPDATE));
	}

	private Shop.ShopItemsSet getSet(ShopProductType type) {
		if (mShop == null)
			return null;
		for (Shop.ShopItemsSet set : mShop.getSets()) {
			// The first set with a matching type wins; later ones of the same type are ignored.
			if (type.getServerName().equals(set.getType()))
				return set;
		}
		return null;
	}

	/** The items of the type, none while the shop has not arrived. */
	public List<Shop.ShopItemsSet.ShopItem> getShopItemsOfType(ShopProductType type) {
		Shop.ShopItemsSet set = getSet(type);
		// A new list, so callers can change it without touching the shop's set.
		List<Shop.ShopItemsSet.ShopItem> items = new ArrayList<Shop.ShopItemsSet.ShopItem>();
		if (set != null)
			items.addAll(set.getItems());
		return items;
	}

	/**
	 * The item marked default, else the first; an empty item when the shop has none.
	 */
	public Shop.ShopItemsSet.ShopItem getDefaultShopItemOfType(ShopProductType type) {
		List<Shop.ShopItemsSet.ShopItem> items = getShopItemsOfType(type);
		if (items.isEmpty())
			return new Shop.ShopItemsSet.ShopItem();
		for (Shop.ShopItemsSet.ShopItem item : items) {
			if (item.isDefaultItem())
				return item;
		}
		return items.get(0);
	}

	/** Seconds left of the sale, 0 when there is none. */
	public long getSaleTimeLeft() {
		if (mShop == null)
			return 0;
		// Example: saleTimeLeft 3600 with 90,000 ms since receivedTime gives 90,000 / 1000 = 90
		// seconds elapsed, leaving 3510. Once the elapsed time passes the sale length, max clamps
		// the result to 0.
		return Math.max(0, mShop.saleTimeLeft - (System.currentTimeMillis() - mShop.receivedTime) / 1000);
	}

	public boolean saleEnabled() {
		return getSaleTimeLeft() > 0;
	}

	public boolean shopItemsTypeWithSale(ShopProductType type) {
		Shop.ShopItemsSet set = getSet(type);
		// Needs both the set's sale flag and time left, so a set marked for sale stops counting as
		// one once the countdown reaches 0.
		return set != null && set.isSale() && saleEnabled();
	}
}
