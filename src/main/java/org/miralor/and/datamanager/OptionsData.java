/*
 * Holds the player's settings as plain flags plus a notification hour and minute, with defaults
 * set by the field initializers. It is Serializable so the whole object can be stored and read
 * back as one value.
 */
package org.miralor.and.datamanager;

import java.io.Serializable;

/**
 * The player's settings (stored by MainDataManager.storeOptions). Sounds and new-issue reminders
 * are on by default, at the default notification time.
 */
public class OptionsData implements Serializable {
	/**
	 * Stored copies are read back by Java serialization; changing this value makes them
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * With the minute field at 0, the custom notification time starts at 10:00.
	 */
	public static final int DEFAULT_NOTIFICATION_HOUR = 10;

	/**
	 * Java deserialization does not run these initializers: a field missing from a stored object
	 * reads as false or 0 instead.
	 */
	private boolean sounds = true;
	private boolean skipGuessedLetters = true;
	private boolean increasedRatio = false;
	private boolean autoDownload = false;
	private boolean onlyWifi = false;
	private boolean informNewIssues = true;
	private boolean disabledNotificationsSounds = false;
	private boolean defaultNotificationsTime = true;
	/**
	 * The setters accept any int; no range is checked for hour or minute.
	 */
	private int customNotificationTimeHour = DEFAULT_NOTIFICATION_HOUR;
	private int customNotificationTimeMinute = 0;

	public boolean isSounds() {
		return sounds;
	}

	public void setSounds(boolean sounds) {
		this.sounds = sounds;
	}

	public boolean isSkipGuessedLetters() {
		return skipGuessedLetters;
	}

	public void setSkipGuessedLetters(boolean skipGuessedLetters) {
		this.skipGuessedLetters = skipGuessedLetters;
	}

	public boolean isIncreasedRatio() {
		return increasedRatio;
	}

	public void setIncreasedRatio(boolean increasedRatio) {
		this.increasedRatio = increasedRatio;
	}

	public boolean isAutoDownload() {
		return autoDownload;
	}

	public void setAutoDownload(boolean autoDownload) {
		this.autoDownload = autoDownload;
	}

	public boolean isOnlyWifi() {
		return onlyWifi;
	}

	public void setOnlyWifi(boolean onlyWifi) {
		this.onlyWifi = onlyWifi;
	}

	public boolean isInformNewIssues() {
		return informNewIssues;
	}

	public void setInformNewIssues(boolean informNewIssues) {
		this.informNewIssues = informNewIssues;
	}

	public boolean isDisabledNotificationsSounds() {
		return disabledNotificationsSounds;
	}

	public void setDisabledNotificationsSounds(boolean disabledNotificationsSounds) {
		this.disabledNotificationsSounds = disabledNotificationsSounds;
	}

	public boolean isDefaultNotificationsTime() {
		return defaultNotificationsTime;
	}

	public void setDefaultNotificationsTime(boolean defaultNotificationsTime) {
		this.defaultNotificationsTime = defaultNotificationsTime;
	}

	public int getCustomNotificationTimeHour() {
		return customNotificationTimeHour;
	}

	public void setCustomNotificationTimeHour(int customNotificationTimeHour) {
		this.customNotificationTimeHour = customNotificationTimeHour;
	}

	public int getCustomNotificationTimeMinute() {
		return customNotificationTimeMinute;
	}

	public void setCustomNotificationTimeMinute(int customNotificationTimeMinute) {
		this.customNotificationTimeMinute = customNotificationTimeMinute;
	}
}
