/*
 * Shows a two-tab leaderboard in a ViewPager whose adapter builds one RatingTabFragment per tab:
 * the first for the common rating, the second for the friends rating. Each tab pulls its list from
 * the rating data manager and rebuilds a sectioned adapter whenever EVENT_RATING_UPDATE fires,
 * while the outer fragment asks the network manager for info when opened or updated. A list splits
 * into two sections at the first gap in places, so a user ranked below the top block appears after
 * a second header. Social login buttons stay visible until the user is authorised and are toggled
 * again on EVENT_USER_INFO_UPDATE; findUser scrolls the visible tab to the user's row. Dispatcher
 * listeners are added in onCreateView and removed in onDestroy, and the creating activity is kept
 * in a static field for that span.
 */
package org.miralor.and.menu.ratingmenu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.telrolor.dispatcher.events.Event;
import com.telrolor.dispatcher.events.EventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.RatingDataManager;
import org.miralor.and.etc.CustomFragment;
import org.miralor.and.etc.Utils;
import org.miralor.and.menu.ArraySectionedListAdapter;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.network.socialnetworks.SocialNetworkManager;

/**
 * Outer fragment holding the pager and tab strip; as an ActionBar.TabListener only reselection
 * acts, moving the pager to the tab's position.
 */
public class MenuRating extends CustomFragment implements ActionBar.TabListener {

    private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip mTabs;
    /**
     * Container of the three social login buttons, hidden whenever the network manager reports an
     * authorised user.
     */
    private View mAuthButtons;
    /**
     * Kept so the same listener instance can be removed from the dispatcher when the view is made
     * again or in onDestroy.
     */
    private EventListener mUserInfoUpdateEventListener;

    /**
     * Pager adapter that returns a rating list fragment for each tab.
     */

    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private Set<Object> fragments = new HashSet<Object>();


        /**
         * Position 0 yields the common rating and every other position the friends rating; with
         * getCount at 2 that means position 1. The type travels in the arguments under LIST_TYPE,
         * which RatingTabFragment.onCreateView reads back.
         */
        @Override
        public Fragment getItem(int i) {
            RatingTabFragment fragment = new RatingTabFragment();
            Bundle args = new Bundle();
            RatingDataManager.RatingType ratingType = (i == 0) ? RatingDataManager.RatingType.SCANWORD_COMMON : RatingDataManager.RatingType.SCANWORD_FRIENDS;
            args.putSerializable("LIST_TYPE", ratingType);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * The default branch is reached only for positions beyond getCount.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "СРЕДИ ВСЕХ";
                case 1:
                    return "СРЕДИ ДРУЗЕЙ";
                default:
                    return "Section " + (position + 1);
            }

        }

        /**
         * FragmentPagerAdapter returns the fragment already attached for this position when one
         * exists, so getVisibleFragment can call this to reach the live tab without making a
         * second copy.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object result = super.instantiateItem(container, position);
            fragments.add(result);
            return result;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

    }

    /**
     * One tab's list; its rating type is fixed by the LIST_TYPE argument and its rows are rebuilt
     * from the data manager on each EVENT_RATING_UPDATE.
     */
    public static class RatingTabFragment extends Fragment {

        private RatingDataManager.RatingType mListType;
        private RatingItemsAdapter mAdapter;
        private ListView mList;
        private View mView;
        private EventListener mRatingUpdateEventListener;

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            Log.v("", "  onSaveInstanceState ");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.rating_list_layout, container, false);
            mList = (ListView) mView.findViewById(R.id.rating_list);
            // Precondition: arguments carrying LIST_TYPE, as set by
            // AppSectionsPagerAdapter.getItem.
            mListType = (RatingDataManager.RatingType) getArguments().getSerializable("LIST_TYPE");

            mList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            SmappsScanwords.getEventsDispatcher().removeListener("EVENT_RATING_UPDATE", mRatingUpdateEventListener);
            mRatingUpdateEventListener = new EventListener() {
                @Override
                public void onEvent(Event event) {
                    update();
                }
            };
            // Registered per created view; the previous view's listener is removed above, the
            // last one in onDestroy.
            SmappsScanwords.getEventsDispatcher().addListener("EVENT_RATING_UPDATE", mRatingUpdateEventListener);

            setAdapter();
            return mView;
        }

        /**
         * Does nothing until an adapter exists and contains the authorised user. Example: a list
         * 800 px high and rows 100 px high give an offset of 350 px, so the row's top settles 350
         * px below the list's top over 100 ms.
         */
        public void scrolltoUser() {
            if (mAdapter != null && mAdapter.getUserPosition() >= 0) {
                // Offset that puts the user's row in the middle of the list. sRowHeight is the
                // row layout's fixed height.
                int centerPosition = mList.getHeight() / 2 - mAdapter.sRowHeight / 2;
                mList.smoothScrollToPositionFromTop(mAdapter.getUserPosition(), centerPosition, 100);
            }

        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            SmappsScanwords.getEventsDispatcher().removeListener("EVENT_RATING_UPDATE", mRatingUpdateEventListener);
        }

        /**
         * setAdapter touches views, so the rebuild goes through runOnUiThread, which runs it at
         * once when already on the UI thread; once the fragment has no activity the update is
         * skipped.
         */
        public void update() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setAdapter();
                    }
                });
            }
        }

        /**
         * Each call builds a fresh adapter from the current list, so sections are recomputed. A
         * null or empty list in the friends tab swaps the list for the empty label; in the common
         * tab it returns without touching the views, leaving any earlier adapter in place.
         */
        private void setAdapter() {
            List<RatingDataManager.UsersRating> usersRating = null;
            if (mListType == RatingDataManager.RatingType.SCANWORD_COMMON) {
                usersRating = MainDataManager.getInstance().getRatingDataManager().getCommonRating();
            } else {
                usersRating = MainDataManager.getInstance().getRatingDataManager().getFriendsRating();
            }
            if (usersRating == null || usersRating.size() == 0) {
                if (mListType == RatingDataManager.RatingType.SCANWORD_FRIENDS) {
                    mList.setVisibility(View.GONE);
                    mView.findViewById(R.id.ratingEmptyLabel).setVisibility(View.VISIBLE);
                }
                return;
            } else {
                mList.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.ratingEmptyLabel).setVisibility(View.GONE);
            }
            mAdapter = new RatingItemsAdapter(getActivity(), R.layout.rating_user_row_item_layout, usersRating);
            mList.setAdapter(mAdapter);
        }

    }

    /**
     * Sectioned adapter that expects entries in ascending place order, since sections are found by
     * comparing neighbouring places; flat list positions include one header row ahead of each
     * section's rows.
     */
    public static class RatingItemsAdapter extends ArraySectionedListAdapter<RatingDataManager.UsersRating> {

        /**
         * Static, so the last inflated row height is shared by all instances; it stays 0 until a
         * row has been created, and scrolltoUser then uses half the list height alone.
         */
        public static int sRowHeight = 0;

        //Если 1 секция - то это пользователи с местами от 1 до rowsInFirstSection
        //Если 2 секции - то вторая начинается после разрыва в местах
        private int sectionsCount = 1;
        private int rowsInFirstSection = 0;
        /**
         * Kept for size and place lookups; getItemInSectionAndRow assumes its indexes match
         * getItem's.
         */
        private final List<RatingDataManager.UsersRating> objectsList;


        @Override
        protected int getNumberOfSections() {
            return sectionsCount;
        }

        /**
         * Section 1 holds every entry from index rowsInFirstSection to the end.
         */
        @Override
        protected int getNumberOfRowsInSection(int section) {
            if (section == 0) {
                return rowsInFirstSection;
            }
            return objectsList.size() - rowsInFirstSection;
        }

        @Override
        protected View newSectionView(Context context, int section, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.header, parent, false);
        }

        /**
         * Splits at the first place gap only: later gaps stay inside section 1, and equal
         * neighbouring places (difference 0) never split. Example: places 1,2,3,57,58,59 break at
         * i = 3, giving two sections of three rows. With no gap, or fewer than two entries, one
         * section holds every row.
         */
        public RatingItemsAdapter(Context context, int textViewResourceId, List<RatingDataManager.UsersRating> objectsList) {
            super(context, textViewResourceId, objectsList);
            Log.v("", "SetsAdapter");
            this.objectsList = objectsList;
            rowsInFirstSection = objectsList.size();
            for (int i = 1; i < this.objectsList.size(); i++) {
                if ((this.objectsList.get(i).getUserPlace() - this.objectsList.get(i - 1).getUserPlace()) > 1) {
                    sectionsCount = 2;
                    rowsInFirstSection = i;
                    break;
                }
            }
        }

        /**
         * Returns a flat position that counts headers, or -1 when the user is unauthorised or
         * absent; the first entry whose social id matches the auth social id wins. Example with
         * places 1,2,3,57,58,59: the user at index 4 maps to 6, after header 0, three rows, header
         * 1 and the 57th-place row.
         */
        public int getUserPosition() {
            if (!MainNetworkManager.getInstance().isUserAuthorised()) {
                return -1;
            }
            for (RatingDataManager.UsersRating user : objectsList) {
                if (user.getSocialUser().getUserId().equals(MainNetworkManager.getInstance().getUserAuth().getUserSocialId())) {
                    // The list index is shifted by the section headers ahead of the user's row: one
                    // in the first section, two after the gap.
                    return objectsList.indexOf(user) + (objectsList.indexOf(user) < rowsInFirstSection ? 1 : 2);
                }
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);

        }


        /**
         * Header text runs from the first to the last place of its section, e.g. "1-3 место" and
         * "57-59 место" for the list above; an empty list leaves the header untouched.
         */
        @Override
        protected void bindSectionView(final Context context, int section, View view) {
            if (view != null && objectsList.size() >= 1) {
                view.findViewById(R.id.setLabel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                if (section == 0) {
                    ((TextView) view.findViewById(R.id.setLabel)).setText(objectsList.get(0).getUserPlace() + "-" + objectsList.get((rowsInFirstSection - 1)).getUserPlace() + " место");
                } else {
                    ((TextView) view.findViewById(R.id.setLabel)).setText(objectsList.get(rowsInFirstSection).getUserPlace() + "-" + objectsList.get(objectsList.size() - 1).getUserPlace() + " место");
                }
            }
        }

        /**
         * Every row shares one view type, so any recycled row view can be rebound to any entry.
         */
        @Override
        protected int getViewTypeForRowInSection(int section, int row) {
            return 1;
        }

        @Override
        protected View newRowViewInSection(Context context, int section, int row, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.rating_user_row_item_layout, parent, false);
            // The row layout's fixed height, read from its layout params since the view is not
            // laid out yet; stored in a static shared by every adapter instance.
            sRowHeight = view.getLayoutParams().height;
            return view;
        }

        @Override
        protected void bindRowViewInSection(Context context, int section, int row, View view) {
            RatingDataManager.UsersRating item = getItemInSectionAndRow(section, row);
            if (item != null) {
                buildRowView(view, item);
            }
        }


        /**
         * Maps a section row back to a flat index: with three rows in section 0, section 1 row 1
         * gives getItem(4).
         */
        @Override
        public RatingDataManager.UsersRating getItemInSectionAndRow(int section, int row) {
            if (section == 0) {
                return getItem(row);
            }
            return getItem(row + rowsInFirstSection);
        }

        /**
         * Fills name, place and score; the score string also goes through Integer.parseInt to pick
         * among the three word forms, so a non-numeric score throws NumberFormatException.
         */
        private void buildRowView(View view, RatingDataManager.UsersRating item) {

            if (view == null) {
                return;
            }
            TextView label;
            label = (TextView) view.findViewById(R.id.userNameLabel);
            label.setText(item.getSocialUser().getUserName());

            label = (TextView) view.findViewById(R.id.placeLabel);
            label.setText(item.getUserPlace() + " место");

            label = (TextView) view.findViewById(R.id.pointsLabel);
            label.setText(item.getUserScore() + " " + Utils.spellVariantForNumber(Integer.parseInt(item.getUserScore()), "очко", "очка", "очков"));

            CircleImageView imageView = (CircleImageView) view.findViewById(R.id.profile_image);
            // A null photo, or one of two characters or fewer, falls back to the bundled avatar;
            // otherwise UrlImageViewHelper loads the URL with the avatar as its default.
            if (item.getSocialUser().getUserPhoto() != null && item.getSocialUser().getUserPhoto().length() > 2) {
                UrlImageViewHelper.setUrlDrawable(imageView, item.getSocialUser().getUserPhoto(), R.drawable.avatar);
            } else {
                imageView.setImageResource(R.drawable.avatar);
            }
            // The current user's row gets its own border color; every other row is set back to the
            // second one, which also resets views recycled from the user's row.
            if (MainNetworkManager.getInstance().isUserAuthorised() && item.getSocialUser().getUserId().equals(MainNetworkManager.getInstance().getUserAuth().getUserSocialId())) {
                imageView.setBorderColor(0xff679c09);
            } else {
                imageView.setBorderColor(0xfff6f6f6);
            }
            view.setClickable(true);

        }
    }

    /**
     * Set when the view is created and cleared in onDestroy; getRatingActivity returns null
     * outside that span.
     */
    private static Activity sActivity;

    /**
     * Refreshes through the no-argument updateFragment before the base class's own opening
     * handling.
     */
    @Override
    public void fragmentOpened() {
        updateFragment();
        super.fragmentOpened();
    }

    /**
     * Passes the activity to the connection check only on a hard update, then issues request 4
     * with no completion block, and runs the base handling in every case.
     */
    @Override
    public void updateFragment(boolean hardUpdate) {
        if (MainNetworkManager.getInstance().hasNetworkConnection(hardUpdate ? getActivity() : null)) {
            MainNetworkManager.getInstance().requestInfoWithCompleteBlock(4, getActivity(), null);
        }
        super.updateFragment(hardUpdate);
    }

    private View mMainView;

    public MenuRating() {
        Log.v("", "MenuShop constructor");
    }


    /**
     * Unauthorised users get a dialog whose OK button only closes it; authorised users get the
     * visible tab scrolled to their row. The analytics event is sent in both cases.
     */
    public void findUser() {
        if (!MainNetworkManager.getInstance().isUserAuthorised()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Scanword_style_dialog);
            builder.setMessage("Авторизуйтесь, чтобы учавствовать в рейтинге.")
                    .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            builder.create().show();
        } else {
            ((RatingTabFragment) getVisibleFragment()).scrolltoUser();
        }

        SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_menu_rating_finduser");
    }

    /**
     * Relies on instantiateItem returning the fragment already attached for the current item;
     * findUser's cast holds because getItem only ever creates RatingTabFragment.
     */
    public Fragment getVisibleFragment() {
        Fragment fragment = (Fragment) mAppSectionsPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
        Log.v("", fragment + " getVisibleFragment android:switcher:2131296623:" + mViewPager.getCurrentItem());
        if (fragment != null)
            return fragment;
        return null;
    }

    /**
     * Button visibility is set from the current auth state here and kept in step afterwards by the
     * EVENT_USER_INFO_UPDATE listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("", " onCreateView  MenuRating");
        mMainView = inflater.inflate(R.layout.rating_menu_layout, container, false);
        mAuthButtons = mMainView.findViewById(R.id.ratingAuthButtons);

        mAuthButtons.setVisibility(MainNetworkManager.getInstance().isUserAuthorised() ? View.GONE : View.VISIBLE);

        // Create the adapter that will return a fragment for each section
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) mMainView.findViewById(R.id.shop_pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);

        mTabs = (PagerSlidingTabStrip) mMainView.findViewById(R.id.shop_tabs);
        mTabs.setTextColorResource(R.color.action_bar_title_color);
        // Page changes only report to analytics which tab was entered.
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                switch (index) {
                    case 0:
                        SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "menu_rating_all_enter");
                        break;
                    case 1:
                        SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "menu_rating_friends_enter");
                        break;
                }
            }
        });

        mTabs.setViewPager(mViewPager);
        sActivity = getActivity();
        // Login uses MainMenuActivity.instance, read once here, rather than this fragment's own
        // activity.
        final Activity activity = MainMenuActivity.instance;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.fbAuthButton) {
                    MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_FB, activity, true);
                } else if (v.getId() == R.id.okAuthButton) {
                    MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_OK, activity, true);
                } else if (v.getId() == R.id.vkAuthButton) {
                    MainNetworkManager.getInstance().loginInSocialNetwork(SocialNetworkManager.SocialNetwork.SOCIAL_NETWORK_VK, activity, true);
                }
            }
        };

        mAuthButtons.findViewById(R.id.okAuthButton).setOnClickListener(listener);
        mAuthButtons.findViewById(R.id.fbAuthButton).setOnClickListener(listener);
        mAuthButtons.findViewById(R.id.vkAuthButton).setOnClickListener(listener);

        // A view made again drops the listener of the one before.
        SmappsScanwords.getEventsDispatcher().removeListener("EVENT_USER_INFO_UPDATE", mUserInfoUpdateEventListener);
        mUserInfoUpdateEventListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Skipped once detached; the visibility change is posted to the UI thread because
                // it touches a view.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAuthButtons.setVisibility(MainNetworkManager.getInstance().isUserAuthorised() ? View.GONE : View.VISIBLE);
                        }
                    });
            }
        };
        SmappsScanwords.getEventsDispatcher().addListener("EVENT_USER_INFO_UPDATE", mUserInfoUpdateEventListener);


        return mMainView;
    }

    public static Activity getRatingActivity() {
        return sActivity;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Moves the pager to an ActionBar tab chosen again; selection and unselection do nothing.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());
    }


    /**
     * Clears the static activity and removes the user-info listener; each tab fragment removes its
     * own rating listener in its own onDestroy.
     */
    @Override
    public void onDestroy() {
        Log.v("", "onDestroy -------MenuShop------");
        sActivity = null;
        SmappsScanwords.getEventsDispatcher().removeListener("EVENT_USER_INFO_UPDATE", mUserInfoUpdateEventListener);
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

}
