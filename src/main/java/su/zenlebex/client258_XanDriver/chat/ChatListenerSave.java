/*
 * Persists chat events to the message store of AppDatabase and logs each one; channel joins are
 * not stored here.
 */
package su.zenlebex.client258_XanDriver.chat;

import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class ChatListenerSave implements ChatListener {

    private AppDatabase appDatabase;

    /**
     * Saving data
     */
    public ChatListenerSave(AppDatabase appDatabase) {
        this.appDatabase = appDatabase;
    }

    @Override
    public void onMessage(String requestId, ChatMessage message) {
        CrashlyticsLogger.logInfo("ChatListenerSave", "Message: " + message.getId());
        // Both the original request id and the message go to updateMessage, since the received
        // message id may differ from requestId.
        appDatabase.messages.updateMessage(requestId, message);
    }

    @Override
    public void onChannelJoined(ChatChannel channel) {

    }

    @Override
    public void onMessageRemoved(String channelId, String messageId) {
        CrashlyticsLogger.logInfo("ChatListenerSave", "Message removed: " + messageId);
        // The record is deleted by message id alone; channelId is not used.
        appDatabase.messages.delete(messageId);
    }

}
