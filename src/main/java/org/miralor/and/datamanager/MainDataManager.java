/*
 * Caches the app's user, options, purchases, config-derived data and daily bonus in one shared
 * instance. Each object is saved through the database helper under an integer key and read back
 * under the same key when the instance is first created. Server responses arrive through
 * configDataReceived, userDataReceived, the daily-bonus methods and the update methods, which
 * replace or merge the cached state, save it and dispatch SimpleEvents for listeners. Set
 * downloads run on the app's executor: they fetch set metadata, store it, then download the
 * archive, reporting through IDowloadSetProgress, while a separate map tracks download progress by
 * set id.
 */
package org.miralor.and.datamanager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.telrolor.dispatcher.events.SimpleEvent;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.NewsDataManager.News;
import org.miralor.and.datamanager.RatingDataManager.RatingInfo;
import org.miralor.and.datamanager.ShopDataManager.Shop;
import org.miralor.and.etc.LocalNotificationsManager;
import org.miralor.and.network.ConfigObject;
import org.miralor.and.network.ConfigObject.AppAds;
import org.miralor.and.network.ConfigObject.AppOffers;
import org.miralor.and.network.ConfigObject.LocalNotification;
import org.miralor.and.network.ConfigObject.Versions;
import org.miralor.and.network.DailyBonusObject;
import org.miralor.and.network.DownloaderArhiveFile;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.network.SkanwordsSetDataObject;
import org.miralor.and.network.UserObject;

public class MainDataManager {
	/**
	 * Created lazily by either getInstance overload and then shared; retrieveLocalData runs only
	 * when that first instance is created.
	 */
	private static MainDataManager instance;
	/**
	 * Event names sent through the app events dispatcher; listeners must match on the string
	 * values, which for the sets and tasks events spell SCANWORDS.
	 */
	public static final String EVENT_NOTIFICATIONS_UPDATE = "EVENT_NOTIFICATIONS_UPDATE";
	public static final String EVENT_NO_TOKEN = "EVENT_NO_TOKEN";
	public static final String EVENT_USER_INFO_UPDATE = "EVENT_USER_INFO_UPDATE";
	public static final String EVENT_PROGRESS_UPDATE = "EVENT_PROGRESS_UPDATE";
	public static final String EVENT_OPTIONS_UPDATE = "EVENT_OPTIONS_UPDATE";
	public static final String EVENT_RATING_UPDATE = "EVENT_RATING_UPDATE";
	public static final String EVENT_SHOP_DATA_UPDATE = "EVENT_SHOP_DATA_UPDATE";
	public static final String EVENT_SKANWORDS_SETS_INFOS_UPDATE = "EVENT_SCANWORDS_SETS_INFOS_UPDATE";
	public static final String EVENT_SKANWORDS_TASKS_UPDATE = "EVENT_SCANWORDS_TASKS_UPDATE";
	public static final String EVENT_NEWS_UPDATE = "EVENT_NEWS_UPDATE";
	public static final String EVENT_DOWNLOAD_TODAY_ISSUE = "EVENT_DOWNLOAD_TODAY_ISSUE";
	public static final String DAILY_BONUS_READY = "DAILY_BONUS_READY";

	public static final String USER_DATA_PREFS_NAME = "UserDataPrefs";
	/**
	 * userDataReceived writes the show_hints_offers flag into the preference file with this name.
	 */
	public static final String GENERAL_PREFERENCES_NAME = "GENERAL_PREFERENCES_NAME";
	public static final String TUTORIAL_PREFERENCES_NAME = "tutorial";

	/**
	 * Stays null until retrieveLocalData finds a list under key 7 or setUserFriends is called.
	 */
	private List<String> mUserFriends = null;
	private UserObject mUserData;
	private OptionsData mOptionsData;
	private PurchasesData mPurchasesData;
	private LocalNotification mLocalNotifications;
	private Versions mVersions;
	private AppAds mAppAds;
	private AppOffers mAppOffers;
	private DailyBonusObject mDailyBonus;

	/**
	 * Sub-managers are created along with the instance and load their own saved data in
	 * retrieveLocalData.
	 */
	private final SkanwordsDataManager mSkanwordsDataManager = new SkanwordsDataManager();
	private final ShopDataManager mShopDataManager = new ShopDataManager();
	private final RatingDataManager mRatingDataManager = new RatingDataManager();
	private final NewsDataManager mNewsDataManager = new NewsDataManager();

	public LocalNotification getLocalNotifications() {
		return mLocalNotifications;
	}

	public void setLocalNotifications(final LocalNotification localNotifications) {
		mLocalNotifications = localNotifications;
	}

	public PurchasesData getPurchasesData() {
		return mPurchasesData;
	}

	public RatingDataManager getRatingDataManager() {
		return mRatingDataManager;
	}

	public NewsDataManager getNewsDataManager() {
		return mNewsDataManager;
	}

	public UserObject getUserData() {
		return mUserData;
	}

	public SkanwordsDataManager getSkanwordsDataManager() {
		return mSkanwordsDataManager;
	}

	public ShopDataManager getShopDataManager() {
		return mShopDataManager;
	}

	public List<String> getUserFriends() {
		return mUserFriends;
	}

	public void setUserFriends(final List<String> userFriends) {
		mUserFriends = userFriends;
		// Saves a fresh ArrayList copy under key 7, the key retrieveLocalData reads back; the copy
		// constructor needs a non-null list.
		SmappsScanwords.getDatabaseHelper().storeGeneralData(new ArrayList<String>(userFriends), 7);
	}

	/**
	 * Instances are meant to be obtained through getInstance.
	 */
	protected MainDataManager() {

	}

	/**
	 * Uses the application context held by SmappsScanwords; once the instance exists, neither
	 * overload reloads local data.
	 */
	public static MainDataManager getInstance() {
		if (instance == null) {
			instance = new MainDataManager();
			instance.retrieveLocalData(SmappsScanwords.getContext());
		}

		return instance;
	}

	/**
	 * The context is used only when this call creates the instance.
	 */
	public static MainDataManager getInstance(final Context context) {
		if (instance == null) {
			instance = new MainDataManager();
			instance.retrieveLocalData(context);
		}

		return instance;
	}

	/**
	 * Applies a config response: saves versions, notifications, ads and offers, and compares the
	 * shop and news hashes with the stored ones to decide what to request next.
	 */
	public void configDataReceived(final ConfigObject configObject) {
		if (configObject == null)
			return;
		// Example: shop hash differs and news hash matches gives mask 2; both differ gives 2 | 1 =
		// 3; matching hashes leave 0 and send no request.
		boolean shouldCheckVersions = false;
		// request mask: 2 = shop, 1 = news
		int taskForRequest = 0;
		if (configObject.getVersions() != null) {
			Log.v("SkanwordsFunc", "config recieved versions");
			// A null cached value, as on first run, counts as changed.
			if (mVersions == null || !mVersions.equals(configObject.getVersions())) {
				Log.v("SkanwordsFunc", "versions not the same");
				shouldCheckVersions = true;
			}
		}
		// Assigned even when the config has no versions, so the cache and key 18 then hold null.
		mVersions = configObject.getVersions();
		SmappsScanwords.getDatabaseHelper().storeGeneralData(mVersions, 18);
		if (shouldCheckVersions) {
			Log.v("SkanwordsFunc", "check versions after config received");
			// Runs after mVersions is updated, so the check sees the new versions.
			SmappsScanwords.instance.checkVersions();
		}
		if (configObject.getLocalNotifications() != null) {
			mLocalNotifications = configObject.getLocalNotifications();
			SmappsScanwords.getDatabaseHelper().storeGeneralData(mLocalNotifications, 10);
			SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(EVENT_NOTIFICATIONS_UPDATE));
		}
		if (configObject.getAppAds() != null) {
			mAppAds = configObject.getAppAds();
			SmappsScanwords.getDatabaseHelper().storeGeneralData(mAppAds, 11);
		}

		if (configObject.getAppOffers() != null) {
			mAppOffers = configObject.getAppOffers();
			SmappsScanwords.getDatabaseHelper().storeGeneralData(mAppOffers, 12);
		}

		if (!configObject.isPushTokenExist())
			SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(EVENT_NO_TOKEN));
		// The stored hash changes only when updateShopData gets non-null data, so a mismatch keeps
		// triggering requests until then.
		if (!configObject.getShopHash().equals(mShopDataManager.getShopHash())) {
			taskForRequest |= 2;
			Log.v("", configObject.getShopHash() + " - config shop hash | stored shop hash - "
					+ mShopDataManager.getShopHash());
		}

		if (!configObject.getNewsHash().equals(mNewsDataManager.getNewsHash())) {
			taskForRequest |= 1;
			Log.v("", configObject.getNewsHash() + " - config news hash | stored news hash - "
					+ mNewsDataManager.getNewsHash());
		}

		if (taskForRequest > 0) {
			Log.v("", "request info after config got for mask " + taskForRequest);
			MainNetworkManager.getInstance().requestInfo(taskForRequest, null);
		}
	}

	public DailyBonusObject getDailyBonus() {
		return mDailyBonus;
	}

	/**
	 * Replaces the bonus outright, with no merge; null also clears the bonus notifications and
	 * saves null under key 19.
	 */
	public void rewriteDailyBonusObjectRecieved(final DailyBonusObject dailyBonus) {
		Log.v("SkanwordsFunc", "rewriteDailyBonusObjectRecieved " + dailyBonus);
		if (dailyBonus == null) {
			LocalNotificationsManager.clearBonusNotifs();
		}
		mDailyBonus = dailyBonus;
		SmappsScanwords.getDatabaseHelper().storeGeneralData(mDailyBonus, 19);
	}

	/**
	 * Schedules notifications for the incoming bonus, then merges it into the cached one so local
	 * state such as the scratched position survives a refresh.
	 */
	public void dailyBonusObjectRecieved(final DailyBonusObject dailyBonus) {
		Log.v("SkanwordsFunc", "1dailyBonusObjectRecieved " + dailyBonus);
		LocalNotificationsManager.createDailyBonusNotifications(dailyBonus,
				SmappsScanwords.getContext());

		if (mDailyBonus == null)
			mDailyBonus = dailyBonus;
		else {
			// A different time starts a new bonus round, so the scratched position goes back to 0;
			// the same time keeps it.
			if (mDailyBonus.getTime() != dailyBonus.getTime()) {
				mDailyBonus.setTime(dailyBonus.getTime());
				mDailyBonus.setScratchedPosition(0);
			}
			mDailyBonus.setTimeLeft(dailyBonus.getTimeLeft());
			mDailyBonus.setVariants(dailyBonus.getVariants());
			mDailyBonus.setWin(dailyBonus.getWin());

		}

		if (mDailyBonus != null) {

			// Records the local receive time in milliseconds.
			mDailyBonus.setDownloadedTime(new Date().getTime());
			final DataBaseManager dataManager = SmappsScanwords.getDatabaseHelper();
			// The database helper is null-checked here before saving.
			if (dataManager != null)
				dataManager.storeGeneralData(mDailyBonus, 19);
			// Any timeLeft below 1, including 0 or negative, means the bonus can be claimed now.
			if (mDailyBonus.getTimeLeft() < 1)
				SmappsScanwords.getEventsDispatcher().dispatchEvent(
						new SimpleEvent(DAILY_BONUS_READY));
		}
	}

	/**
	 * A negative argument lowers the count; storeUserData then saves the change and dispatches
	 * EVENT_USER_INFO_UPDATE.
	 */
	public void addUserHints(final int hints) {
		MainDataManager.getInstance().getUserData()
				.setHints(MainDataManager.getInstance().getUserData().getHints() + hints);
		MainDataManager.getInstance().storeUserData();
	}

	/**
	 * A null argument keeps the cached user, which retrieveLocalData never leaves null, and only
	 * refreshes its update time.
	 */
	public void userDataReceived(final UserObject userData) {
		if (userData != null)
			mUserData = userData;
		// Update time is kept in seconds, e.g. 1700000000123 ms becomes 1700000000.
		mUserData.setUpdatedTime(new Date().getTime() / 1000);
		storeUserData();

		// commit writes synchronously on the calling thread.
		SmappsScanwords
				.getAppSharedPreferencesEditor(MainDataManager.GENERAL_PREFERENCES_NAME)
				.putBoolean("show_hints_offers", mUserData.isShowHintsVideoOffer())
				.commit();
	}

	/**
	 * The hash is set only after the data is applied; null data keeps the old hash, so the next
	 * config asks for the shop again.
	 */
	public void updateShopData(final Shop shopData, final String shopHash) {
		if (shopData == null)
			return;
		mShopDataManager.updateShopData(shopData, true);
		mShopDataManager.setShopHash(shopHash);
	}

	public void updateNewsData(final List<News> newsData, final String newsHash) {

		if (newsData == null)
			return;
		mNewsDataManager.updateNews(newsData, true);
		mNewsDataManager.setNewsHash(newsHash);
	}

	/**
	 * Replaces the rating lists and stores their hash.
	 */
	public void updateRatingData(final RatingInfo ratingData, final String ratingHash) {
		if (ratingData == null)
			return;
		// Only the total ratings are passed on.
		mRatingDataManager.upadateUsersRating(ratingData.getTotalRatings(), true);
		mRatingDataManager.setRatingHash(ratingHash);
	}

	/**
	 * Loads sub-manager data first, then each cached object by its key, putting in defaults for
	 * user, options, purchases, notifications, ads and offers so those fields are non-null
	 * afterwards.
	 */
	private void retrieveLocalData(final Context context) {
		mSkanwordsDataManager.retrieveData(context);
		mShopDataManager.retrieveData();
		mRatingDataManager.retrieveData();
		mNewsDataManager.retrieveData();
		mVersions = (Versions) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(18);
		mUserData = (UserObject) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(6);
		if (mUserData == null) {
			mUserData = new UserObject();
		}
		mOptionsData = (OptionsData) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(8);
		if (mOptionsData == null) {
			mOptionsData = new OptionsData();
		}
		mPurchasesData = (PurchasesData) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(9);
		if (mPurchasesData == null) {
			mPurchasesData = new PurchasesData();
		}
		mLocalNotifications = (LocalNotification) SmappsScanwords.getDatabaseHelper()
				.retrieveGeneralData(10);

		if (mLocalNotifications == null)
			mLocalNotifications = new LocalNotification();

		mAppAds = (AppAds) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(11);

		if (mAppAds == null)
			mAppAds = new AppAds();

		mAppOffers = (AppOffers) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(12);

		if (mAppOffers == null)
			mAppOffers = new AppOffers();
		mLocalNotifications = (LocalNotification) SmappsScanwords.getDatabaseHelper()
				.retrieveGeneralData(10);

		if (mLocalNotifications == null)
			mLocalNotifications = new LocalNotification();

		// Unlike most objects above, the daily bonus and the friends list stay null when nothing
		// was saved.
		mDailyBonus = (DailyBonusObject) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(19);

		mUserFriends = (List<String>) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(7);

		// Dispatched last, so listeners read fully loaded data.
		SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(EVENT_USER_INFO_UPDATE));
	}

	/**
	 * Listeners are told before the save, so they read the in-memory options.
	 */
	public void storeOptions() {
		if (mOptionsData == null)
			return;
		SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(EVENT_OPTIONS_UPDATE));
		SmappsScanwords.getDatabaseHelper().storeGeneralData(mOptionsData, 8);
	}

	public Versions getVersions() {
		return mVersions;
	}

	public OptionsData getOptions() {
		return mOptionsData;
	}

	public AppAds getAppAds() {
		return mAppAds;
	}

	public AppOffers getAppOffers() {
		return mAppOffers;
	}

	public void storeUserData() {
		if (mUserData == null)
			return;
		SmappsScanwords.getEventsDispatcher()
				.dispatchEvent(new SimpleEvent(EVENT_USER_INFO_UPDATE));
		SmappsScanwords.getDatabaseHelper().storeGeneralData(mUserData, 6);
	}

	public void storePurchases() {
		if (mPurchasesData == null)
			return;
		SmappsScanwords.getDatabaseHelper().storeGeneralData(mPurchasesData, 9);
	}

	public enum UpdateLayout {

		LAYOUT_MAIN, LAYOUT_RATING, LAYOUT_AUTO
	}

	public enum SetType {

		MIRALOR_SET_TYPE
	}

	/**
	 * Returns right away; results come only through the progress callback, on the executor thread.
	 */
	public void downloadSetWithId(final Activity callerActivity,final SkanwordsSetInfo setInfo,
			final IDowloadSetProgress dowloadSetProgress) {
		SmappsScanwords.getExecutorService().execute(
				new DownloadSetDataRunnable(callerActivity, SetType.MIRALOR_SET_TYPE, setInfo,
						dowloadSetProgress));
	}

	private class DownloadSetDataRunnable implements Runnable {
		private final SetType setType;
		private final SkanwordsSetInfo setInfo;
		private final IDowloadSetProgress dowloadSetProgress;
		private Activity mCallerActivity;

		public DownloadSetDataRunnable(final Activity activity, final SetType setType,final SkanwordsSetInfo setInfo,
				final IDowloadSetProgress dowloadSetProgress) {
			mCallerActivity = activity;
			this.setType = setType;
			this.setInfo = setInfo;
			this.dowloadSetProgress = dowloadSetProgress;
		}

		@Override
		public void run() {
			// Stays null when the response has no first set, which the check below treats as an
			// error.
			String setUrl = null;
			String mediaFileUrl = null;
			if (setType == SetType.MIRALOR_SET_TYPE) {
				final Map<String, Integer> params = new HashMap<String, Integer>();
				params.put("set_id", setInfo.getId());
				params.put("return", 3);
				final List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
				list.add(params);

				final SkanwordsSetDataObject dataObject = MainNetworkManager.getInstance()
						.miralorSetGet(mCallerActivity,list);
				// A null response reports ERROR_PROGRESS, and nothing is stored.
				if (dataObject == null) {
					dowloadSetProgress.onProgress(IDowloadSetProgress.ERROR_PROGRESS);
					return;
				}
				if (dataObject.getFristScanwordSet() != null) {
					setUrl = dataObject.getFristScanwordSet().getMediaUrl();
					// The set data is stored before the archive download, so a failed download
					// leaves the set stored without its media.
					mSkanwordsDataManager.storeSkanwordsSet(dataObject,setInfo);
					mediaFileUrl = mSkanwordsDataManager.setMediaFileUrlForSetInfo(setUrl,
							setInfo.getId());
				}
			}

			// Covers both a missing first set and a missing media URL; it logs to the server and
			// reports ERROR_PROGRESS.
			if (setUrl == null) {
				MainNetworkManager.getInstance().serverErrorLog("scanword_set_get", "no url");
				dowloadSetProgress.onProgress(IDowloadSetProgress.ERROR_PROGRESS);
				return;
			}

			final DownloaderArhiveFile dowloader = new DownloaderArhiveFile();
			dowloader.setProgress(dowloadSetProgress, 10);
			// Any exception, including a malformed URL, is logged, sent as a caught exception and
			// reported as ERROR_PROGRESS.
			try {
				dowloader.dowload(new URL(setUrl), mediaFileUrl);
			} catch (final Exception e) {
				MainNetworkManager.getInstance().serverErrorLog("downloading_archive",
						"exeption with message : " + e.getMessage());
				SmappsScanwords.sendCaughtException(e);
				dowloadSetProgress.onProgress(IDowloadSetProgress.ERROR_PROGRESS);
			}
		}
	}

	public interface IDowloadSetProgress {
		/**
		 * Sentinel passed to onProgress on any failure; it is negative, so it does not overlap
		 * other progress values.
		 */
		public final static int ERROR_PROGRESS = -1;

		public void onProgress(int progress);
	}

	/**
	 * Maps set id to last known progress; having an entry at all is what marks a set as
	 * downloading.
	 */
	private volatile Map<Integer, Integer> setsProgresses = new HashMap<Integer, Integer>();

	public void addDownloadingProgress(final SkanwordsSetInfo setInfo) {
		// Puts 1 so a just-started set counts as downloading before any progress update.
		setsProgresses.put(setInfo.getId(), 1);
		SmappsScanwords.LOG.warning("addDownloadingProgress - " + setIsDownloading(setInfo));
	}

	public void removeDownloadingProgress(final SkanwordsSetInfo setInfo) {
		setsProgresses.remove(setInfo.getId());
	}

	/**
	 * Also marks the set as downloading when it had no entry.
	 */
	public void updateProgress(final SkanwordsSetInfo setInfo, final int progress) {
		setsProgresses.put(setInfo.getId(), progress);
	}

	public boolean setIsDownloading(final SkanwordsSetInfo setInfo) {
		return setsProgresses.get(setInfo.getId()) != null;
	}

	/**
	 * Unknown or null ids give 0, the same as a set that has not started.
	 */
	public int getSetDownloadingProgress(final Integer setId) {
		if (setsProgresses == null || setId == null)
			return 0;
		final Integer progress = setsProgresses.get(setId);
		return progress != null ? progress : 0;
	}
}
