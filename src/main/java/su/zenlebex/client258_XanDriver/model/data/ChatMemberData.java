/*
 * Record of a chat member; like a channel, it is keyed by the group and id joined with a bar.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class ChatMemberData implements ModelData {
    public String id;
    public String group;
    public String name;
    /** "group|id" */
    public String globalId;

    public static String buildGlobalId(String id, String group) {
        return group + "|" + id;
    }

    @Override
    public String getId() {
        return globalId;
    }
}
