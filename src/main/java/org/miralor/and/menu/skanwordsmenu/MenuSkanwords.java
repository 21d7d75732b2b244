/*
 * Hosts a three-tab pager of issue lists under a sliding tab strip and keeps the visible tab's
 * list loaded. Page changes, the UPDATE_ISSUES_LIST event, onStart and updateFragment all lead to
 * updateCurrentFragmentPage, which marks the current list as downloading. It then either requests
 * the list from the network manager or, when no user is logged in, tells the data manager to use
 * local data. The shared field mTabToOpen picks both the list type and the child fragment, which
 * is found by its pager tag; if that fragment is not registered yet, the update is rescheduled on
 * a shared executor. After each network reply, and on TUTORIAL_STATE_CHANGED, checkTutorialState
 * shows or hides a tutorial overlay.
 */
package org.miralor.and.menu.skanwordsmenu;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.telrolor.dispatcher.events.Event;
import com.telrolor.dispatcher.events.EventListener;

import java.util.concurrent.TimeUnit;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.etc.CustomFragment;
import org.miralor.and.etc.TutorialManager;
import org.miralor.and.network.MainNetworkManager;

public class MenuSkanwords extends CustomFragment implements android.app.ActionBar.TabListener {

	private PagerSlidingTabStrip mTabs;
	private ViewPager mViewPager;
	private EventListener mUpdateListEventListener;

	private EventListener mTutorialStateListener;

	private View mMainView;

	AppSectionsPagerAdapter mAppSectionsPagerAdapter = null;

	/**
	 * Index of the tab treated as current; updateCurrentFragmentPage uses it as an ordinal into
	 * TaskListType.values(), so it must stay within the adapter's 0..2 range.
	 */
	private int mTabToOpen = 0;
    /**
     * Kept in a field so repeated postponements reschedule one Runnable instead of building a new
     * one per retry.
     */
    private Runnable mUpdateRunnable;

	public MenuSkanwords(){
		super();
		Log.v("", "MenuScanwords --  ");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.menu_page_slider, container, false);
		// The child fragment manager is used so the pages' tags are looked up in
		// getRegisteredFragment through getChildFragmentManager.
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getChildFragmentManager());
		mTabs = (PagerSlidingTabStrip) mMainView.findViewById(R.id.tabs);
		mTabs.setTextColorResource(R.color.action_bar_title_color);
		mTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()  {
			@Override
			public void onPageSelected(int pos) {
				switch (pos) {					//Send analytics
					case 0:	SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "menu_scans_new_enter");	 break;
					case 1: SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "menu_scans_began_enter");break;
					case 2: SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "menu_scans_solved_enter");break;
				}

				openTabForPosition(pos, true);		//open / reopen needed tab
			}
		});
		mViewPager = (ViewPager) mMainView.findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		mViewPager.removeAllViewsInLayout();
		// With getItemPosition returning POSITION_NONE, this makes the pager treat every page as
		// changed for the newly inflated view.
		mAppSectionsPagerAdapter.notifyDataSetChanged();

		// Must follow setAdapter, because the strip reads its tab titles from the pager's adapter.
		mTabs.setViewPager(mViewPager);

		// A view made again drops the listeners of the one before.
		SmappsScanwords.getEventsDispatcher().removeListener("UPDATE_ISSUES_LIST", mUpdateListEventListener);
		SmappsScanwords.getEventsDispatcher().removeListener("TUTORIAL_STATE_CHANGED", mTutorialStateListener);
		mUpdateListEventListener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				getActivity().runOnUiThread(new Runnable() {  // only the original thread that created a view hierarchy can touch its views
					@Override
					public void run() {
						// true selects TOP_DIRRECTION for the request.
						updateCurrentFragmentPage(true);
					}
				});
			}
		};
		SmappsScanwords.getEventsDispatcher().addListener("UPDATE_ISSUES_LIST", mUpdateListEventListener);

		mTutorialStateListener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				// checkTutorialState posts its own view work to the UI thread, so no runOnUiThread
				// is needed here.
				checkTutorialState();
			}
		};
		SmappsScanwords.getEventsDispatcher().addListener("TUTORIAL_STATE_CHANGED", mTutorialStateListener);

		return mMainView;
	}

	@Override
	public void updateFragment(final boolean isForceUpdate) {
		if(MainNetworkManager.getInstance().hasNetworkConnection(isForceUpdate ? getActivity() : null))	// to see network dialog if user initiated update
			updateCurrentFragmentPage(false, isForceUpdate);
		// Runs whether or not a connection was found and a page update was started.
		super.updateFragment(isForceUpdate);
	}

	private void requestPageUpdate(final SkanwordsDataManager.TaskListType listType, final SkanwordsDataManager.TaskListDirrectionType dirrectionType, final boolean byUser) {
		Log.v("SkanwordsFunc", "requestIssuesListExecWithCompleteBlock  "+listType +"  "+ dirrectionType +"  "+ byUser);
		// Without a logged-in user no request is sent, and only the data manager is told to use
		// local data.
		if( ! MainNetworkManager.getInstance().userLoggedIn())
			MainDataManager.getInstance().getSkanwordsDataManager().notifyLocalDataUsegae(listType, dirrectionType);
		else {
			Log.v("SkanwordsFunc", "requestIssuesListExecWithCompleteBlock");
			MainNetworkManager.getInstance().requestIssuesListExecWithCompleteBlock(listType, dirrectionType, new MainNetworkManager.RequestCompletionBlock() {
				@Override
				public void complete(boolean hasResult) {
					Log.v("SkanwordsFunc", "requestIssuesListExecWithCompleteBlock complete " + hasResult);
					// With no result, a missing connection falls back to local data; with a
					// connection, the current tab shows a loading error instead.
					if (!hasResult) {
						if (!MainNetworkManager.getInstance().hasNetworkConnection())
							MainDataManager.getInstance().getSkanwordsDataManager().notifyLocalDataUsegae(listType, dirrectionType);
						else if (MenuSkanwords.this.getActivity() != null)
							MenuSkanwords.this.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The tab is looked up when the runnable runs, so the error
									// goes to whichever tab is current at that moment.
									if(getRegisteredFragment(mViewPager, mTabToOpen) != null)
										getRegisteredFragment(mViewPager, mTabToOpen).showLoadingError();
								}
							});
					}
					// Runs after every reply, with or without a result, but never on the
					// not-logged-in path.
					checkTutorialState();
				}
			}, byUser ? getActivity() : null);
		}
	}

	/**
	 * Only two tutorial steps can show the overlay; any other step hides it. Example: at
	 * TUTORIAL_START with the current tab holding 3 sets the overlay shows, while 0 sets or an
	 * unregistered tab hides it. TUTORIAL_ISSUE_DOWNLOADED also needs the data manager's set list
	 * to be non-null and non-empty.
	 */
	protected void checkTutorialState() {
		boolean showTutorialView = false;
		if(TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_START) {
			if(getRegisteredFragment(mViewPager, mTabToOpen) == null || getRegisteredFragment(mViewPager, mTabToOpen).getSetsInfosCount() <= 0)
				showTutorialView = false;
			else
				showTutorialView = true;

		}else if(TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_ISSUE_DOWNLOADED) {
			if(getRegisteredFragment(mViewPager, mTabToOpen) == null || getRegisteredFragment(mViewPager, mTabToOpen).getSetsInfosCount() <= 0
					|| MainDataManager.getInstance().getSkanwordsDataManager().getSetsInfos() == null || MainDataManager.getInstance().getSkanwordsDataManager().getSetsInfos().size() <= 0) {
				showTutorialView = false;
			}else
				showTutorialView = true;

		}

		if(getActivity() != null) {
			final boolean fShow = showTutorialView;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The step is read again on the UI thread, so the text and image swap can use
					// a later step than the one that decided fShow.
					MenuSkanwords.this.mMainView.findViewById(R.id.tutorialView).setVisibility(fShow ? View.VISIBLE : View.GONE);

					if(TutorialManager.getInstance().currentTutorialStep() == TutorialManager.TutorialStep.TUTORIAL_ISSUE_DOWNLOADED) {
						((TextView) MenuSkanwords.this.mMainView.findViewById(R.id.tutorialText)).setText("Теперь можно открыть выпуск.\nнажмите на него.");
						((ImageView) MenuSkanwords.this.mMainView.findViewById(R.id.tutorialImage)).setImageResource(R.drawable.tutorial_img_issue_open);
					}
				}
			});
		}
	}

	/**
	 * Helpers fot taking direct instances of tabs
	 */
	public SkanwordsIssuesList getRegisteredFragment(ViewPager viewPager, int position) {
		// For position 1 this builds "android:switcher:" plus the pager's id plus ":1", the tag
		// FragmentPagerAdapter gives that page.
		String name = makeFragmentName(viewPager.getId(), position);
		// Returns null while detached, before the child fragment manager is touched.
		if(getActivity() == null)
			return null;										///can be null=> ex. when not updating and tab is closed
		 // The cast holds because getItem creates only SkanwordsIssuesList pages.
		 return (SkanwordsIssuesList) getChildFragmentManager().findFragmentByTag(name);
    }
    /* tag under which the ViewPager's adapter stores its fragments */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }
	private void openTabForPosition(int position, boolean update) {
		openTabForPosition(position, update, false);
	}
	private void openTabForPosition(int position, boolean update, final boolean byUser) {
		// The old tab is cleared before mTabToOpen changes; after the assignment the same lookup
		// would find the new tab instead.
		if(getRegisteredFragment(mViewPager, mTabToOpen) != null)
			getRegisteredFragment(mViewPager, mTabToOpen).clearTab();
		mTabToOpen = position;
		Log.v("SkanwordsFunc", "openTabForPosition "+update);
		if(update)
			updateCurrentFragmentPage(true, byUser);
	}
	private void updateCurrentFragmentPage(boolean isTopPage){
		updateCurrentFragmentPage(isTopPage, false);
	}
	private void updateCurrentFragmentPage(final boolean isTopPage, final boolean byUser) {                             // visible tab
		if(getRegisteredFragment(mViewPager, mTabToOpen) != null) { /// == tab has inited
			SkanwordsIssuesList list = getRegisteredFragment(mViewPager, mTabToOpen);
			try {
				// A failure here is only printed, so the request below still goes out.
				list.showDownloadingState(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// isTopPage true asks for TOP_DIRRECTION, false for CURRECT_DIRRECTION.
			requestPageUpdate(SkanwordsDataManager.TaskListType.values()[mTabToOpen], isTopPage ? SkanwordsDataManager.TaskListDirrectionType.TOP_DIRRECTION : SkanwordsDataManager.TaskListDirrectionType.CURRECT_DIRRECTION, byUser);
		} else { /// == tab is not inited and we need to postpone updating
			// mUpdateRunnable is created once per page, so it keeps the isTopPage and byUser
			// values of the page's first postponed call; later postponed calls reschedule that
			// same runnable and their own flags are not used.
			if(getActivity() == null)
				return;
			if(mUpdateRunnable == null)
				mUpdateRunnable = new Runnable() {
					@Override
					public void run() {
						updateCurrentFragmentPage(isTopPage, byUser);
					}
				};
			// Retries every 2 seconds until the fragment for mTabToOpen is registered; the retries
			// stop once this page is detached.
			SmappsScanwords.getScheduleExecutorService().schedule(mUpdateRunnable, 2, TimeUnit.SECONDS);
		}
	}


	public void selectTab(int tabIndex, boolean shouldUpdate) {
		if(mViewPager == null) {return;}
		// Another tab is opened by onPageSelected, as a swipe opens it.
		if (mViewPager.getCurrentItem() == tabIndex)
			openTabForPosition(tabIndex, shouldUpdate);
		// When tabIndex differs from the current item, onPageSelected opens the tab with update
		// true, so shouldUpdate only matters when the tab is already current.
		mViewPager.setCurrentItem(tabIndex, true);
	}
	public void selectTab(int tabIndex) {
		selectTab(tabIndex, true);
	}
	public Fragment getVisibleFragment(){
		// instantiateItem returns the fragment the pager already holds for that position, creating
		// one through getItem only when none exists.
		Fragment fragment = (Fragment)mAppSectionsPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
	    if (fragment != null)
	        return fragment;
	    return null;
	}

	public void openSortDialog() {
		if (getVisibleFragment() != null) {
			((SkanwordsIssuesList)getVisibleFragment()).openSortDialog();
		}
	}
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	// On first creation mTabToOpen is 0 and already current, so the tab is opened without an
    	// update; onStart triggers the load.
    	selectTab(mTabToOpen, false);		//after initing open first tab
    	super.onActivityCreated(savedInstanceState);
	}

    @Override
	public void onDestroy() {
    	Log.v("", "onDestroy -------MenuScanwords------");
    	// Both listeners are added in onCreateView, which removes the pair of an earlier view;
    	// the last pair is removed here.
    	SmappsScanwords.getEventsDispatcher().removeListener("UPDATE_ISSUES_LIST", mUpdateListEventListener);
    	SmappsScanwords.getEventsDispatcher().removeListener("TUTORIAL_STATE_CHANGED", mTutorialStateListener);
		super.onDestroy();
	}
	@Override
	public void onPause() {
		Log.v("", "onPause -------MenuScanwords------");
		super.onPause();
	}
    @Override
	public void onResume() {
    	Log.v("", "onResume -------MenuScanwords------  "+getView());
		super.onResume();
	}
	@Override
	public void onStart() {
		Log.v("SkanwordsFunc", "onStart -------MenuScanwords------");
		// Each start refreshes the current tab; if its fragment is not registered yet, the refresh
		// is postponed and retried.
		updateCurrentFragmentPage(false);
		super.onStart();
	}
	@Override
	public void onStop() {
		Log.v("", "onStop -------MenuScanwords------");
		super.onStop();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {	//return new main menu fragment and set it type // 3 fragments

    		SkanwordsIssuesList listFragment = new SkanwordsIssuesList();
			// The position is given both directly and as the list type in the arguments.
			listFragment.setFragmentPosition(i);
			Bundle bundle = new Bundle();
			// Position 0, and any position not matched below, gets ISSUE_TASKS.
			SkanwordsDataManager.TaskListType type = SkanwordsDataManager.TaskListType.ISSUE_TASKS;
			switch (i) {
				case 1: type = SkanwordsDataManager.TaskListType.STARTED_TASKS;break;
				case 2: type = SkanwordsDataManager.TaskListType.FINISHED_TASKS;break;
			}
			bundle.putSerializable("list_type", type);
			listFragment.setArguments(bundle);

    		return listFragment;
        }

        @Override		//number of tabs
        public int getCount() {
        	// Must match the titled cases in getPageTitle and the valid range of mTabToOpen.
        	return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return "НОВЫЕ";
                case 1: return "НАЧАТЫЕ";
                case 2: return "РЕШЕННЫЕ";
                // Reached only for positions above 2, which getCount does not produce.
                default: return "Section " + (position + 1);
            }
        }
        
        // POSITION_NONE makes the pager recreate its pages on notifyDataSetChanged
        @Override public int getItemPosition(Object object) { return POSITION_NONE; }
    

    }
	/**
	 * Selecting a tab only logs it, while unselecting or reselecting a tab moves the pager to that
	 * tab's position without smooth scrolling.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Log.v("", "onTabSelected "+tab.getPosition());
		
	}
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
		Log.v("", "onTabUnselected "+tab.getPosition());
		
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
		Log.v("", "onTabReselected "+tab.getPosition());
		
	}

}
