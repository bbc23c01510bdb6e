/*
 * Models a chat participant over ChatMemberData, with an id, group, name and a global id built
 * from id and group. JSON parsing ends by rebuilding the global id, and equality compares the keys
 * returned by getKey. toJsonObject drops the global id when writing for the server.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.ChatMemberData;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class ChatMember extends Model<ChatMemberData> {

    public ChatMember() {
        data = new ChatMemberData();
    }

    public ChatMember(ChatMemberData memberData) {
        // Uses the given data object itself, so a wrapper made by ChatChannel.getSender or
        // ChatMessage.getSender edits that sender data in place.
        data = memberData;
    }

    public ChatMember(String globalId) {
        data = new ChatMemberData();
        fromJsonString(globalId);
    }

    public ChatMember(JSONObject json) {
        data = new ChatMemberData();
        fromJson(json);
    }

    public static final Parcelable.Creator<ChatMember> CREATOR = new ParcelableCreatorFactory<>().createCreator(ChatMember.class);

    @Override
    public JSONObject toJson() {
        return toJsonObject(false);
    }

    @Override
    public void fromJson(JSONObject json) {
        // Group is set after id, but setGroup does not rebuild the global id. The updateGlobalId
        // at the end covers that, and it also replaces any globalId read from the JSON.
        try {
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getString("id"));
            }
            if (json.has("globalId") && !json.isNull("globalId")) {
                setGlobalId(json.getString("globalId"));
            }
            if (json.has("name") && !json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (json.has("group") && !json.isNull("group")) {
                setGroup(json.getString("group"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateGlobalId();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ChatMember && getKey().equals(((ChatMember)obj).getKey());
    }

    public JSONObject toJsonObject(boolean forServer) {
        JSONObject result = new JSONObject();
        try {
            if (data.id != null)
                result.put("id", data.id);
            if (!forServer && data.globalId != null)
                result.put("globalId", data.globalId);
            if (data.name != null)
                result.put("name", data.name);
            if (data.group != null)
                result.put("group", data.group);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void updateGlobalId() {
        data.globalId = ChatMemberData.buildGlobalId(data.id, data.group);
    }

    public String getId() {
        return data.id;
    }

    public String getGroup() {
        return data.group;
    }

    public String getName() {
        return data.name;
    }

    public void setId(String id) {
        // Rebuilding here keeps the global id current. setGroup and setGlobalId below do not
        // rebuild it, so call updateGlobalId after changing the group.
        this.data.id = id;
        updateGlobalId();
    }

    public void setGroup(String group) {
        this.data.group = group;
    }

    public void setGlobalId(String globalId) {
        this.data.globalId = globalId;
    }

    public void setName(String name) {
        this.data.name = name;
    }
}
