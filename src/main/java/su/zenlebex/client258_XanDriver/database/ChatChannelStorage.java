/*
 * Stores chat channels as ChannelInfo records in the "chatChannels" hash and turns them back into
 * ChatChannel objects.
 */
package su.zenlebex.client258_XanDriver.database;

import net.rehacktive.waspdb.WaspDb;

import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.data.ChannelInfo;

public class ChatChannelStorage extends CachedEntityStorage<ChannelInfo> {


    ChatChannelStorage(WaspDb _database) {
        super(_database);
    }

    /**
     * Ищем канал
     */
    public ChatChannel findChannel(String channelId) {
        // Global channels are built, not read: "global|abc" yields a new global channel with id
        // "abc", while other ids return the stored channel or null.
        if (channelId.startsWith("global|")) {
            ChatChannel info = ChatChannel.createGlobal();
            info.setId(channelId.split("\\|")[1]);
            return info;
        } else {
            ChannelInfo channelInfo = get(channelId);
            if (channelInfo != null) {
                return new ChatChannel(channelInfo);
            }
        }

        return null;
    }

    /**
     * Сохраняем канал в базу
     */
    public ChatChannel saveChannel(ChatChannel channel) {
        ChannelInfo savedChannel = get(channel.getId());

        // When a record exists, its JSON is applied to the given channel with fromJson before
        // saving, and the same channel object is returned.
        if (savedChannel == null) {
            save(channel.data);
        } else {
            channel.fromJson(new ChatChannel(savedChannel).toJson());
            save(channel.data);
        }

        return channel;
    }

    @Override
    protected String getHashName() {
        return "chatChannels";
    }
}
