/*
 * Schedules and cancels AlarmManager broadcasts to SmappsReceiver that carry a notification title,
 * message and id. Issue reminders come from the remind-on config and user options, with request
 * codes counted from 0. Daily-bonus alarms come from a bonus object, with codes from 100. Bonus
 * scheduling and clearing run on the app executor under one lock, so they never interleave.
 * Setting an alarm with the same code replaces the earlier one, and an alarm whose time has passed
 * is cancelled instead.
 */
package org.miralor.and.etc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.network.ConfigObject;
import org.miralor.and.network.DailyBonusObject;

public class LocalNotificationsManager {
	
	public final static String EXTRA_NOTIFICATION_MESSAGE = "EXTRA_NOTIFICATION_MESSAGE";
	public final static String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
	public final static String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_TITLE";
	
	/**
	 * Does nothing unless both options and remind config are loaded.
	 */
	public static void createLocalNotifications(Context context, boolean newIssues) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (MainDataManager.getInstance().getOptions() != null && MainDataManager.getInstance().getLocalNotifications() != null) {
				Calendar calendar = Calendar.getInstance();
				int i = 0;
				for (ConfigObject.NotificationRemind notificationRemind: MainDataManager.getInstance().getLocalNotifications().getRemindOn()) {							
					// An entry without days is skipped before i advances, so the next entry takes
					// its code.
					if (notificationRemind.getDays().size() < 1)
						continue;
					// The default time is 00:00; the hour and minute are set as UTC fields and
					// shifted to local time below.
					int hour = MainDataManager.getInstance().getOptions().isDefaultNotificationsTime() ? 0 : MainDataManager.getInstance().getOptions().getCustomNotificationTimeHour();
					int minute = MainDataManager.getInstance().getOptions().isDefaultNotificationsTime() ? 0 : MainDataManager.getInstance().getOptions().getCustomNotificationTimeMinute();
					Calendar alarmTime = Calendar.getInstance();
					// Setting the zone recomputes the fields in UTC, so the date is today's UTC
					// date; seconds and milliseconds keep their current values.
					alarmTime.setTimeZone( TimeZone.getTimeZone("UTC"));
					alarmTime.set(Calendar.HOUR_OF_DAY, hour);
					alarmTime.set(Calendar.MINUTE, minute);
					int deltaDay = 0;
					// Skips a same-day entry (first day 0) whose time is at or before now: set to
					// 9:00 at 9:30 gives deltaDay 1. The UTC fields are compared with the local
					// clock fields.
					if ((alarmTime.get(Calendar.HOUR_OF_DAY) < calendar.get(Calendar.HOUR_OF_DAY) || alarmTime.get(Calendar.HOUR_OF_DAY) == calendar.get(Calendar.HOUR_OF_DAY) &&
						alarmTime.get(Calendar.MINUTE) <= calendar.get(Calendar.MINUTE)) && 
							notificationRemind.getDays().get(0) == 0)
						deltaDay = 1;
					// A skipped entry still advances i, so later entries keep their codes, and
					// this code's old alarm is neither set nor cancelled.
					if (deltaDay != 0) {
						i++;
						continue;
					}
						
					Intent intent = new Intent(context, SmappsReceiver.class);
					intent.putExtra(EXTRA_NOTIFICATION_MESSAGE, notificationRemind.getText());
					intent.putExtra(EXTRA_NOTIFICATION_TITLE, "Сканворд дня!");
					// Only the first day is used: days [2] gives id "remind_on_2d" and an alarm
					// two days after today's UTC date.
					Integer day = notificationRemind.getDays().get(0);
					intent.putExtra(EXTRA_NOTIFICATION_ID, String.format("remind_on_%dd", day));					
					// The request code i is the entry index, so each reminder keeps its own alarm
					// slot across reschedules; its extras are replaced with the current text.
					PendingIntent sender = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					
					alarmTime.add(Calendar.DAY_OF_YEAR, day + deltaDay);
					
					Log.v("SkanwordsNotif", "set issue notification time  " + alarmTime.get(Calendar.DAY_OF_YEAR) + "  " + alarmTime.get(Calendar.HOUR_OF_DAY) + "  " + alarmTime.get(Calendar.MINUTE ));
					// The UTC wall time is shifted by the device's offset at that time, daylight
					// saving included, so the alarm fires at that hour in local time.
					if (MainDataManager.getInstance().getOptions().isInformNewIssues() && (alarmTime.getTimeInMillis() - TimeZone.getDefault().getOffset(alarmTime.getTimeInMillis())) / 1000 - new Date().getTime() / 1000 > 0)
						 am.set(AlarmManager.RTC, alarmTime.getTimeInMillis() - TimeZone.getDefault().getOffset(alarmTime.getTimeInMillis()), sender);
					else
						am.cancel(sender);
					i++;
				}
			}
	}
	
	/**
	 * Lock shared by createDailyBonusNotifications and clearBonusNotifs, so bonus alarms are set
	 * and cleared one batch at a time.
	 */
	static private Integer bonusNotifsMutext = 1;
	
	/**
	 * Returns at once; the work runs on the app executor. Nothing is scheduled when
	 * daily_bonus_notify is false (it defaults to true).
	 */
	public static void createDailyBonusNotifications(final DailyBonusObject dailyBonusObject, final Context context) {
			SmappsScanwords.getExecutorService().execute(new Runnable() {
				@Override
				public void run()
				{
					synchronized (bonusNotifsMutext) {
						Calendar calendar = Calendar.getInstance();					
						calendar.setTimeInMillis(new Date().getTime());
						AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						Log.v("SkanwordsNotif", " createDailyBonusNotifications " + (dailyBonusObject != null ? dailyBonusObject.getNotification() + " " + dailyBonusObject.getTimeLeft() : null));
						if (dailyBonusObject != null && dailyBonusObject.getNotification() != null && SmappsScanwords.getAppSharedPreferences("GENERAL_PREFERENCES_NAME").getBoolean("daily_bonus_notify", true)) {
														
							Integer totalHours = 0;
							int i=0;
							for (Map<String, Object> notificationBonus: dailyBonusObject.getNotification()) {
								Calendar alarmTime = Calendar.getInstance();
								// Every entry starts from now plus timeLeft seconds, and
								// totalHours keeps adding up: timeLeft 3600 with hours 2 and then
								// 4 gives alarms 3 h and 7 h from now.
								alarmTime.setTimeInMillis(new Date().getTime() + dailyBonusObject.getTimeLeft() * 1000);
								Intent intent = new Intent(context, SmappsReceiver.class);
								intent.putExtra(EXTRA_NOTIFICATION_MESSAGE, (String)notificationBonus.get("text"));
								intent.putExtra(EXTRA_NOTIFICATION_TITLE, (String)notificationBonus.get("title"));
								Integer title_id = 0;
								Integer text_id = 0;
								// Preconditions: hours must be present and every number must be a
								// Double. text_id is read only when title_id is present.
								if (notificationBonus.get("title_id") != null) {
									title_id = ((Double)notificationBonus.get("title_id")).intValue();
									text_id = ((Double)notificationBonus.get("text_id")).intValue();
								}
								totalHours = totalHours + ((Double)notificationBonus.get("hours")).intValue();
								// Hours 2, title_id 3 and text_id 5 give "hh_2h_3_5"; without ids
								// the key is "hh_2h_0_0".
								String key = String.format("hh_%dh", ((Double)notificationBonus.get("hours")).intValue()) + "_" + title_id + "_" + text_id;
								intent.putExtra(EXTRA_NOTIFICATION_ID, key );					
								// Request codes start at 100 to stay apart from reminder codes,
								// which start at 0; the extras are replaced with the new bonus data.
								PendingIntent sender = PendingIntent.getBroadcast(context, i + 100, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
								alarmTime.add(Calendar.HOUR, totalHours);
								Log.v("SkanwordsNotif", " set bonus notification taime  " + alarmTime.get(Calendar.DAY_OF_YEAR) + "  " + alarmTime.get(Calendar.HOUR_OF_DAY) + "  " + alarmTime.get(Calendar.MINUTE ) + "  " + key);
								
								// A past time cancels the alarm under this code instead.
								if (alarmTime.getTimeInMillis() / 1000 - new Date().getTime() / 1000 > 0)
									am.set(AlarmManager.RTC, alarmTime.getTimeInMillis(), sender);
								else
									am.cancel(sender);
								i++;
							}
						}
					}
				}
			});
	}
	
	/**
	 * Cancels codes 100 to 114, so up to 15 bonus alarms are covered. An intent without extras
	 * still matches, since PendingIntent matching ignores extras.
	 */
	static public void clearBonusNotifs() {
		SmappsScanwords.getExecutorService().execute(new Runnable() {
			@Override
			public void run()
			{
				synchronized(bonusNotifsMutext) {
					Log.v("SkanwordsNotif", " clearBonusNotifs " );
					AlarmManager am = (AlarmManager) SmappsScanwords.getContext().getSystemService(Context.ALARM_SERVICE);
					for (int i=0; i<15; i++) {
						Intent intent = new Intent(SmappsScanwords.getContext(), SmappsReceiver.class);
						PendingIntent sender = PendingIntent.getBroadcast(SmappsScanwords.getContext(), 100 + i, intent, PendingIntent.FLAG_IMMUTABLE);
						am.cancel(sender);
					}
				}
			}
		});
	}
}
