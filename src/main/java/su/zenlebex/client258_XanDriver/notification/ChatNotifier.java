/*
 * Builds, posts and cancels chat notifications for order chats and the global chat, each with an
 * inline reply that goes to SkatService. showChatNotificationWithTitle takes a tag from the
 * channel group and a raw id from its target, builds the notification and posts it under the id
 * NotificationHelper derives from both. hideChatNotification derives the same pair to cancel it.
 * On Android P and later buildChatNotification uses the platform MessagingStyle with one Person
 * per sender; older versions use buildLegacyChatNotification with the compat classes. Both paths
 * take their tap target from createChatIntent.
 */
package su.zenlebex.client258_XanDriver.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavDeepLinkBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMember;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class ChatNotifier {
	/**
	 * Gives the raw id that NotificationHelper later maps into the group's range. For "order" the
	 * target id must be a decimal integer or parseInt throws, so "123" gives 123. For "global" it
	 * is the CRC32 of the target's bytes in the default charset, cut to its low 32 bits, so it may
	 * be negative. An empty global target and any other group give 0.
	 */
	public static int getChannelId(ChatChannel channel) {
		int id = 0;

		switch (channel.getGroup()) {
			case "order":
				id = Integer.parseInt(channel.getTargetId());
				break;
			case "global":
				if (CommonUtils.isEmpty(channel.getTargetId())) {
					break;
				}

				CRC32 crc = new CRC32();
				crc.update(channel.getTargetId().getBytes());
				id = (int)crc.getValue();
				break;
		}

		return id;
	}

	private static Notification buildChatNotification(Context context, ChatChannel channel, List<ChatMessage> messages, String taxopark_name) {
		// Person and the platform MessagingStyle need API 28, so older devices take the compat
		// path.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return buildLegacyChatNotification(context, channel, messages);
		}

		// The channel's own notification id. Here it is used only as the request code of the reply
		// intent, so each channel keeps its own reply intent.
		int notification_id = NotificationHelper.getNotificationId(getChannelTag(channel), getChannelId(channel));

		String conversation_title = null;
		boolean is_group_conversation = false;

		// A non-empty taxopark name replaces the group's default title. Order chats are always
		// shown as group conversations, and the global chat only when its target id is "0".
		switch (channel.getGroup()) {
			case "order":
				conversation_title = CommonUtils.isEmpty(taxopark_name) ? context.getResources().getString(R.string.channel_chat_order_name) : taxopark_name;
				is_group_conversation = true;
				break;

			case "global":
				conversation_title = CommonUtils.isEmpty(taxopark_name) ? context.getResources().getString(R.string.navigation_chat) : taxopark_name;
				is_group_conversation = "0".equals(channel.getTargetId()) ? true : false;
				break;

			default:
				is_group_conversation = true;
				break;
		}

		PendingIntent chat_intent = createChatIntent(context, channel);
		Person user = new Person.Builder().setIcon(Icon.createWithResource(context, R.drawable.icon_fa_car)).setName(context.getResources().getText(R.string.chat_reply_name)).build();

		// Holds one Person per sender id, so repeated messages from the same member share a single
		// Person.
		Map<String, Person> senders = new HashMap<>();
		Notification.MessagingStyle messaging = new Notification.MessagingStyle(user);
		messaging.setConversationTitle(conversation_title);
		messaging.setGroupConversation(is_group_conversation);

		// Messages without a sender or with an empty sender id are left out of the style, yet
		// setNumber below still counts them.
		for (ChatMessage item : messages) {
			ChatMember member = item.getSender();
			if (member == null) {
				continue;
			}

			String name_id = member.getId();
			if (CommonUtils.isEmpty(name_id)) {
				continue;
			}

			if (!senders.containsKey(name_id)) {
				Person.Builder b = new Person.Builder().setName(member.getName());

				// The icon follows the sender's group: a headset for operators, a car for drivers
				// and a generic user icon for anyone else.
				switch(item.getSender().getGroup()) {
					case "operator":
						b.setIcon(Icon.createWithResource(context, R.drawable.icon_fa_headset));
						break;
					case "driver":
						b.setIcon(Icon.createWithResource(context, R.drawable.icon_fa_car));
						break;
					default:
						b.setIcon(Icon.createWithResource(context, R.drawable.icon_fa_user));
						break;
				}

				senders.put(name_id, b.build());
			}

			Person sender = senders.get(name_id);

			Long timestamp = item.getTimestamp();
			String text = item.getText();

			messaging.addMessage(new Notification.MessagingStyle.Message(text, timestamp, sender));
		}

		// The reply reaches SkatService as action "chat.reply", with the channel id in "chat.id"
		// and the typed text under the remote input key "chat.input.reply".
		RemoteInput input = new RemoteInput.Builder("chat.input.reply").setLabel(context.getResources().getString(R.string.chat_reply_placeholder)).build();
		Intent reply_intent = new Intent(context, SkatService.class);
		reply_intent.setAction("chat.reply");
		reply_intent.putExtra("chat.id", channel.getId());

		// Using the channel's notification id as the request code keeps one reply PendingIntent
		// per channel. FLAG_UPDATE_CURRENT refreshes its extras on each post, and FLAG_ONE_SHOT
		// lets it fire only once.
		PendingIntent reply_pending = PendingIntent.getService(context, notification_id, reply_intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(context, android.R.drawable.ic_menu_send), context.getResources().getString(R.string.chat_reply), reply_pending).addRemoteInput(input).build();

		// This path uses the platform Notification.Builder rather than createChannelBuilder, so
		// the chat sound is resolved and set here directly.
		Uri notification_sound = Uri.parse(SoundPlayer.getSoundUri(context, "sound:channel:chat:order"));

		return new Notification.Builder(context, "IMPORTANT.CHAT_ORDER")
				.setSmallIcon(NotificationHelper.getSmallIconResId())
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setCategory(Notification.CATEGORY_MESSAGE)
				.setSmallIcon(NotificationHelper.getSmallIconResId())
				.setColor(getMainBackgroundColor(context))
				.setContentIntent(chat_intent)
				.setStyle(messaging)
				.setNumber(messages.size())
				.setSound(notification_sound)
				.setAutoCancel(true)
				.addAction(action)
				.build();
	}

	private static int getMainBackgroundColor(Context context) {
		return ContextCompat.getColor(context, R.color.mainBackground);
	}

	/**
	 * Order chats deep-link to their channel screen, with the order id parsed from the target,
	 * which must be numeric. The global chat goes to its own screen. Other groups get null, but
	 * showChatNotificationWithTitle never builds for them because they have no tag.
	 */
	private static PendingIntent createChatIntent(Context context, ChatChannel channel) {
		PendingIntent result = null;

		switch (channel.getGroup()) {
			case "order":
				Bundle args_order = new Bundle();
				args_order.putInt("orderId", Integer.parseInt(channel.getTargetId()));

				NavDeepLinkBuilder builder_order = new NavDeepLinkBuilder(context);
				builder_order.setGraph(R.navigation.main);
				builder_order.setDestination(R.id.orderChatChannelFragment);
				builder_order.setArguments(args_order);

				result = builder_order.createPendingIntent();
				break;

			case "global":
				NavDeepLinkBuilder builder_global = new NavDeepLinkBuilder(context);
				builder_global.setGraph(R.navigation.main);
				builder_global.setDestination(R.id.globalChatChannelFragment);

				result = builder_global.createPendingIntent();
				break;
		}

		return result;
	}

	/**
	 * Renders the chat for pre-P devices. The title formats the target id into the order-number
	 * string, and the reply action is wired the same way as on the newer path.
	 */
	private static Notification buildLegacyChatNotification(Context context, ChatChannel channel, List<ChatMessage> messages) {
		int notification_id = NotificationHelper.getNotificationId(getChannelTag(channel), getChannelId(channel));

		String notification_title = String.format(context.getResources().getString(R.string.order_number), String.valueOf(channel.getTargetId()));

		PendingIntent chat_intent = createChatIntent(context, channel);

		NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(context.getResources().getText(R.string.chat_reply_name));
		style.setConversationTitle(notification_title);
		style.setGroupConversation(true);

		// Senders are plain names here, and messages with no sender are skipped.
		for (ChatMessage message : messages) {
			if (message.getSender() == null) {
				continue;
			}
			style.addMessage(new NotificationCompat.MessagingStyle.Message(message.getText(), message.getTimestamp(), message.getSender().getName()));
		}

		androidx.core.app.RemoteInput.Builder reply_input_builder = new androidx.core.app.RemoteInput.Builder("chat.input.reply");
		reply_input_builder.setLabel(context.getResources().getString(R.string.chat_reply_placeholder));
		androidx.core.app.RemoteInput reply_input = reply_input_builder.build();

		Intent reply_intent = new Intent(context, SkatService.class);
		reply_intent.setAction("chat.reply");
		reply_intent.putExtra("chat.id", channel.getId());

		PendingIntent reply_pending = PendingIntent.getService(context, notification_id, reply_intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Action.Builder automatic_reply_builder = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, context.getResources().getString(R.string.chat_reply), reply_pending);
		automatic_reply_builder.addRemoteInput(reply_input);

		NotificationCompat.Action automatic_reply = automatic_reply_builder.build();

		// This lookup needs at least one message; showChatNotificationWithTitle returns early on
		// an empty list.
		ChatMessage last_message = messages.get(messages.size() - 1);

		NotificationCompat.Builder notification_builder = NotificationHelper.createChannelBuilder(context, "IMPORTANT.CHAT_ORDER");
		notification_builder.setColor(getMainBackgroundColor(context));

		notification_builder.setContentIntent(chat_intent);
		notification_builder.setContentInfo("#" + channel.getTargetId());

		notification_builder.setStyle(style);
		notification_builder.setNumber(messages.size());

		notification_builder.setAutoCancel(true);
		notification_builder.addAction(automatic_reply);

		// The collapsed view shows the newest message, with no title when that message has no
		// sender.
		notification_builder.setContentTitle(last_message.getSender() == null ? null : last_message.getSender().getName());
		notification_builder.setContentText(last_message.getText());
		notification_builder.setTicker(last_message.getText());

		notification_builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

		return notification_builder.build();
	}

	/**
	 * Only "global" and "order" get a tag. For any other group the null result makes both show and
	 * hide do nothing. The tag picks the id range in NotificationHelper: "2" gives 1000000–1999999
	 * and "1002" gives 2000000–2999999.
	 */
	private static String getChannelTag(ChatChannel channel) {
		String result = null;

		switch(channel.getGroup()) {
			case "global":
				result = "1002";
				break;
			case "order":
				result = "2";
				break;
		}

		return result;
	}

	/**
	 * Recomputes the same tag and id as showChatNotificationWithTitle so that cancel hits this
	 * channel's notification. For example, order target "123" gives 123 % 1000000 + 1000000 =
	 * 1000123.
	 */
	public static void hideChatNotification(Context context, ChatChannel channel) {
		if (context == null || channel == null) {
			return;
		}

		String tag = getChannelTag(channel);
		if (tag == null) {
			return;
		}

		int id = getChannelId(channel);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NotificationHelper.getNotificationId(tag, id));
		CrashlyticsLogger.logWarning("ChatNotifications", channel.getGroup() + " hide");
	}

	/**
	 * Passes a null name, so each group falls back to its default conversation title.
	 */
	public static void showChatNotification(Context context, ChatChannel channel, List<ChatMessage> messages) {
		ChatNotifier.showChatNotificationWithTitle(context, channel, messages, null);
	}

	public static void showChatNotificationWithTitle(Context context, ChatChannel channel, List<ChatMessage> messages, String taxopark_name) {
		// An empty message list posts nothing, and the legacy builder's last-message lookup relies
		// on this.
		if (messages == null || messages.size() == 0) {
			return;
		}

		String tag = getChannelTag(channel);
		if (tag == null) {
			return;
		}

		int id = getChannelId(channel);
		Notification notification = buildChatNotification(context, channel, messages, taxopark_name);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the same id replaces the channel's earlier notification with the full
		// current message list.
		notificationManager.notify(NotificationHelper.getNotificationId(tag, id), notification);
		CrashlyticsLogger.logWarning("ChatNotifications", channel.getGroup() + " show");
	}
}
