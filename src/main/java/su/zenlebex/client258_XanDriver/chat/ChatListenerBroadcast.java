/*
 * Relays chat events to the SkatChatCallback items of a CallbackBroadcaster, then emits them as
 * Bundles on the EventManager's "ChatEventStream". Code 1 marks a joined channel, 2 a received
 * message and 3 a removed message. Each handler calls every callback inside its own try block, so
 * a failing callback does not stop the others. It calls finishBroadcast after the loop and before
 * emitting.
 */
package su.zenlebex.client258_XanDriver.chat;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.Locale;

import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.event.EventManager;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.service.CallbackBroadcaster;
import su.zenlebex.client258_XanDriver.service.SkatChatCallback;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class ChatListenerBroadcast implements ChatListener {

    private CallbackBroadcaster<SkatChatCallback> broadcaster;
    private EventManager eventManager;

    /**
     * Sending messages to interfaces and system stuff.
     */
    public ChatListenerBroadcast(AppDatabase appDatabase, EventManager eventManager, CallbackBroadcaster<SkatChatCallback> broadcaster) {
        this.eventManager = eventManager;
        this.broadcaster = broadcaster;
    }

    @Override
    public void onMessage(String requestId, ChatMessage message) {
        // Only channels whose id begins with "order|" are logged, with the sender's name or "null"
        // when there is no sender; every message is broadcast regardless.
        if (message.getChannelId().startsWith("order|")) {
            CrashlyticsLogger.logInfo("ChatListenerBroadcast", String.format(
                    Locale.US,
                    "Order message id: %s -> %s\n%d-[%s]: %s",
                    requestId, message.getId(),
                    message.getDeliveryStatus(),
                    message.getSender() != null ? message.getSender().getName() : "null",
                    message.getText()
            ));
        }

        broadcastMessage(requestId, message);
    }

    @Override
    public void onChannelJoined(ChatChannel channel) {
        CrashlyticsLogger.logInfo("ChatListenerBroadcast", "Joined #" + channel.getId() + " channel");
        for (SkatChatCallback callback : broadcaster.getBroadcastItems()) {
            try {
                callback.onChannelChanged(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        broadcaster.finishBroadcast();

        Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        eventManager.emit("ChatEventStream", 1, args);
    }

    @Override
    public void onMessageRemoved(String channelId, String messageId) {
        for (SkatChatCallback callback : broadcaster.getBroadcastItems()) {
            try {
                callback.onSystemMessage(channelId, messageId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        broadcaster.finishBroadcast();

        Bundle args = new Bundle();
        args.putString("channelId", channelId);
        args.putString("messageId", messageId);
        eventManager.emit("ChatEventStream", 3, args);
    }

    /**
     * A message whose id differs from requestId replaces the entry known under the request id. For
     * requestId "tmp-1" and message id "42", each callback gets onMessageReceived and then
     * onSystemMessage(channel, "tmp-1"), the same call onMessageRemoved makes. The stream then
     * gets code 3 for "tmp-1" and after it code 2 for the message.
     */
    public void broadcastMessage(String requestId, ChatMessage message) {

        for (SkatChatCallback callback : broadcaster.getBroadcastItems()) {
            try {
                callback.onMessageReceived(message);

                if (!message.getId().equals(requestId)) {
                    callback.onSystemMessage(message.getChannelId(), requestId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        broadcaster.finishBroadcast();

        // The removal is emitted before the code 2 event, so stream listeners see the request-id
        // entry go before the message arrives.
        if (!message.getId().equals(requestId)) {
            Bundle removalArgs = new Bundle();
            removalArgs.putString("channelId", message.getChannelId());
            removalArgs.putString("messageId", requestId);
            eventManager.emit("ChatEventStream", 3, removalArgs);
        }

        Bundle args = new Bundle();
        args.putParcelable("message", message);
        eventManager.emit("ChatEventStream", 2, args);
    }


}
