/*
 * Keeps the latest rating lists in memory and in general-data slot 3, and the rating hash in slot
 * 15. upadateUsersRating replaces the lists, stores them when asked, and dispatches
 * EVENT_RATING_UPDATE synchronously through the app's dispatcher, so listeners run before it
 * returns. The getters hand out copies of the lists.
 */
package org.miralor.and.datamanager;

import com.telrolor.dispatcher.events.SimpleEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.miralor.and.SmappsScanwords;

/**
 * The players' rating from the server: the common list and the friends list.
 */
public class RatingDataManager {
	/**
	 * Slots are rows of the shared general-data table; reusing a number already taken would
	 * overwrite that row's object.
	 */
	private static final int SLOT_RATING = 3;
	private static final int SLOT_RATING_HASH = 15;

	public enum RatingType {
		SCANWORD_COMMON, SCANWORD_FRIENDS
	}

	/** The info answer's "rating" part. */
	public static class RatingInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private TotalRatings totalRatings;

		public TotalRatings getTotalRatings() {
			return totalRatings;
		}
	}

	public static class TotalRatings implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<UsersRating> common;
		private List<UsersRating> friends;
	}

	public static class UsersRating implements Serializable {
		private static final long serialVersionUID = 1L;
		private int userPlace;
		private String userScore;
		private RatingUser socialUser;

		public int getUserPlace() {
			return userPlace;
		}

		/** The score as a string of an int. */
		public String getUserScore() {
			return userScore == null ? "0" : userScore;
		}

		public RatingUser getSocialUser() {
			// A missing user is replaced by an empty one, whose id reads as "".
			return socialUser == null ? new RatingUser() : socialUser;
		}
	}

	/** The rated player's account in the social network. */
	public static class RatingUser implements Serializable {
		private static final long serialVersionUID = 1L;
		private String userId;
		private String userName;
		private String userPhoto;

		public String getUserId() {
			return userId == null ? "" : userId;
		}

		public String getUserName() {
			return userName;
		}

		public String getUserPhoto() {
			return userPhoto;
		}
	}

	private TotalRatings mRatings;

	public void retrieveData() {
		// An empty or unreadable slot yields null, and both getters then return null until ratings
		// arrive.
		mRatings = (TotalRatings) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(SLOT_RATING);
	}

	public void setRatingHash(String ratingHash) {
		// The hash is only written to the database, not kept in this object.
		SmappsScanwords.getDatabaseHelper().storeGeneralData(ratingHash, SLOT_RATING_HASH);
	}

	/**
	 * Replaces both lists (store: keep them across restarts) and tells the rating screen.
	 */
	public void upadateUsersRating(TotalRatings ratings, boolean store) {
		if (ratings == null)
			return;
		mRatings = ratings;
		if (store)
			SmappsScanwords.getDatabaseHelper().storeGeneralData(ratings, SLOT_RATING);
		SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(MainDataManager.EVENT_RATING_UPDATE));
	}

	public List<UsersRating> getCommonRating() {
		// A copy: callers may change the returned list without touching the held ratings, though
		// the UsersRating entries themselves are shared.
		return mRatings == null || mRatings.common == null ? null : new ArrayList<UsersRating>(mRatings.common);
	}

	public List<UsersRating> getFriendsRating() {
		return mRatings == null || mRatings.friends == null ? null : new ArrayList<UsersRating>(mRatings.friends);
	}
}
