package org.miralor.and.datamanager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One issue (set of scanwords) as the issues list shows it; parsed with Gson from the server.
 * started and solved count this user's scanwords of the issue.
 */
public class SkanwordsSetInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String date;
	private int count;
	private int solved;
	private int started;
	private boolean free;

	public SkanwordsSetInfo() {
	}

	public SkanwordsSetInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public int getCount() {
		return count;
	}

	public int getSolved() {
		return solved;
	}

	public int getStarted() {
		return started;
	}

	void setProgress(int count, int started, int solved) {
		this.count = count;
		this.started = started;
		this.solved = solved;
	}

	public String getDisplayName() {
		return "Выпуск от " + name;
	}

	public boolean isToday() {
		return date != null && date.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
	}

	/**
	 * The set's data is stored and its archive is unpacked.
	 */
	public boolean hasDownloadedFiles() {
		return MainDataManager.getInstance().getSkanwordsDataManager().isSetDownloaded(id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SkanwordsSetInfo && ((SkanwordsSetInfo) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
