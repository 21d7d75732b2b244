package org.miralor.and.etc;

import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;

public class Utils {

	/** The device's ANDROID_ID, or an id made once and kept in the general preferences. */
	public static String getAndroidUniqueDeviceId() {
		String id = Settings.Secure.getString(SmappsScanwords.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id != null && id.length() > 0) ? id : getAdvertiserId();
	}

	public static String getAdvertiserId() {
		SharedPreferences prefs = SmappsScanwords.getAppSharedPreferences(MainDataManager.GENERAL_PREFERENCES_NAME);
		String id = prefs.getString("advertiser_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("advertiser_id", id).commit();
		}
		return id;
	}

	/** Russian plural: 1, 21 take one; 2-4, 22-24 take few; the rest (5-20, 11-14) take many. */
	public static String spellVariantForNumber(int n, String one, String few, String many) {
		int rest100 = Math.abs(n) % 100, rest10 = rest100 % 10;
		if (rest100 >= 11 && rest100 <= 14)
			return many;
		if (rest10 == 1)
			return one;
		if (rest10 >= 2 && rest10 <= 4)
			return few;
		return many;
	}

	/** Countdown as hh:mm:ss. */
	public static String secondsToTimerType(long seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/** Time left in its largest unit: days, else hours, else minutes. */
	public static String secondsToMaxTimeType(long seconds) {
		if (seconds >= 86400) {
			long days = seconds / 86400;
			return days + " " + spellVariantForNumber((int) days, "день", "дня", "дней");
		}
		if (seconds >= 3600) {
			long hours = seconds / 3600;
			return hours + " " + spellVariantForNumber((int) hours, "час", "часа", "часов");
		}
		long minutes = Math.max(seconds / 60, 0);
		return minutes + " " + spellVariantForNumber((int) minutes, "минута", "минуты", "минут");
	}
}
