package org.miralor.and.network;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The daily bonus from the server. Parsed by Gson, so the numbers inside the notification maps
 * arrive as Doubles.
 */
public class DailyBonusObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Identifies the bonus: seconds since the epoch when it started. */
	private long time;
	/** Seconds till the bonus can be taken; below 1 it is ready. */
	private long timeLeft;
	/** Hint amounts shown on the scratch card. */
	private List<Integer> variants;
	/** Hints won. */
	private int win;
	private int scratchedPosition;
	private long downloadedTime;
	private List<Map<String, Object>> notification;

	public long getTime() {
		return time;
	}

	public void setTime(final long time) {
		this.time = time;
	}

	public long getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(final long timeLeft) {
		this.timeLeft = timeLeft;
	}

	public List<Integer> getVariants() {
		return variants;
	}

	public void setVariants(final List<Integer> variants) {
		this.variants = variants;
	}

	public int getWin() {
		return win;
	}

	public void setWin(final int win) {
		this.win = win;
	}

	public void setScratchedPosition(final int scratchedPosition) {
		this.scratchedPosition = scratchedPosition;
	}

	public void setDownloadedTime(final long downloadedTime) {
		this.downloadedTime = downloadedTime;
	}

	public List<Map<String, Object>> getNotification() {
		return notification;
	}
}
