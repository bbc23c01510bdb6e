/*
 * Shows and removes a persistent notice about power-save mode on the "IMPORTANT.POWER_SAVE"
 * channel. Show and hide both use tag "1003", whose fixed rule gives id 3 whatever id is passed.
 * As a result there is at most one such notice, and hide always targets it.
 */
package su.zenlebex.client258_XanDriver.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class PowerSaveNotifier {
	public static Notification buildPowerSaveNotification(Context context) {
		NotificationCompat.Builder b = NotificationHelper.createChannelBuilder(context, "IMPORTANT.POWER_SAVE");
		b.setColor(ContextCompat.getColor(context, R.color.mainButtonAccentedBackground));

		b.setColorized(true);
		b.setAutoCancel(false);
		// Marked ongoing and not auto-cancelled, so it is not dismissed by a tap or swipe.
		// Removing it is left to hidePowerSaveNotification.
		b.setOngoing(true);

		b.setContentTitle(context.getString(R.string.notify_power_save_header));
		b.setContentText(context.getString(R.string.notify_power_save_text));
		b.setTicker(context.getString(R.string.notify_power_save_text));

		return b.build();
	}

	public static void hidePowerSaveNotification(Context context) {
		if (context == null) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NotificationHelper.getNotificationId("1003", 0));
		CrashlyticsLogger.logWarning("PowerSaveNotifications", "hide");
	}

	public static void showPowerSaveNotification(Context context) {
		if (context == null) {
			return;
		}

		Notification notification = PowerSaveNotifier.buildPowerSaveNotification(context);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again under the fixed id 3 replaces the current notice instead of adding
		// another.
		notificationManager.notify(NotificationHelper.getNotificationId("1003", 0), notification);
		CrashlyticsLogger.logWarning("PowerSaveNotifications", "show");
	}
}
