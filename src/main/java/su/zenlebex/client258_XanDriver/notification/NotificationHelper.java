/*
 * Supplies the shared notification plumbing for the package: a tag-based scheme that turns a
 * domain id into a notification id, the small icon, a preconfigured builder per notification
 * channel, a dismissible alert and the display of Firebase push messages. The notifiers pass a tag
 * and their own id to getNotificationId, so each tagged kind lands in its own disjoint id range or
 * fixed slot. Push messages bypass the scheme and use their sent time.
 */
package su.zenlebex.client258_XanDriver.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.AppNames;
import su.zenlebex.client258_XanDriver.util.NotificationChannels;

public class NotificationHelper {
	/**
	 * Filled once by the static initializer and only read afterwards. It maps a tag to the rule
	 * that turns a raw id into a notification id.
	 */
	private static Map<String, IdRule> idRules;

	private interface IdRule {
		int resolveId(int id);
	}

	/**
	 * Ignores the raw id, so every notification with its tag shares one slot and replaces the
	 * previous one.
	 */
	private static class FixedIdRule implements IdRule {
		int value;

		FixedIdRule(int value) {
			this.value = value;
		}

		public int resolveId(int id) {
			return value;
		}
	}

	// Приводит идентификатор к диапазону [min, max]
	private static class RangeIdRule implements IdRule {
		int min;
		int max;

		RangeIdRule(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public int resolveId(int id) {
			// Folds the absolute value of any id into the range. With min 1000 and max 1999, id
			// 2500 gives 2500 % 1000 + 1000 = 1500.
			return Math.abs(id) % (max - min + 1) + min;
		}
	}

	static {
		idRules = new HashMap<String, IdRule>() {{
			put("0", new FixedIdRule(1)); // Фоновый сервис скат
			put("1003", new FixedIdRule(3)); // Режим энергосбережения
			put("1", new RangeIdRule(1000, 1999)); // Статьи
			put("2", new RangeIdRule(1000000, 1999999)); // Сообщение из чата
			put("1002", new RangeIdRule(2000000, 2999999)); // Сообщение из чата
			put("3", new RangeIdRule(3000000, 4999999)); // Предзаказы
			put("1004", new RangeIdRule(5000000, 6999999)); // Новый заказ
			put("1000", new RangeIdRule(100, 199));
		}};
	}

	public static int getSmallIconResId() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification : R.mipmap.ic_launcher;
	}

	public static int getNotificationId(String tag, int id) {
		// An unknown or null tag falls back to id 0.
		if (!idRules.containsKey(tag)) {
			return 0;
		}

		return idRules.get(tag).resolveId(id);
	}

	/**
	 * Builds an auto-cancelled alert on the "ALERT" channel and leaves posting it to the caller.
	 * Swiping it away sends "notify.hide" with the given id to SkatService. Using the id as the
	 * request code keeps one delete intent per alert.
	 */
	public static Notification createAlertNotification(Context context, int id, String text) {
		Intent intent = new Intent(context, SkatService.class);
		intent.setAction("notify.hide");
		intent.putExtra("notify.id", id);

		PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder b = NotificationHelper.createChannelBuilder(context, "ALERT");

		b.setDeleteIntent(pendingIntent);

		b.setAutoCancel(true);

		b.setContentTitle(AppNames.getAppName(context));
		b.setContentText(text);

		return b.build();
	}

	public static NotificationCompat.Builder createChannelBuilder(Context context, String channel_id) {
		// The channel id is also the key into the sound table. When no sound URI is found, the
		// builder gets no sound and keeps its default category and defaults.
		String notification_sound_uri_string = SoundPlayer.getSoundUri(context, NotificationChannels.soundChannels.get(channel_id));
		Uri notification_sound_uri = null;
		if (notification_sound_uri_string != null) {
			notification_sound_uri = Uri.parse(notification_sound_uri_string);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id);

		builder.setSmallIcon(getSmallIconResId());

		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);

		builder.setSound(notification_sound_uri);
		if (notification_sound_uri != null) {
			builder.setCategory(NotificationCompat.CATEGORY_ALARM);
			// DEFAULT_ALL without DEFAULT_SOUND keeps the default vibration and lights, while the
			// custom sound set above plays in place of the default one.
			builder.setDefaults(NotificationCompat.DEFAULT_ALL & ~NotificationCompat.DEFAULT_SOUND);
		}

		return builder;
	}

	public static void showPushNotification(Context context, RemoteMessage message) {
		RemoteMessage.Notification n = message.getNotification();
		if (n == null) {
			return;
		}

		NotificationCompat.Builder builder = createChannelBuilder(context, "PUSH");

		builder.setSmallIcon(getSmallIconResId());
		builder.setColor(ContextCompat.getColor(context, R.color.mainButtonPrimaryBackground));

		builder.setAutoCancel(true);

		builder.setContentTitle(n.getTitle());
		builder.setContentText(n.getBody());
		builder.setTicker(n.getBody());

		// The sent time in milliseconds, cut to its low 32 bits, becomes the id directly, outside
		// the tag ranges, so separate pushes normally get separate slots.
		int id = (int)message.getSentTime();

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, builder.build());
	}
}
