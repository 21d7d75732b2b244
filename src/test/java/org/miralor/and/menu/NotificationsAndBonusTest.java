/*
 * Checks the local notifications and daily bonus that the launcher sets up: reminder alarms
 * scheduled from the config, the notification an alarm posts and what tapping it records, the
 * request code a reminder entry keeps when rescheduled, and the bonus dialog offered again after a
 * recreate and doubled by its video button. Alarms and notifications are read through
 * Robolectric's shadows of AlarmManager and NotificationManager, and the app's pending user
 * updates as raw JSON text from the USER_UPDATES_PREFERENCES shared preferences. Each step that
 * waits on the app's asynchronous work is polled with waitFor.
 */
package org.miralor.and.menu;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.etc.LocalNotificationsManager;
import org.miralor.and.network.ConfigObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsAndBonusTest extends MenuTestBase {

	/**
	 * Returns the first scheduled alarm whose saved PendingIntent carries a notification id
	 * starting with remind_on_, or null while none is scheduled.
	 */
	private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getStringExtra(LocalNotificationsManager.EXTRA_NOTIFICATION_ID).startsWith("remind_on_"))
				return alarm;
		return null;
	}

	/** Reminders: the config's reminder is scheduled and posted; its tap logs in as a local notification. */
	@Test
	public void reminderNotificationLogsInWithItsId() {
		ActivityController<MainMenuActivity> controller = startLauncher();
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		waitFor("reminder alarm", () -> reminder(alarms) != null);

		ShadowAlarmManager.ScheduledAlarm alarm = reminder(alarms);
		String id = shadowOf(alarm.operation).getSavedIntent().getStringExtra(LocalNotificationsManager.EXTRA_NOTIFICATION_ID);
		// Firing the alarm sends its PendingIntent. Idling the main looper lets the posted work
		// run before the notification list is read.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// The reminder must be the first notification posted.
		Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Сканворд дня!", posted.extras.getString(Notification.EXTRA_TITLE));

		// The notification's tap intent must target MainMenuActivity.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(MainMenuActivity.class.getName(), tap.getComponent().getClassName());
		// Returning from the background with the tap intent must record a local_notification
		// update carrying the reminder's id, matched in the stored JSON text.
		backgroundAndReturn(controller, tap);
		String pending = app.getSharedPreferences("USER_UPDATES_PREFERENCES", 0).getString("pending", "");
		assertTrue(pending, pending.contains("\"type\":\"local_notification\",\"notification_id\":\"" + id + "\""));

		// A later return from the background is an ordinary foreground again.
		backgroundAndReturn(controller, null);
		// A return with no intent records a plain foreground update.
		pending = app.getSharedPreferences("USER_UPDATES_PREFERENCES", 0).getString("pending", "");
		assertTrue(pending, pending.contains("\"type\":\"foreground\""));
	}

	/** A same-day reminder already past today keeps its slot: the next entry has request code 1 and its new text. */
	@Test
	@SuppressWarnings("unchecked")
	public void passedSameDayReminderKeepsItsSlot() {
		MainMenuActivity menu = startLauncher().get();
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		waitFor("reminder alarm", () -> reminder(alarms) != null);
		// The config's reminder list is changed in place, so the data manager sees the new entries
		// without a new config.
		List<ConfigObject.NotificationRemind> remindOn = (List<ConfigObject.NotificationRemind>) MainDataManager.getInstance().getLocalNotifications().getRemindOn();
		remindOn.clear();
		// Gson reads the lenient JSON into two entries: days [0] with text today and days [1] with
		// text tomorrow.
		remindOn.addAll(Arrays.asList(new Gson().fromJson("[{days:[0],text:'today'},{days:[1],text:'tomorrow'}]", ConfigObject.NotificationRemind[].class)));
		menu.updateNotifications(true);
		ShadowAlarmManager.ScheduledAlarm tomorrow = alarms.getScheduledAlarms().stream().filter(alarm ->
				"tomorrow".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(LocalNotificationsManager.EXTRA_NOTIFICATION_MESSAGE))).findFirst().get();
		// Request codes follow the entries' order. The passed today entry keeps code 0, so the
		// tomorrow alarm, found by its message extra, must carry code 1.
		assertEquals(1, shadowOf(tomorrow.operation).getRequestCode());
	}

	/**
	 * Daily bonus: the new guest's bonus is ready in the first session, and offered again by the menu made
	 * anew (a rotation) with its dialog up; doubling it by the video brings twice its hints.
	 */
	@Test
	public void readyDailyBonusIsDoubledByVideo() {
		ActivityController<MainMenuActivity> controller = startLauncher();
		waitFor("bonus dialog", HintsBonusDialog::isShowing);
		// The first dialog is kept so the test can check that the recreated menu shows a new
		// dialog object, not the old one.
		AlertDialog first = HintsBonusDialog.getDialog();
		// recreate rebuilds the activity as a rotation does, with the bonus dialog still up.
		MainMenuActivity menu = controller.recreate().get();
		backgroundAndReturn(controller, null);
		waitFor("bonus dialog again", () -> HintsBonusDialog.isShowing() && HintsBonusDialog.getDialog() != first);
		// The hint count and the bonus win are read before doubling, so the expected totals are
		// computed from them.
		final int hints = MainDataManager.getInstance().getUserData().getHints();
		final int win = MainDataManager.getInstance().getDailyBonus().getWin();

		HintsBonusDialog.getDialog().findViewById(R.id.doubleButton).performClick();
		// Doubling adds twice the win: with 10 hints and a win of 3 the count becomes 16, and the
		// panel label and the dialog's received text must show the same numbers.
		waitFor("bonus hints", () -> MainDataManager.getInstance().getUserData().getHints() == hints + 2 * win);
		waitFor("taken dialog", () -> HintsBonusDialog.getDialog().findViewById(R.id.hintsReceivedLabel) != null);
		assertEquals("" + (hints + 2 * win), ((TextView) menu.findViewById(R.id.panelHintsCountLabel)).getText().toString());
		TextView received = (TextView) HintsBonusDialog.getDialog().findViewById(R.id.hintsReceivedLabel);
		assertTrue(received.getText().toString().startsWith("Вам начислено " + 2 * win));
	}
}
