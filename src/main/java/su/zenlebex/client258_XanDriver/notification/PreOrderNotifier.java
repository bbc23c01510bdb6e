/*
 * Posts a reminder for a reserved pre-order on the "IMPORTANT.PRE_ORDER" channel; tapping it opens
 * the order screen for that order. showPreOrderNotification builds the reminder and posts it under
 * the id that tag "3" derives from the order id.
 */
package su.zenlebex.client258_XanDriver.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavDeepLinkBuilder;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class PreOrderNotifier {
	public static Notification buildPreOrderNotification(Context context, Integer orderId, String reservation) {
		Bundle args = new Bundle();
		// putInt unboxes orderId, so it must not be null.
		args.putInt("orderId", orderId);

		NavDeepLinkBuilder builder = new NavDeepLinkBuilder(context);
		builder.setGraph(R.navigation.main);
		builder.setDestination(R.id.orderFragment);
		builder.setArguments(args);

		PendingIntent orderIntent = builder.createPendingIntent();

		NotificationCompat.Builder b = NotificationHelper.createChannelBuilder(context, "IMPORTANT.PRE_ORDER");
		b.setColor(ContextCompat.getColor(context, R.color.mainButtonAccentedBackground));

		b.setColorized(true);
		b.setContentIntent(orderIntent);

		b.setAutoCancel(true);

		b.setContentTitle(context.getString(R.string.app_name));
		// The reservation string is appended as-is after the localized prefix. A null reservation
		// shows as the text null.
		b.setContentText(context.getString(R.string.reserv_on) + " " + reservation);
		b.setTicker(context.getString(R.string.reserv_on) + " " + reservation);

		return b.build();
	}

	public static void showPreOrderNotification(Context context, Integer orderId, String reservation) {
		if (context == null) {
			return;
		}

		Notification notification = PreOrderNotifier.buildPreOrderNotification(context, orderId, reservation);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tag "3" maps ids into 3000000–4999999, so order 42 gives 42 % 2000000 + 3000000 =
		// 3000042. A repeat post for the same order therefore replaces the earlier reminder.
		notificationManager.notify(NotificationHelper.getNotificationId("3", orderId), notification);
		CrashlyticsLogger.logWarning("PreOrderNotifications", "show");
	}
}
