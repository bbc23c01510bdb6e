/*
 * Record of a chat message keyed by channel id and message id, channel first, so equal message ids
 * in different channels do not clash; timestamp may be null.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class ChatMessageData implements ModelData {
    public String id;
    public String channelId;
    /** "channelId|id", the storage key */
    public String globalId;
    public String text;
    public Long timestamp;
    /** -1 queued, 1 sent, 2 delivered or read, 3 failed */
    public int deliveryStatus;
    public ChatMemberData sender;

    public static String buildGlobalId(String channelId, String id) {
        return channelId + "|" + id;
    }

    @Override
    public String getId() {
        return globalId;
    }
}
