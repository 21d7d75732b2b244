package org.miralor.and.network;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's config (action "config"), parsed by Gson with these field names. Its parts are
 * stored by MainDataManager in general data slots, so each of them is Serializable.
 */
public class ConfigObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private Versions versions;
	private LocalNotification localNotifications;
	private AppAds appAds;
	private AppOffers appOffers;
	private boolean pushTokenExist;
	private String shopHash = "";
	private String newsHash = "";

	public Versions getVersions() {
		return versions;
	}

	public LocalNotification getLocalNotifications() {
		return localNotifications;
	}

	public AppAds getAppAds() {
		return appAds;
	}

	public AppOffers getAppOffers() {
		return appOffers;
	}

	public boolean isPushTokenExist() {
		return pushTokenExist;
	}

	public String getShopHash() {
		return shopHash;
	}

	public String getNewsHash() {
		return newsHash;
	}

	/**
	 * Builds at or below lock are locked out, builds at or below inform are asked to update. No
	 * equals of its own: every received config counts as new, so each one checks the build again.
	 */
	public static class Versions implements Serializable {
		private static final long serialVersionUID = 1L;

		private Version lock = new Version();
		private Version inform = new Version();

		public Version getLock() {
			return lock;
		}

		public Version getInform() {
			return inform;
		}

		public static class Version implements Serializable {
			private static final long serialVersionUID = 1L;

			private int build;
			private String text;

			public int getBuild() {
				return build;
			}

			public String getText() {
				return text;
			}
		}
	}

	public static class LocalNotification implements Serializable {
		private static final long serialVersionUID = 1L;

		private List<NotificationRemind> remindOn = new ArrayList<NotificationRemind>();

		public Iterable<NotificationRemind> getRemindOn() {
			return remindOn;
		}
	}

	/**
	 * One new-issue reminder: its first day is the offset from today (0 = today).
	 */
	public static class NotificationRemind implements Serializable {
		private static final long serialVersionUID = 1L;

		private List<Integer> days = new ArrayList<Integer>();
		private String text;

		public List<Integer> getDays() {
			return days;
		}

		public String getText() {
			return text;
		}
	}

	public static class AppAds implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Seconds between two interstitials. */
		private int showDelay;

		public int getShowDelay() {
			return showDelay;
		}
	}

	public static class AppOffers implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Null disables the interstitial video offers. */
		private Object videoInterstitial;

		public Object getVideoInterstitial() {
			return videoInterstitial;
		}
	}
}
