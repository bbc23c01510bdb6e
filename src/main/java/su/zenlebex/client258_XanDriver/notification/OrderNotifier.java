/*
 * Shows and cancels the incoming-order notification that lets a driver take or reject an order.
 * buildOrderNotification puts the order, a mode and a timeout timestamp into a deep link to the
 * order request screen. That link serves both the tap and the take action, while the reject action
 * and a swipe-away both go to SkatService. showOrderNotification and hideOrderNotification map the
 * order id through tag "1004", so hide must be given the same id that show used.
 */
package su.zenlebex.client258_XanDriver.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavDeepLinkBuilder;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class OrderNotifier {
	public static Notification buildOrderNotification(Context context, Order order, long timeoutTimestamp, int mode) {
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		// The whole order travels as a parcelable argument, alongside the mode and the timeout
		// timestamp.
		args.putParcelable("order", order);
		args.putLong("timeoutTimestamp", timeoutTimestamp);

		NavDeepLinkBuilder builder = new NavDeepLinkBuilder(context);
		builder.setGraph(R.navigation.main);
		builder.setDestination(R.id.orderAskFragment);
		builder.setArguments(args);

		PendingIntent orderIntent = builder.createPendingIntent();

		NotificationCompat.Action.Builder take_action_builder = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_add, context.getResources().getString(R.string.take_order), orderIntent);
		NotificationCompat.Action take_action = take_action_builder.build();

		Intent reject_intent = new Intent(context, SkatService.class);
		reject_intent.setAction("order.dismiss");
		reject_intent.putExtra("order.order_id", order.getId());

		// Using the order id as the request code keeps a separate dismiss intent per order.
		// FLAG_UPDATE_CURRENT refreshes the extras when the same order is shown again.
		PendingIntent reject_pending = PendingIntent.getService(context, order.getId(), reject_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Action.Builder reject_action_builder = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_delete, context.getResources().getString(R.string.reject), reject_pending);
		NotificationCompat.Action reject_action = reject_action_builder.build();

		List<String> places = new ArrayList<>();

		// The pickup is listed whenever present, with a placeholder when it has no text. Waypoints
		// and the destination are listed only if their text is non-empty. For example, pickup "A",
		// one empty waypoint and destination "B" give the lines A and B.
		if (order.hasFrom()) {
			if (!CommonUtils.isEmpty(order.getFrom().toString())) {
				places.add(order.getFrom().toString());
			} else {
				places.add(context.getString(R.string.point_has_coordinates_only));
			}
		}

		if (order.hasWaypoints()) {
			for (Place waypoint : order.getWaypoints()) {
				if (!CommonUtils.isEmpty(waypoint.toString())) {
					places.add(waypoint.toString());
				}
			}
		}

		if (order.hasTo()) {
			if (!CommonUtils.isEmpty(order.getTo().toString())) {
				places.add(order.getTo().toString());
			}
		}

		// This placeholder stays as the collapsed text only if no place made it into the list.
		// Otherwise the first place, usually the pickup, replaces it.
		String notificationText = context.getString(R.string.point_has_coordinates_only);

		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		if (places.size() > 0) {
			for (String place : places) {
				style.addLine(place);
			}

			notificationText = places.get(0);
		}

		NotificationCompat.Builder b = NotificationHelper.createChannelBuilder(context, "INCOMING_ORDERS");
		b.setColor(ContextCompat.getColor(context, R.color.mainButtonAccentedBackground));

		b.setColorized(true);
		// The notification stays up after a tap. Swiping it away runs the same reject intent as
		// the reject button.
		b.setAutoCancel(false);

		b.setContentIntent(orderIntent);
		b.setDeleteIntent(reject_pending);

		b.addAction(take_action);
		b.addAction(reject_action);

		b.setContentTitle(context.getString(R.string.new_order));
		b.setContentText(notificationText);
		b.setTicker(notificationText);

		b.setStyle(style);

		return b.build();
	}

	public static void hideOrderNotification(Context context, int externalOrderId) {
		if (context == null) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tag "1004" maps ids into 5000000–6999999, so order 42 gives 42 % 2000000 + 5000000 =
		// 5000042.
		notificationManager.cancel(NotificationHelper.getNotificationId("1004", externalOrderId));
		CrashlyticsLogger.logWarning("OrderNotifications", "hide");
	}

	/**
	 * Returns on a null context. The order itself must be non-null, because its id is read while
	 * building.
	 */
	public static void showOrderNotification(Context context, Order order, long timeoutTimestamp, int mode) {
		if (context == null) {
			return;
		}

		Notification notification = OrderNotifier.buildOrderNotification(context, order, timeoutTimestamp, mode);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NotificationHelper.getNotificationId("1004", order.getId()), notification);
		CrashlyticsLogger.logWarning("OrderNotifications", "show");
	}
}
