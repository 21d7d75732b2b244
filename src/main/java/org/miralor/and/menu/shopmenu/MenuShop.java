/*
 * Shows a sectioned shop list for one product type, either the type passed in the fragment
 * arguments or hints by default. Each price-update event rebuilds the adapter from the shop data
 * manager, and each application timer event refreshes the timer rows. The fragment adds both event
 * listeners in onCreateView and removes them there and in onDestroy. Listener work moves to the UI
 * thread before it touches views. The nested adapter picks sections, rows and layouts from the
 * product type, whether that type has a sale, and whether the user is VIP. It caches the sale and
 * premium-timer row views it last bound so timer ticks can rewrite their labels in place.
 */
package org.miralor.and.menu.shopmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrolor.dispatcher.events.Event;
import com.telrolor.dispatcher.events.EventListener;

import java.util.List;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.ShopDataManager;
import org.miralor.and.datamanager.ShopDataManager.Shop.ShopItemsSet.ShopItem;
import org.miralor.and.datamanager.ShopDataManager.ShopProductType;
import org.miralor.and.etc.CustomFragment;
import org.miralor.and.etc.Utils;
import org.miralor.and.inappbilling.InAppManager;
import org.miralor.and.menu.ArraySectionedListAdapter;
import org.miralor.and.network.MainNetworkManager;

public class MenuShop extends CustomFragment {

	private ListView mList;

	private ShopDataManager.ShopProductType mListType;

	private ShopItemsAdapter mAdapter;
	private EventListener mTimerEventListener;
	private EventListener mPriceUpdateEventListener;
	private View mMainView;

	/**
	 * Row view types returned by getViewTypeForRowInSection; an ordinary product row uses 1.
	 */
	public static final int TYPE_ROW_TIMER_VIEW = 2;
	public static final int TYPE_ROW_SALE_VIEW = 3;
	public static final int TYPE_ROW_CANCEL_SUBSCRIPTION_VIEW = 4;
	public static final int TYPE_ROW_DESCRIPTION_VIEW = 5;


	@Override
	public void fragmentOpened() {

        updateFragment();
		super.fragmentOpened();
	}


    @Override
    public void updateFragment(boolean forceUpdate) {
        // Only a forced update passes the activity to the connection check; otherwise null is
        // passed. With a connection, info is requested with a null completion block, so nothing
        // here waits for the reply.
        if (MainNetworkManager.getInstance().hasNetworkConnection(forceUpdate ? getActivity() : null)) MainNetworkManager.getInstance().requestInfoWithCompleteBlock(2, getActivity(), null);
        super.updateFragment(forceUpdate);
    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.v("", " onCreateView  MenuShop");
		
		mMainView = inflater.inflate(R.layout.shop_menu_layout, container, false);
				
		mList = (ListView) mMainView.findViewById(R.id.shop_list);
	
		// A missing argument bundle or a missing "list_type" key falls back to HINTS; otherwise
		// the serialized ShopProductType is used as is.
		mListType = getArguments() != null && getArguments().containsKey("list_type") ? (ShopDataManager.ShopProductType) getArguments().getSerializable("list_type") : ShopDataManager.ShopProductType.HINTS;
		
		// A view made again drops the listeners of the one before.
		SmappsScanwords.getEventsDispatcher().removeListener("APPLICATION_TIMER_EVENT", mTimerEventListener);
		SmappsScanwords.getEventsDispatcher().removeListener("EVENT_PRICE_UPDATE", mPriceUpdateEventListener);
		// The timer listener does nothing while the fragment is detached or before any adapter
		// exists. That happens when setAdapter got a null list. It posts to the UI thread because
		// updateTimerItems writes to views.
		mTimerEventListener = new EventListener() {
			
			@Override
			public void onEvent(Event event) {

				if (MenuShop.this.getActivity() != null) {
					
					if (mAdapter == null)return;
					
					MenuShop.this.getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mAdapter.updateTimerItems();
							
						}
					});
					
				}
			}
		};
		
		mList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// A price update rebuilds the whole adapter through update(), so buy buttons pick up fresh
		// prices from InAppManager.
		mPriceUpdateEventListener = new EventListener() {
			
			@Override
			public void onEvent(Event event) {

				update();
				
			}
		};
		
		// Listeners are added in onCreateView; a recreated view's earlier pair is removed above,
		// the last pair in onDestroy.
		if (mTimerEventListener != null) {
			SmappsScanwords.getEventsDispatcher().addListener("APPLICATION_TIMER_EVENT", mTimerEventListener);
		}	
		
		SmappsScanwords.getEventsDispatcher().addListener("EVENT_PRICE_UPDATE", mPriceUpdateEventListener);
		setAdapter();
		
		return mMainView;
	}

	/**
	 * Does nothing while detached. Runs setAdapter on the UI thread because it replaces the
	 * ListView's adapter.
	 */
	public void update() {
		
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				
					setAdapter();
				}
			});
		}
	}

	/**
	 * A null list keeps whatever adapter is already set. Each new adapter starts with no cached
	 * sale or timer views, so the timer listener always works on the rows of the current adapter.
	 */
	private void setAdapter() {

		List<ShopItem> list = MainDataManager.getInstance().getShopDataManager().getShopItemsOfType(mListType);
		
		if (list == null)return;
		
		mAdapter = new ShopItemsAdapter(getActivity(), R.layout.shop_item_row, list, mListType);
		
		mList.setAdapter(mAdapter);
		
	}

	@Override
	public void onDestroy() {
		
		Log.v("", "onDestroy -------MenuShop------");
		
		// Removes the pair added by the latest onCreateView, so the dispatcher keeps no reference
		// to this fragment after it is destroyed.
		if (mTimerEventListener != null) {
			SmappsScanwords.getEventsDispatcher().removeListener("APPLICATION_TIMER_EVENT", mTimerEventListener);
		}
		
		SmappsScanwords.getEventsDispatcher().removeListener("EVENT_PRICE_UPDATE", mPriceUpdateEventListener);
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Log.v("", "onPause -------MenuShop------");
		super.onPause();
	}

	@Override
	public void onResume() {
	
		Log.v("", "onResume -------MenuShop------");
		
		super.onResume();
	}
	
	@Override
	public void onStart() {
		Log.v("", "onStart -------MenuShop------");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.v("", "onStop -------MenuShop------");
		super.onStop();
	}
	
	
	/**
	 * Lays out the shop as sections. For HINTS with a sale, section 0 is a single sale-timer row.
	 * For SUBSCRIPTION, section 0 holds description, optional timer and optional sale rows. The
	 * products always fill the last section.
	 */
	public static class ShopItemsAdapter extends ArraySectionedListAdapter<ShopItem> {
		
		private final List<ShopItem> objectsList;
		private final ShopProductType mType;
		protected Activity mContext;
		/**
		 * Set in buildAdditionalRowView when such a row is bound and cleared in
		 * notifyDataSetChanged. Non-null means that row is currently on screen for this layout.
		 */
		private View premiumTimerItemView = null;
		private View saleItemView = null;
		
		public ShopItemsAdapter(Context context, int textViewResourceId, List<ShopItem> objects, ShopProductType type) {
			super(context, textViewResourceId, objects);
			// The context must be an Activity because dialogs and intents are started from it; any
			// other context fails this cast.
			mContext = (Activity) context;
			objectsList = objects;
			mType = type;
		}
		/**
		 * The sale label is rewritten on every tick with the formatted remaining sale seconds. For
		 * subscriptions it also keeps the timer row in step with VIP state.
		 */
		public void updateTimerItems() {
			
			if (saleItemView != null && saleItemView.findViewById(R.id.itemNameLabel) != null) {
				
				Resources res = getContext().getResources();
				
				String timeLeft = Utils.secondsToTimerType(MainDataManager.getInstance().getShopDataManager().getSaleTimeLeft());
				String text = res.getString(R.string.shop_item_sale_label) + " " + timeLeft;
				
				TextView itemNameLabel = (TextView) saleItemView.findViewById(R.id.itemNameLabel);
				itemNameLabel.setText(text);
			}
		
			if (mType != ShopProductType.SUBSCRIPTION) return;
			
			boolean premum = MainDataManager.getInstance().getUserData().isVip();
			boolean rowExist = premiumTimerItemView != null ? true : false;
			
			// A mismatch means the layout is stale. For example, VIP expires while the timer row
			// exists: rowExist is true and premum is false. notifyDataSetChanged then rebuilds the
			// list, and section 0 shrinks by one row.
			if (rowExist != premum) {
				
				notifyDataSetChanged();
				return;
			}
			else if (premum && rowExist) {

				
				String timerText = "Премиум активен:\n" + Utils.secondsToMaxTimeType(MainDataManager.getInstance().getUserData().lastVip());
				
				((TextView) premiumTimerItemView.findViewById(R.id.itemNameLabel)).setText(timerText);
				
				return;
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// Rows will be rebound, and a recycled view may now serve another row. The cached
			// references are dropped until buildAdditionalRowView sets them again.
			premiumTimerItemView = null;
			saleItemView = null;
			super.notifyDataSetChanged();
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return super.getView(position, convertView, parent);
		}

		/**
		 * HINTS with a sale gets a sale section plus the product section. SUBSCRIPTION always gets
		 * two sections. Every other case has one.
		 */
		@Override
		protected int getNumberOfSections() {

			if (mType == ShopProductType.HINTS && MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(mType)) return 2;
			if (mType == ShopProductType.SUBSCRIPTION)return 2;
			
			return 1;
		}
		
		@Override
		protected int getNumberOfRowsInSection(int indexSection) {
			
			if (mType == ShopProductType.SUBSCRIPTION && indexSection == 0) {
				int count = 1;
				if (MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(mType))count++;
				if (MainDataManager.getInstance().getUserData().isVip())count++;
				
				return count;
			}
			
			if (mType == ShopProductType.HINTS && MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(mType)) {
				if (indexSection == 0)return 1;
			}
			
			if (mType == ShopProductType.SUBSCRIPTION && indexSection == 1 && MainDataManager.getInstance().getUserData().isVip()) {
				
				return objectsList.size() + 1;
			}
			
			return objectsList.size();
		}
		
		@Override
		protected View newSectionView(Context context, int index, ViewGroup parent) {

			if (mType == ShopProductType.HINTS && MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(mType)) {
				// The sale section of HINTS gets an empty plain View as header, which
				// bindSectionView leaves unbound.
				if (index == 0)return new View(getContext());
			}
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.header, parent, false);
		}

		@Override
		protected void bindSectionView(Context context, int index, View view) {

			if (mType == ShopProductType.HINTS && MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(mType)) {
				if (index == 0)return;
			}
			
			if (view == null) return;
			
			// Every non-HINTS type labels section 0 as the premium description header and every
			// later section as the access options header.
			if (mType != ShopProductType.HINTS) {

				if (index == 0) 	((TextView) view.findViewById(R.id.setLabel)).setText("премиум-доступ – это");
				else ((TextView) view.findViewById(R.id.setLabel)).setText("варианты доступа:");
				
				return;
			}
		
			((TextView) view.findViewById(R.id.setLabel)).setText("варианты пакетов:");
		}
		
		
		@Override
		protected View newRowViewInSection(Context context, int section, int row, ViewGroup parent) {
			LayoutInflater rowInflater = LayoutInflater.from(getContext());
			
			int resource = R.layout.shop_item_row;
			
			// HINTS uses the product row layout, except for the sale section. Other types pick a
			// layout by view type, and type 1 keeps the product row default.
			if (mType == ShopProductType.HINTS) {

				if (MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(mType) && section == 0) {
					resource = R.layout.shop_item_sale_timer;
				}
				
			} else if (getViewTypeForRowInSection(section, row) == TYPE_ROW_DESCRIPTION_VIEW) {
				resource = R.layout.premium_description_item_layout;
			}
			else if (getViewTypeForRowInSection(section, row) == TYPE_ROW_SALE_VIEW) {
				resource = R.layout.shop_item_sale_timer;
			}
			else if (getViewTypeForRowInSection(section, row) == TYPE_ROW_TIMER_VIEW) {
				resource = R.layout.premium_timer_item_layout;
			}
			else if(getViewTypeForRowInSection(section, row) == TYPE_ROW_CANCEL_SUBSCRIPTION_VIEW) {
				resource = R.layout.shop_cancel_subscription_item_row;
			}
			
			return rowInflater.inflate(resource, parent, false);
		}
		
		@Override
		public boolean areAllItemsEnabled() {

			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			
			// A position is disabled only when getRowForPosition returns a negative row.
			int row = this.getRowForPosition(position);
			
		    return row >= 0;
		}
		
		@Override
		protected int getViewTypeForRowInSection(int section, int row) {
			
			if (mType == ShopProductType.SUBSCRIPTION) {
				
				if (section == 0) {
					
					// This order must match getNumberOfRowsInSection. Row 1 is the timer only for
					// VIP users and is the sale row otherwise. Row 2 exists only when both apply.
					if (row == 0)return TYPE_ROW_DESCRIPTION_VIEW;
					
					if (row == 1 && MainDataManager.getInstance().getUserData().isVip())return TYPE_ROW_TIMER_VIEW;
					
					return TYPE_ROW_SALE_VIEW;
				
				} else {
					// The cancel row sits just past the last product. It only exists when the VIP
					// extra row was counted.
					if(row >= objectsList.size())return TYPE_ROW_CANCEL_SUBSCRIPTION_VIEW;
					else return 1;
				}
			}
			else if(MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(mType))  {
				
				if (section == 0)return TYPE_ROW_SALE_VIEW;
			}
			
			return 1;
		}
		
		@Override
		protected int getNumberOfViewTypeForRows() {
			return 6;
		}
		
		@Override
		protected void bindRowViewInSection(Context context, int section, int row, View view) {
			
			// Rows without an item, such as description, timer, sale and cancel rows, go to
			// buildAdditionalRowView by their view type.
			ShopItem item = getItemInSectionAndRow(section, row);
			
			if (item != null) {
				buildRowView(view, item);
			}else buildAdditionalRowView(view, getViewTypeForRowInSection(section, row));
			
		}
		
		@Override
		public ShopItem getItemInSectionAndRow(int indexSection, int indexRow) {

			if (mType == ShopProductType.SUBSCRIPTION && indexSection == 0)return null;
			
			if (mType == ShopProductType.HINTS && MainDataManager.getInstance().getShopDataManager().shopItemsTypeWithSale(mType)) {
				if (indexSection == 0)return null;
			}
			
			// The VIP cancel row's index equals the list size, so it gets no item.
			if (indexRow >= objectsList.size()) return null;
			
			// The row index maps straight to the list because products fill a whole section alone.
			return this.getItem(indexRow);
		}
		
		private void buildAdditionalRowView(View row, int type) {
			
			// Caching these views lets updateTimerItems reach them on later timer events.
			if (type == TYPE_ROW_SALE_VIEW)saleItemView = row;
			
			if (type == TYPE_ROW_TIMER_VIEW)  {
				Log.v("", "buildAdditionalRowView  " + type);
				premiumTimerItemView = row;
			}
			else if(type == TYPE_ROW_CANCEL_SUBSCRIPTION_VIEW) {

				// The cancel button only opens a confirm dialog. Its positive button opens the
				// subscription management web page with ACTION_VIEW, and its negative button just
				// closes the dialog.
				Button cancelSubButton = (Button) row.findViewById(R.id.cancelSubscription);
				cancelSubButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						AlertDialog.Builder cancelDialogBuilder = new AlertDialog.Builder(mContext, R.style.Theme_Scanword_style_dialog);
						cancelDialogBuilder.setMessage("Для отмены подписки необходимо перейти в Google Wallet.").setPositiveButton("Перейти", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wallet.google.com/manage/#subscriptions:"));
								mContext.startActivity(myIntent);
								
							}
						}).setNegativeButton("Отмена", null);
						
						cancelDialogBuilder.create().show();
						
					}
				});
				
			}
			
			// Fills the sale and timer labels as soon as the row is bound, without waiting for the
			// next timer event.
			updateTimerItems();
			row.setClickable(true);
		}
		
		private void buildRowView(View row, final ShopItem item) {
			
			TextView itemNameLabel = (TextView) row.findViewById(R.id.itemNameLabel);
			itemNameLabel.setText(item.getName());
			
			row.setClickable(true);
			
			LinearLayout saleLabel = (LinearLayout) row.findViewById(R.id.sale_label);
			
			// The sale badge shows only when both the item and the shop-wide sale are on.
			boolean isSale = item.isSale() && MainDataManager.getInstance().getShopDataManager().saleEnabled();
			saleLabel.setVisibility(isSale ? View.VISIBLE : View.GONE);
			
			ImageView typeIcon = (ImageView) row.findViewById(R.id.itemTypeIcon);
			typeIcon.setBackgroundResource(getIconId(item, mType));
			
			Button buyButton = (Button) row.findViewById(R.id.buyButton);
			buyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// A purchase starts only with a network connection, but the analytics event,
					// suffixed with the product id, is sent either way.
					if (MainNetworkManager.getInstance().hasNetworkConnection(mContext)) {
						
						InAppManager.getInstance().purchaseProduct(item.getId(), mContext, InAppManager.PurchaseSource.SHOP);
					
					}
					
					SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_menu_shop_buy_" +  item.getId());
					
				}
			});
			
			// An empty price falls back to a fixed label. A null price leaves the button text
			// unchanged, including text left on a recycled view.
			String buttonTitle = InAppManager.getInstance().getPriceForProductId(item.getId());

			if ("".equals(buttonTitle)) buttonTitle = "купить";
			
			if (buttonTitle != null) buyButton.setText(buttonTitle);
			
			return;
		}

		/**
		 * A null or unrecognised icon name falls back to tip12 for HINTS and month1 for any other
		 * type.
		 */
		public static int getIconId(ShopItem item, ShopProductType type) {
			
			String iconName = item.getIconName();
			
			if (iconName == null) {
				if (type == ShopProductType.HINTS) {
					return R.drawable.tip12;
				}
				return R.drawable.month1;
			}
	
			if (iconName.equals("hint5")) {
				return R.drawable.tip500;
			}
			if (iconName.equals("hint4")) {
				return R.drawable.tip110;
			}
			if (iconName.equals("hint3")) {
				return R.drawable.tip30;
			}
			if (iconName.equals("hint2")) {
				return R.drawable.tip12;
			}
			if (iconName.equals("hint1")) {
				return R.drawable.tip5;
			}
			if (iconName.equals("vip2")) {
				return R.drawable.year;
			}
			if (iconName.equals("vip1")) {
				return R.drawable.month1;
			}
			
			if (type == ShopProductType.HINTS) {
				return R.drawable.tip12;
			}
			
			return R.drawable.month1;
		}
		

	}


}
