package org.miralor.and.network;

import java.io.Serializable;
import java.util.Date;

/**
 * The user as the server knows it (hints, premium); stored by MainDataManager in slot 6.
 */
public class UserObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private int hints;
	private boolean vip;
	private long vipSecondsLeft;
	private boolean adsOff;
	private boolean showHintsVideoOffer;
	/** Seconds since the epoch when the server's data arrived; set locally. */
	private long updatedTime;

	public int getHints() {
		return hints;
	}

	public void setHints(final int hints) {
		this.hints = hints;
	}

	public boolean isVip() {
		return vip;
	}

	public boolean isAdsOff() {
		return adsOff;
	}

	public boolean isShowHintsVideoOffer() {
		return showHintsVideoOffer;
	}

	public void setUpdatedTime(final long seconds) {
		updatedTime = seconds;
	}

	/**
	 * Seconds of premium left now: the server's value less the time since it arrived.
	 */
	public long lastVip() {
		final long passed = updatedTime > 0 ? new Date().getTime() / 1000 - updatedTime : 0;
		return Math.max(0, vipSecondsLeft - passed);
	}
}
