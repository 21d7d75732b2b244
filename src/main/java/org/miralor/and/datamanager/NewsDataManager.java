package org.miralor.and.datamanager;

import com.telrolor.dispatcher.events.SimpleEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.miralor.and.SmappsScanwords;

/**
 * The news from the server and which of them the player has seen.
 */
public class NewsDataManager {
	private static final int SLOT_NEWS = 2;
	private static final int SLOT_READ_NEWS = 4;
	private static final int SLOT_NEWS_HASH = 14;

	public static class News implements Serializable {
		private static final long serialVersionUID = 1L;
		private int id;
		private String title;
		private String date;
		private String text;
		private String action;
		private String image;
		private String link;

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getDate() {
			return date;
		}

		public String getText() {
			return text;
		}

		/** "issues", "shop", "follow_link", "activate_premium", "authorise"; null or "" = none. */
		public String getAction() {
			return action;
		}

		public String getImage() {
			return image;
		}

		public String getLink() {
			return link;
		}
	}

	private ArrayList<News> mNews;
	private HashSet<Integer> mReadNews = new HashSet<Integer>();
	private String mNewsHash;

	@SuppressWarnings("unchecked")
	public void retrieveData() {
		mNews = (ArrayList<News>) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(SLOT_NEWS);
		Object read = SmappsScanwords.getDatabaseHelper().retrieveGeneralData(SLOT_READ_NEWS);
		if (read != null)
			mReadNews = (HashSet<Integer>) read;
		mNewsHash = (String) SmappsScanwords.getDatabaseHelper().retrieveGeneralData(SLOT_NEWS_HASH);
	}

	public String getNewsHash() {
		return mNewsHash;
	}

	public void setNewsHash(String newsHash) {
		mNewsHash = newsHash;
		SmappsScanwords.getDatabaseHelper().storeGeneralData(newsHash, SLOT_NEWS_HASH);
	}

	/**
	 * Replaces the news (store: keep them across restarts) and tells the news screen.
	 */
	public void updateNews(List<News> news, boolean store) {
		if (news == null)
			return;
		mNews = new ArrayList<News>(news);
		if (store)
			SmappsScanwords.getDatabaseHelper().storeGeneralData(mNews, SLOT_NEWS);
		SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(MainDataManager.EVENT_NEWS_UPDATE));
	}

	/** The news, null until some have arrived. */
	public List<News> getNews() {
		return mNews;
	}

	public int getNotReadNewsCount() {
		int count = 0;
		if (mNews != null) {
			for (News news : mNews) {
				if (!mReadNews.contains(news.getId()))
					count++;
			}
		}
		return count;
	}

	/** The player has seen the news page: every news item counts as read. */
	public void markNewsRead() {
		if (mNews == null)
			return;
		for (News news : mNews)
			mReadNews.add(news.getId());
		SmappsScanwords.getDatabaseHelper().storeGeneralData(mReadNews, SLOT_READ_NEWS);
	}
}
