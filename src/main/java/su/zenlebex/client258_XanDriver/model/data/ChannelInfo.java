/*
 * Record of a chat channel keyed by globalId rather than id, so the same id in two groups stays
 * apart: id 5 in group g is stored as "g|5". The no-argument constructor leaves globalId null.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class ChannelInfo implements ModelData {
    public String id;
    public String group;
    /** "group|id", the storage key */
    public String globalId;
    public ChatMemberData sender;
    public boolean flag;

    public ChannelInfo() {
    }

    public ChannelInfo(String id, String group) {
        this.id = id;
        this.group = group;
        this.globalId = buildGlobalId(id, group);
    }

    public static String buildGlobalId(String id, String group) {
        return group + "|" + id;
    }

    @Override
    public String getId() {
        return globalId;
    }
}
