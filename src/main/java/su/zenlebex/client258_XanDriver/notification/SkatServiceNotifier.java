/*
 * Maintains the foreground notification of SkatService, which shows the connection state and
 * current work. One builder is created on first use and kept in a static field, and every later
 * build restyles that same builder, so content text persists between calls until new text replaces
 * it. updateForegroundNotification takes a title from the service's connection state and lines
 * from its names or active order. showForegroundNotification passes the result to startForeground
 * under the fixed id from tag "0".
 */
package su.zenlebex.client258_XanDriver.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.MainActivity;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class SkatServiceNotifier {
	@SuppressLint("StaticFieldLeak")
	static NotificationCompat.Builder cachedBuilder;

	public static NotificationCompat.Builder getForegroundBuilder(Context context) {
		if (cachedBuilder == null) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setAction(Intent.ACTION_MAIN);

			// Tapping brings MainActivity forward as a launcher would. Request code 0 with no
			// flags reuses any matching PendingIntent as it is.
			PendingIntent pending_intent = PendingIntent.getActivity(context, 0, intent, 0);

			NotificationCompat.Builder b = NotificationHelper.createChannelBuilder(context, "SKAT");
			b.setCategory(NotificationCompat.CATEGORY_SERVICE);

			b.setPriority(NotificationCompat.PRIORITY_LOW);

			b.setColor(getBackgroundColor(context));

			b.setContentIntent(pending_intent);

			b.setContentTitle(context.getString(R.string.location_tracking));

			b.setSound(null);

			// With onlyAlertOnce and no sound, frequent updates refresh the text without alerting
			// again, and the fixed when value of 0 does not change between updates.
			b.setOnlyAlertOnce(true);
			b.setOngoing(true);

			b.setWhen(0L);

			cachedBuilder = b;
		}

		return cachedBuilder;
	}

	private static int getBackgroundColor(Context context) {
		return ContextCompat.getColor(context, R.color.mainBackground);
	}

	private static String getConnectionStatusText(SkatService service) {
		int string_id = R.string.skat_service_not_connected;

		// States 2 and 3 read as connected, 1 as connecting, and any other value as not connected.
		switch (service.connectionState) {
			case 2:
			case 3:
				string_id = R.string.skat_service_connected;
				break;

			case 1:
				string_id = R.string.skat_service_connecting;
				break;
		}

		return service.getString(string_id);
	}

	public static Notification buildForegroundNotification(Context context, String title, List<String> text) {
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		style.setBigContentTitle(title);

		if (text != null && text.size() > 0) {
			for (String string : text) {
				style.addLine(string);
			}
		}

		NotificationCompat.Builder b = getForegroundBuilder(context);
		b.setStyle(style);

		// Null or empty text leaves the cached builder's earlier content text in place.
		if (text != null && text.size() > 0) {
			b.setContentText(text.get(0));
			b.setTicker(text.get(0));
		}

		return b.build();
	}

	private static List<String> getStatusLines(SkatService service) {
		// Names from the service take precedence. Only when there are none does the fallback
		// append a working message, the pickup and destination, or an in-process message to that
		// same list.
		List<String> lines = service.listNames();
		if (lines.size() != 0) {
			return lines;
		}

		Order order = service.orderState == null ? null : service.orderState.activeOrder;
		if (order == null) {
			lines.add(service.getString(R.string.skat_service_working));
		} else {
			if (order.hasFrom()) {
				lines.add(order.getFrom().toString());
			}

			if (order.hasTo()) {
				lines.add(order.getTo().toString());
			}

			if (lines.size() == 0) {
				lines.add(service.getString(R.string.order_status_in_process));
			}
		}

		return lines;
	}

	public static void hideForegroundNotification(Service service) {
		if (service == null) {
			return;
		}

		CrashlyticsLogger.logWarning("SkatServiceNotifications", "hide");
		// Tag "0" has a fixed rule, so this is always id 1, the same id that startForeground is
		// given in showForegroundNotification.
		int id = NotificationHelper.getNotificationId("0", 1);

		NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	public static void showForegroundNotification(Service service, String title, List<String> text) {
		if (service == null) {
			return;
		}

		Notification notification = SkatServiceNotifier.buildForegroundNotification(service, title, text);

		CrashlyticsLogger.logWarning("SkatServiceNotifications", "show");
		int id = NotificationHelper.getNotificationId("0", 1);
		service.startForeground(id, notification);
	}

	public static void updateForegroundNotification(SkatService service) {
		SkatServiceNotifier.showForegroundNotification(service, SkatServiceNotifier.getConnectionStatusText(service), SkatServiceNotifier.getStatusLines(service));
	}
}
