/*
 * Builds the app's side menu panel: a header showing the user's hint count and login state, plus a
 * six-row option list. initView inflates the layout, wires the header buttons and list, then fills
 * the header through updateUserInfo, which can be called again later to refresh it. Rows 0–2 are
 * passed to the MainMenuActivity set through setController and marked bold in the adapter, while
 * rows 3–5 launch other screens or a mail chooser directly. PanelListAdapter draws rows with two
 * layouts and restores each row's icon, divider, marker and boldness whenever a row is reused.
 */
package org.miralor.and.menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.etc.Utils;
import org.miralor.and.menu.optionsmenu.OptionsActivity;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.network.socialnetworks.SocialNetworkManager;

public class LeftPanel extends LinearLayout {
	
	
	
	public LeftPanel(Context context) {
		super(context);
		
		
		
		initView();
	}
	
	public LeftPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}
	
	/**
	 * Root of the inflated panel layout, added as this panel's only child; the header views are
	 * looked up through it.
	 */
	private View mMainView;

	public MainMenuActivity getController() {
		return mController;
	}

	public void setController(MainMenuActivity controller) {
		mController = controller;
		
	}
	
	
	/**
	 * Target for every navigation and login call made from the panel; it must be set with
	 * setController before the user taps anything, since the click handlers use it directly.
	 */
	private MainMenuActivity mController;
	
	/**
	 * Adapter for the option list; selectItem updates its selected row and asks it to redraw.
	 */
	private PanelListAdapter mAdapter;
	private ListView mOptionsList;
	
	public LeftPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
	}
	
	/**
	 * Called by each of the three constructors, so the panel is fully built however it is created,
	 * whether from code or from XML.
	 */
	private void initView()
	{
		
		final LayoutInflater inflater = LayoutInflater.from(this.getContext().getApplicationContext());
		
		// With a null parent the inflated root gets no layout params from a container, so they are
		// set explicitly on the next line to fill the panel.
		mMainView = inflater.inflate(R.layout.left_panel_view_layout, null);

		
		mMainView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// A clickable view consumes the touches it receives, so taps on empty parts of the panel
		// are not passed on to the view it sits on top of.
		this.setClickable(true);
		
		mMainView.findViewById(R.id.panelPremiumButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mController.navigateToAppPage(MainMenuActivity.AppPage.PAGE_SUBSCRIPTION);	
				
				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_menu_leftpanel_subscription");

			}
		});
		
		mMainView.findViewById(R.id.panelHintsButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mController.navigateToAppPage(MainMenuActivity.AppPage.PAGE_HINTS);	
				
				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_menu_leftpanel_hints");

			}
		});
		
		
		
		// One listener serves all four login buttons and picks the social network from the tapped
		// view's id; the exit icon sends SOCIAL_NETWORK_NO through the same login call.
		View.OnClickListener authClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.authFBButton) {
					MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_FB, mController, true);
				} else if (v.getId() == R.id.authOKButton) {
					MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_OK, mController, true);
				} else if (v.getId() == R.id.authVKButton) {
					MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_VK, mController, true);
				} else if (v.getId() == R.id.exitIcon) {
					MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_NO, mController, true);
				}
				
			}
		};
		
		mMainView.findViewById(R.id.authOKButton).setOnClickListener(authClickListener);
		mMainView.findViewById(R.id.authFBButton).setOnClickListener(authClickListener);
		mMainView.findViewById(R.id.authVKButton).setOnClickListener(authClickListener);
		mMainView.findViewById(R.id.exitIcon).setOnClickListener(authClickListener);
		
		
		// This must run before the list lookup below, because this.findViewById searches only
		// views that are already children of the panel.
		this.addView(mMainView);
		
		
		// The order of these titles fixes the row positions that DrawerItemClickListener,
		// rebuildView and getItemViewType switch on.
		List<String> elementsArray = new ArrayList<String>();
		elementsArray.add("Сканворды");
		elementsArray.add("Магазин");
			
		elementsArray.add("Рейтинг");
		
		elementsArray.add("НАСТРОЙКИ");
		elementsArray.add("ОБРАТНАЯ СВЯЗЬ");
		elementsArray.add("УСЛОВИЯ ПОЛЬЗОВАНИЯ");
		
		mAdapter = new PanelListAdapter(getContext(), R.layout.left_panel_item_layout, elementsArray);
		
		mOptionsList = (ListView)findViewById(R.id.options_list);
        
        mOptionsList.setAdapter(mAdapter);

        mOptionsList.setOnItemClickListener(new DrawerItemClickListener());
        
        
		// Fills the header once at build time; it stays unchanged if no user data is loaded yet.
		updateUserInfo();
	}
	/**
	 * Refreshes the header from the current user data and login state, and returns without changes
	 * when no user data exists.
	 */
	public void updateUserInfo()
	{
		if (MainDataManager.getInstance().getUserData() == null)
		{
			return;
		}
		
		int hints  = MainDataManager.getInstance().getUserData().getHints();
		
		TextView hintsLabelText = (TextView)mMainView.findViewById(R.id.panelHintsLabel);
		TextView hintsCountText = (TextView)mMainView.findViewById(R.id.panelHintsCountLabel);
		
		// Chooses the word form that matches the hint count, so the label agrees with the number
		// shown beside it.
		hintsLabelText.setText(Utils.spellVariantForNumber(hints, "ПОДСКАЗКА", "ПОДСКАЗКИ", "ПОДСКАЗОК"));
		hintsCountText.setText(""+hints);
		
		// Exactly one of the two panels is visible: the login buttons for a guest, the profile
		// panel for a logged-in user.
		mMainView.findViewById(R.id.authorisePanel).setVisibility(MainNetworkManager.getInstance().isUserAuthorised()?View.GONE:View.VISIBLE);
		mMainView.findViewById(R.id.userPanel).setVisibility(MainNetworkManager.getInstance().isUserAuthorised()?View.VISIBLE:View.GONE );
		
		if (!MainNetworkManager.getInstance().isUserAuthorised())
		{
			Resources r = getResources();
			
			((TextView)mMainView.findViewById(R.id.guestNumberLabel)).setText(r.getString(R.string.guest_label) + MainNetworkManager.getInstance().getUserName());
		}
		else
		{
			ImageView networkIcon = ((ImageView)mMainView.findViewById(R.id.socialNetworkIcon)); 
			// A network outside FB, OK and VK falls through to the default case and leaves the
			// icon as it was.
			switch (MainNetworkManager.getInstance().getUserAuth().getSocialNetwork())
			{
			case SOCIAL_NETWORK_FB:
				networkIcon.setImageResource(R.drawable.icon_mini_fb);
				break;
			case SOCIAL_NETWORK_OK:
				networkIcon.setImageResource(R.drawable.icon_mini_ok);
				break;
			case SOCIAL_NETWORK_VK:
				networkIcon.setImageResource(R.drawable.icon_mini_vk);
				break;
			default:
				break;
			
			}
			
			if (MainNetworkManager.getInstance().getUserAuth().getAvatarUrl() != null)
			{
				// The library shows the default avatar both when the URL is empty and when loading
				// fails, and it keeps loaded images in memory.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.build();
		
				ImageLoader.getInstance().displayImage(MainNetworkManager.getInstance().getUserAuth().getAvatarUrl(),
						(ImageView)this.findViewById(R.id.profile_image),
						options);
			}
			else
			{
				((ImageView)this.findViewById(R.id.profile_image)).setImageResource(R.drawable.avatar);
			}
						
			((TextView)mMainView.findViewById(R.id.userNameLabel)).setText(MainNetworkManager.getInstance().getUserAuth().getFullName());	
		}
		
	}
	
	/**
	 * Marks the row bold and, if a controller is set, asks it to open the menu at that position;
	 * the redraw at the end happens even without a controller.
	 */
	public void selectItem(int position)
	{
		mAdapter.setSelectedItem(position);
		if (mController != null) {
			Log.v("", "selectItem " + position);
			mController.openMenu(position);
			
		}
		mAdapter.notifyDataSetChanged();
	}
	
	
	
	/**
	 * Rows 3, 4 and 5 start other activities and leave the selection unchanged, so the last of
	 * rows 0–2 that was chosen stays bold.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	
        	if(position == 5) {
        		
        		Intent intent = new Intent(Intent.ACTION_EDIT, null, 
        				LeftPanel.this.getController(), HtmlViewActivity.class);
				
				LeftPanel.this.getController().startActivity(intent); 
				
				
				
			}
			else if(position == 4) {
				
				// The subject carries the user's id, or a placeholder when nobody is logged in,
				// plus the vendor id, so a support message can be matched to a user and device.
				String subject = "Сканворд дня (Android) [" + 
						( MainNetworkManager.getInstance().getUserAuth() != null ? MainNetworkManager.getInstance().getUserAuth().getUserId() : "(Неизвестно)") 
							+"|" + SmappsScanwords.getVendorId() + "]";
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				        "mailto","support@mail.example", null));
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				
				LeftPanel.this.getController().startActivity(Intent.createChooser(intent, "Send mail"));
				
			}
			else if(position == 3) {
				
				
				
				Intent intent = new Intent(Intent.ACTION_EDIT, null, 
        				LeftPanel.this.getController(), OptionsActivity.class);
				
				LeftPanel.this.getController().startActivity(intent); 
				
				
			} else {
        		
        		// Only rows 0, 1 and 2 get here.
        		LeftPanel.this.selectItem(position);
			}
        	
            
        }
    }
	
	
	
	/**
	 * Selects one of two row layouts by position, and rebuildView resets every per-row property
	 * because ListView hands back recycled rows.
	 */
	public static class PanelListAdapter extends ArrayAdapter<String> 
	{

		private int mResourceId;
		
		/**
		 * Starts at 0, so the first row is drawn bold until another row is selected.
		 */
		private int selectedItem;
		
		public PanelListAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
			mResourceId = resource;
		}

		public void setSelectedItem(int selectedItem) {
			this.selectedItem = selectedItem;
		}
		
		/**
		 * ListView offers a convertView only from the same view type, so a recycled row already
		 * has the right layout and only needs its contents reset.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView = convertView;
			if (rowView == null) {
				rowView = createRowView(parent, getItemViewType(position));
			}
			
			rebuildView(rowView, getItem(position), position);
			return rowView;
		}
		
		/**
		 * Rows 0–2 have no divider, and the marker count is non-zero only for row 3, which shows
		 * the number of unread news items.
		 */
		private void rebuildView(View rowView, String data, int position)
			{
			
				ImageView menuIcon = (ImageView) rowView.findViewById(R.id.menuIcon);
				
				View divider = rowView.findViewById(R.id.listDevider);
				divider.setVisibility(position < 3?View.GONE:View.VISIBLE);
					
				switch(position) 
				{
				case 0:
				{
					menuIcon.setBackgroundResource(R.drawable.icon_scanwords_issue);
				}
				break;
				case 1:
				{
					menuIcon.setBackgroundResource(R.drawable.icon_menu_shop);
				}
				break;
				
				case 2:
				{
					menuIcon.setBackgroundResource(R.drawable.icon_menu_rating);
				}
				break;
				case 3:
				{
					menuIcon.setBackgroundResource(R.drawable.icon_menu_setting);
				}break;
				case 4:
				{
					menuIcon.setBackgroundResource(R.drawable.icon_menu_mail);
				}break;
				case 5:
				{
					// The terms row has no icon; a recycled row's icon is cleared.
					menuIcon.setBackgroundResource(0);
				}break;
				}
				
				
				TextView menuName = (TextView) rowView.findViewById(R.id.menuName);
				menuName.setText(data);
				
				int markerCount = 0;
				
				if (position == 3)
				{
					markerCount = MainDataManager.getInstance().getNewsDataManager().getNotReadNewsCount(); 
				}
				
				
			
				TextView countText = (TextView) rowView.findViewById(R.id.markerCount);
				View countView = rowView.findViewById(R.id.markerView);
				// The null checks let either row layout leave out the marker views.
				if (countView != null)
					countView.setVisibility(markerCount>0?View.VISIBLE:View.GONE);
				if (countText != null) {
					countText.setText("" +markerCount);
				}
				
				// Both branches set the typeface, so a recycled row that was bold becomes normal
				// again.
				if (position == selectedItem) {
					menuName.setTypeface(null, Typeface.BOLD);
				} else {
					menuName.setTypeface(null, Typeface.NORMAL);
				}
				
		}
		
		/**
		 * The viewType from getItemViewType (0 or 1) indexes the layout array; inflating against
		 * the parent with attachToRoot false gives the row that parent's layout params without
		 * adding it twice.
		 */
		private View createRowView(ViewGroup parent, int viewType)
		{
			int layoutsIds[] = {mResourceId, R.layout.left_panel_additional_item_layout};
			return LayoutInflater.from(getContext()).inflate(layoutsIds[viewType], parent, false);
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Positions 4 and 5 use the additional item layout, and positions 0–3 use the layout
			// passed to the constructor.
			return position>3?1: 0;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
		
		
		
	
	}
}
