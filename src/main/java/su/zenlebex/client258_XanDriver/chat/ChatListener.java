package su.zenlebex.client258_XanDriver.chat;

import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;

/**
 * Прослушивание чата.
 */
public interface ChatListener {

    /**
     * Срабатывает при получении сообщения
     * @param requestId   Исходный Id полученного сообщения. Может отличаться от идентификатора сообщения
     * @param message     Полученное сообщение
     */
    void onMessage(String requestId, ChatMessage message);

    /**
     * Срабатывает при вхождении в канал
     * @param channel     Канал, в который вошли
     */
    void onChannelJoined(ChatChannel channel);

    /**
     * Срабатывает при удалении сообщения
     * @param channelId   Идентификатор канала
     * @param messageId   Ид сообщения, которое нужно удалить
     */
    void onMessageRemoved(String channelId, String messageId);

}
