/*
 * Shows the news list and acts on each item's action. onCreateView inflates the layout, subscribes
 * one listener to two dispatcher events and fills the list. Each event or update() call posts
 * setAdapter to the UI thread, which wraps the data manager's current news in a fresh
 * NewsItemsAdapter and marks the news read. Opening the fragment asks the network manager for info
 * when a connection exists. onDestroy unsubscribes the listener from both events. The nested
 * adapter binds rows, hides action buttons whose goal the user already meets, and routes clicks to
 * page navigation, a browser intent or a social login dialog.
 */
package org.miralor.and.menu.newsmenu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.telrolor.dispatcher.events.Event;
import com.telrolor.dispatcher.events.EventListener;
import com.qustom.dialog.QustomDialogBuilder;

import java.util.List;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.NewsDataManager;
import org.miralor.and.etc.CustomFragment;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.network.socialnetworks.SocialNetworkManager;

public class MenuNews extends CustomFragment implements ActionBar.TabListener {
	private ListView			mList;
	private View				mMainView;
	/**
	 * The same instance is registered under both event names, so onDestroy can remove exactly that
	 * object from each.
	 */
	private EventListener		mNewsUpdateEventListener;
	/**
	 * Replaced by a new adapter on every successful setAdapter call.
	 */
	private ListAdapter			mAdapter;
	
	public MenuNews() {
		Log.v("","MenuShop constructor");
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.activity_news, container, false);

		mList = (ListView) mMainView.findViewById(R.id.news_list);
		mList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);		
		
		// The listener only calls update(), which posts to the UI thread, so it works whichever
		// thread the dispatcher calls it on.
		mNewsUpdateEventListener = new EventListener() {
			public void onEvent(Event event) {
				update();
			}
		};
		SmappsScanwords.getEventsDispatcher().addListener("EVENT_NEWS_UPDATE",mNewsUpdateEventListener);
		SmappsScanwords.getEventsDispatcher().addListener("EVENT_USER_INFO_UPDATE",mNewsUpdateEventListener);
		
		// Fills the list from news already held; if the manager still has none, the list stays
		// empty until one of the events arrives.
		update();
		
		return mMainView;
    }
	
	@Override
	public void fragmentOpened() {
		updateFragment();
		super.fragmentOpened();
	}
	
	@Override
	public void updateFragment(boolean withDialog) {
		// A request is sent only when a connection exists; super.updateFragment runs either way.
		if (MainNetworkManager.getInstance().hasNetworkConnection(withDialog ? getActivity() : null)) {
			MainNetworkManager.getInstance().requestInfoWithCompleteBlock(1, getActivity(), null);
		}
		super.updateFragment(withDialog);
	}
	
	@Override
	public void onDestroy() {
		if (mNewsUpdateEventListener != null) {
			SmappsScanwords.getEventsDispatcher().removeListener("EVENT_NEWS_UPDATE",mNewsUpdateEventListener);
			SmappsScanwords.getEventsDispatcher().removeListener("EVENT_USER_INFO_UPDATE",mNewsUpdateEventListener);
		}
		super.onDestroy();
	}
	
	public void update() {
		// Setting an adapter touches the ListView, so the work runs on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
	         @Override
	         public void run() {
	            // Guards calls that arrive before onCreateView has found the list, or after the
	            // page was closed while the post waited.
	            if (mList == null || getActivity() == null)
					return;
				setAdapter();	          
	         }
	    });
	}
	
	private void setAdapter() {
		// Null news keeps whatever adapter is already set; an empty list still gets a new, empty
		// adapter.
		if (MainDataManager.getInstance().getNewsDataManager().getNews() == null)
			return;
    	
    	mAdapter = new NewsItemsAdapter(getActivity(), R.layout.news_row_item,getActivity(), MainDataManager.getInstance().getNewsDataManager().getNews());
        mList.setAdapter(mAdapter);
        // the news the open page shows count as read
        MainDataManager.getInstance().getNewsDataManager().markNewsRead();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {	
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	public static class NewsItemsAdapter extends ArrayAdapter<NewsDataManager.News> {
		private int	mResourceId;

		public NewsItemsAdapter(Context context, int textViewResourceId, Activity activity, List<NewsDataManager.News> items) {
			super(context, textViewResourceId,  items);
			mResourceId = textViewResourceId;
		}
		
		/**
		 * Rows are recycled, so rebuildView must reset every piece of state a previous item could
		 * have left on convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = createRowView(parent);
			}
			NewsDataManager.News news = getItem(position);
			rebuildView(convertView, news);
			return convertView;
		}
		
		private void rebuildView(View view,final NewsDataManager.News news) {
			((TextView)view.findViewById(R.id.titleLabel)).setText(news.getTitle());
			((TextView)view.findViewById(R.id.dateLabel)).setText(news.getDate());
			((TextView)view.findViewById(R.id.newsText)).setText(news.getText());
			
			// A null or empty action string counts as no action.
			boolean hasAction = news.getAction() != null && !news.getAction().equals("");
			
			// Hide actions that are already fulfilled for the current user
			if (hasAction &&
				((news.getAction().equals("authorise") && MainNetworkManager.getInstance().isUserAuthorised()) ||
				 (news.getAction().equals("activate_premium") && MainDataManager.getInstance().getUserData().isVip())))
				hasAction = false;
			
			// The click listener captures this row's news; rebinding a recycled row replaces it
			// with a new listener.
			if (hasAction)	{
				Button btn = (Button)view.findViewById(R.id.actionButton);
				btn.setText(actionToName(news.getAction()));
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doActionForNews(news);
					}
				});
			}
			
			ImageView newsIconView = ((ImageView)view.findViewById(R.id.newsIcon));
			// A non-empty URL loads into the icon with R.drawable.icon as placeholder; otherwise
			// the icon is set directly, so a recycled row never keeps the previous item's image.
			if (news.getImage() != null && !news.getImage().equals("")) {
				UrlImageViewHelper.setUrlDrawable(newsIconView, news.getImage(), R.drawable.icon);
			} else {
				newsIconView.setImageResource(R.drawable.icon);
			}
			
			// Visibility is set both ways so a recycled row that had a button loses it when the
			// new item has none.
			view.findViewById(R.id.devideLine).setVisibility(hasAction ? View.VISIBLE : View.GONE); 
			view.findViewById(R.id.actionButton).setVisibility(hasAction ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * Example: action "shop" sends the event "click_news_action_shop", then opens the hints
		 * page. An unrecognised action sends only the event.
		 */
		private void doActionForNews(NewsDataManager.News news) {
			if (news.getAction() == null)
				return;
			
			SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_news_action_" + news.getAction());
			
			if (news.getAction().equals("issues")) {
				if (MainMenuActivity.instance != null)
					MainMenuActivity.instance.navigateToAppPage(MainMenuActivity.AppPage.PAGE_SKANWORDS);
				
			} else if (news.getAction().equals("shop")) {
				if (MainMenuActivity.instance != null)
					MainMenuActivity.instance.navigateToAppPage(MainMenuActivity.AppPage.PAGE_HINTS);
				
			} else if (news.getAction().equals("follow_link")) {
				// A missing link returns after the analytics event has already been sent.
				if (news.getLink() == null)
					return;
				
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink()));
				MainMenuActivity.instance.startActivity(webIntent);
				
			} else if (news.getAction().equals("activate_premium")) {
				if (MainMenuActivity.instance != null)
					MainMenuActivity.instance.navigateToAppPage(MainMenuActivity.AppPage.PAGE_SUBSCRIPTION);
				
			} else if (news.getAction().equals("authorise")) {
				showAuthDialog();
			}
		}
		
		/**
		 * Maps each handled action to its button label; any other value gets the generic fallback
		 * label.
		 */
		private String actionToName(String action) {
			if (action.equals("issues")) {
				return "Перейти к сканвордам";
			} else if (action.equals("shop")) {
				return "Перейти в магазин";
			} else if (action.equals("follow_link")) {
				return "Перейти";
			} else if (action.equals("activate_premium")) {
				return "Активировать";
			} else if (action.equals("authorise")) {
				return "Авторизоваться";
			} else {
				return "Клик";
			}
		}

		private View createRowView(ViewGroup parent) {
			// Passing the parent with attachToRoot false gives the row the parent's layout params
			// while leaving attachment to the ListView.
			return LayoutInflater.from(getContext()).inflate(mResourceId, parent, false);
		}
		
		private void showAuthDialog() {
			// The dialog is built on MainMenuActivity.instance rather than on the adapter's
			// context.
			LayoutInflater inflater = LayoutInflater.from(MainMenuActivity.instance);
			final View authDialog = inflater.inflate(R.layout.auth_dialog_layout, null);
			QustomDialogBuilder dialogBuilder = new QustomDialogBuilder(MainMenuActivity.instance, R.style.Theme_Scanword_style_dialog)
					.setDividerColor("#44000000").setTitle("Авторизироваться через:").setTitleColor("#000000");
			// The "Отмена" button has an empty handler; pressing it only closes the dialog.
			dialogBuilder.setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});	
			dialogBuilder.setCustomView(authDialog);
			// Held as final so the login click listener below can dismiss it.
			final AlertDialog dialog = dialogBuilder.show();
			
			// One listener serves all three buttons and picks the social network by view id; every
			// click closes the dialog after the login call.
			View.OnClickListener loginClickListener = new View.OnClickListener() {
	    	    public void onClick(View v) {
	    	    	if (v.getId() == R.id.fbAuthButton) {
	    	    		MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_FB, MainMenuActivity.instance, true);
	    	    		
	    	    	} else if (v.getId() == R.id.okAuthButton) {
	    	    		MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_OK, MainMenuActivity.instance, true);
	    	    		
	    	    	} else if (v.getId() == R.id.vkAuthButton) {
	    	    		MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_VK, MainMenuActivity.instance, true);
	    	    	}
	    	    	dialog.dismiss();
	    	    }
	    	};
	    	
	    	authDialog.findViewById(R.id.okAuthButton).setOnClickListener(loginClickListener);
	    	authDialog.findViewById(R.id.fbAuthButton).setOnClickListener(loginClickListener);
	    	authDialog.findViewById(R.id.vkAuthButton).setOnClickListener(loginClickListener);
		}
	}
}
