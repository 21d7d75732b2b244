package org.miralor.and.datamanager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.network.MainNetworkManager;

/**
 * Keeps what the player did since the last sync (logins, hints used, offers, bonuses, scanword
 * progress, time online and offline) until MainNetworkManager.requestSync has sent it. The pending
 * updates are kept in preferences, so they survive a restart.
 */
public class UserUpdatesManager {
	private static final String PREFERENCES_NAME = "USER_UPDATES_PREFERENCES";
	private static final String PENDING_KEY = "pending";

	private static UserUpdatesManager instance;

	private final Gson mGson = new Gson();
	private SyncData mPending;

	public enum LoginType {
		LOGGIN_APP_START("app_start"), LOGGIN_APP_FOREGROUND("foreground"), LOGGIN_LOCAL_NOTIFICATION(
				"local_notification"), LOGGIN_PUSH_NOTIFICATION("push_notification");

		private final String mServerName;

		LoginType(final String serverName) {
			mServerName = serverName;
		}

		public String getServerName() {
			return mServerName;
		}
	}

	public static synchronized UserUpdatesManager getInstance() {
		if (instance == null)
			instance = new UserUpdatesManager();
		return instance;
	}

	private UserUpdatesManager() {
		final String stored = SmappsScanwords.getAppSharedPreferences(PREFERENCES_NAME).getString(PENDING_KEY, null);
		if (stored != null)
			mPending = mGson.fromJson(stored, SyncData.class);
		if (mPending == null)
			mPending = new SyncData();
	}

	/**
	 * Records the login for the next sync and logs in to the server with its type.
	 */
	public void loggedIn(final LoginType loginType, final String notificationId) {
		synchronized (this) {
			mPending.logins.add(new Login(loginType.getServerName(), notificationId));
			store();
		}
		MainNetworkManager.getInstance().requestLogin(loginType, notificationId);
	}

	public synchronized void offerUsed(final String offerTarget, final String kind) {
		mPending.offersUsed.add(new Offer(offerTarget, kind));
		store();
	}

	/**
	 * Moves the time counted by the application into the pending updates.
	 */
	public synchronized void saveTime() {
		mPending.timeOnline += SmappsScanwords.getTime(true, true);
		mPending.timeOffline += SmappsScanwords.getTime(false, true);
		store();
	}

	/**
	 * Keeps the latest state of the scanword; an earlier unsent state of it is replaced.
	 */
	public synchronized void updateScanwordMasks(final Miralor miralor) {
		final Iterator<Mask> iterator = mPending.masks.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().scanwordId == miralor.getId())
				iterator.remove();
		}
		mPending.masks.add(new Mask(miralor));
		store();
	}

	public synchronized void usedHint(final int count) {
		mPending.hintsUsed += count;
		store();
	}

	public synchronized void bonusRecieved(final boolean isDouble, final boolean hasOffer, final boolean isDaily) {
		mPending.bonuses.add(new Bonus(isDouble, hasOffer, isDaily));
		store();
	}

	/**
	 * A copy of the pending updates to send; the lists hold the same entries, so
	 * {@link #syncCompleted} removes exactly what was sent.
	 */
	public synchronized SyncData takeSyncData() {
		saveTime();
		final SyncData data = new SyncData();
		data.hintsUsed = mPending.hintsUsed;
		data.offersUsed.addAll(mPending.offersUsed);
		data.bonuses.addAll(mPending.bonuses);
		data.masks.addAll(mPending.masks);
		data.timeOnline = mPending.timeOnline;
		data.timeOffline = mPending.timeOffline;
		data.logins.addAll(mPending.logins);
		return data;
	}

	/**
	 * Drops what the server has accepted; what was added meanwhile stays for the next sync.
	 */
	public synchronized void syncCompleted(final SyncData sent) {
		mPending.hintsUsed -= sent.hintsUsed;
		mPending.offersUsed.removeAll(sent.offersUsed);
		mPending.bonuses.removeAll(sent.bonuses);
		mPending.masks.removeAll(sent.masks);
		mPending.timeOnline -= sent.timeOnline;
		mPending.timeOffline -= sent.timeOffline;
		mPending.logins.removeAll(sent.logins);
		store();
	}

	/**
	 * Hints not yet counted by the server: minus the hints used, plus one per keyword bonus and one
	 * more for a doubled bonus with its video watched (the server's rule).
	 */
	public synchronized int getPendingHintsDelta() {
		int delta = -mPending.hintsUsed;
		for (final Bonus bonus : mPending.bonuses) {
			if (!bonus.daily)
				delta += bonus.isDouble && bonus.hasOffer ? 2 : 1;
		}
		return delta;
	}

	private void store() {
		SmappsScanwords.getAppSharedPreferencesEditor(PREFERENCES_NAME).putString(PENDING_KEY, mGson.toJson(mPending))
				.commit();
	}

	/**
	 * The body of the "sync" request (field names as the protocol's keys).
	 */
	public static class SyncData {
		@SerializedName("hints_used")
		int hintsUsed;
		@SerializedName("offers_used")
		List<Offer> offersUsed = new ArrayList<Offer>();
		List<Bonus> bonuses = new ArrayList<Bonus>();
		List<Mask> masks = new ArrayList<Mask>();
		@SerializedName("time_online")
		int timeOnline;
		@SerializedName("time_offline")
		int timeOffline;
		List<Login> logins = new ArrayList<Login>();
	}

	static class Login {
		String type;
		@SerializedName("notification_id")
		String notificationId;
		long time;

		Login(final String type, final String notificationId) {
			this.type = type;
			this.notificationId = notificationId;
			time = new Date().getTime() / 1000;
		}
	}

	static class Offer {
		String target;
		String kind;

		Offer(final String target, final String kind) {
			this.target = target;
			this.kind = kind;
		}
	}

	static class Bonus {
		@SerializedName("double")
		boolean isDouble;
		@SerializedName("has_offer")
		boolean hasOffer;
		boolean daily;

		Bonus(final boolean isDouble, final boolean hasOffer, final boolean daily) {
			this.isDouble = isDouble;
			this.hasOffer = hasOffer;
			this.daily = daily;
		}
	}

	static class Mask {
		@SerializedName("scanword_id")
		int scanwordId;
		@SerializedName("set_id")
		int setId;
		String answers;
		String hints;
		boolean finished;

		Mask(final Miralor miralor) {
			scanwordId = miralor.getId();
			setId = miralor.getSetId();
			answers = miralor.getAnswers();
			hints = miralor.getHints();
			finished = miralor.isFinished();
		}
	}
}
