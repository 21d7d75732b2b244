package org.miralor.and.etc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.miralor.and.R;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.menu.MainMenuActivity;

/**
 * Posts the local notifications that LocalNotificationsManager schedules (new issue reminders and
 * daily bonus notices). Tapping one opens the main menu with "local_notification" true and "i" =
 * the notification id, which SmappsScanwords reports as the login type.
 */
public class SmappsReceiver extends BroadcastReceiver {

	public static final String CHANNEL_ID = "scanwords_reminders";

	@Override
	public void onReceive(Context context, Intent intent) {
		String id = intent.getStringExtra(LocalNotificationsManager.EXTRA_NOTIFICATION_ID);
		if (id == null)
			id = "";

		Intent open = new Intent(context, MainMenuActivity.class);
		open.putExtra("local_notification", true);
		open.putExtra("i", id);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The id as request code keeps one pending intent, with its own extras, per notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id.hashCode(), open,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(intent.getStringExtra(LocalNotificationsManager.EXTRA_NOTIFICATION_TITLE))
				.setContentText(intent.getStringExtra(LocalNotificationsManager.EXTRA_NOTIFICATION_MESSAGE))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (!MainDataManager.getInstance(context).getOptions().isDisabledNotificationsSounds())
			builder.setDefaults(Notification.DEFAULT_SOUND);
		manager.notify(id, 0, builder.build());
	}
}
