/*
 * Models a chat channel over ChannelInfo: a plain id, a group, a sender and a global id derived
 * from the id and group. The setters for id and group, and every fromJson call, rebuild the global
 * id through updateGlobalId, so it stays in step with id and group. toJsonObject serves both local
 * use and the server, and the server form leaves out the global id and the sender.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.ChannelInfo;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class ChatChannel extends Model<ChannelInfo> {

    public ChatChannel() {
        data = new ChannelInfo();
    }

    public ChatChannel(ChannelInfo channelInfo) {
        data = channelInfo;
    }

    public ChatChannel(String id, String group) {
        data = new ChannelInfo(id, group);
    }

    public ChatChannel(String globalId) {
        data = new ChannelInfo();
        fromJsonString(globalId);
    }

    public ChatChannel(JSONObject json) {
        data = new ChannelInfo();
        fromJson(json);
    }


    public static final Parcelable.Creator<ChatChannel> CREATOR = new ParcelableCreatorFactory<>().createCreator(ChatChannel.class);


    public static String getGlobalChannelId() {
        return (String) createGlobal().getKey();
    }

    /**
     * The global channel has id "0" and group "global", and getGlobalChannelId returns the key of
     * such a channel.
     */
    public static ChatChannel createGlobal() {
        return  new ChatChannel("0", "global");
    }

    @Override
    public JSONObject toJson() {
        return toJsonObject(false);
    }

    @Override
    public void fromJson(JSONObject json) {
        // A "sender" key is read after "me", so when both are present the sender wins. The final
        // updateGlobalId replaces any globalId read here with one built from id and group.
        try {
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getString("id"));
            }
            if (json.has("globalId") && !json.isNull("globalId")) {
                setGlobalId(json.getString("globalId"));
            }
            if (json.has("group") && !json.isNull("group")) {
                setGroup(json.getString("group"));
            }
            if (json.has("me") && !json.isNull("me")) {
                setSender(new ChatMember(json.getJSONObject("me")));
            }
            if (json.has("sender") && !json.isNull("sender")) {
                setSender(new ChatMember(json.getJSONObject("sender")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateGlobalId();
    }

    /**
     * With forServer true, globalId and sender are omitted; null fields are skipped in both forms.
     */
    public JSONObject toJsonObject(boolean forServer) {
        JSONObject result = new JSONObject();
        try {
            if (data.id != null)
                result.put("id", data.id);
            if (!forServer && data.globalId != null)
                result.put("globalId", data.globalId);
            if (data.group != null)
                result.put("group", data.group);
            if (!forServer && data.sender != null)
                result.put("sender", new ChatMember(data.sender).toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void updateGlobalId() {
        data.globalId = ChannelInfo.buildGlobalId(data.id, data.group);
    }

    /**
     * The channel key "group|id", under which the channel and its messages are stored.
     */
    public String getId() {
        return data.globalId;
    }

    /**
     * The plain channel id, e.g. the order id of an order channel.
     */
    public String getTargetId() {
        return data.id;
    }

    public String getGroup() {
        return data.group;
    }

    public ChatMember getSender() {
        // The returned member wraps the same ChatMemberData, so changes made through it change
        // this channel's sender.
        return data.sender != null ? new ChatMember(data.sender) : null;
    }

    /**
     * The flag is stored in the data only and is not written by toJsonObject.
     */
    public void setFlag(boolean flag) {
        this.data.flag = flag;
    }

    public void setId(String id) {
        this.data.id = id;
        updateGlobalId();
    }

    public void setGroup(String group) {
        this.data.group = group;
        updateGlobalId();
    }

    // the global id has the form "group|id"
    public void setGlobalId(String globalId) {
        this.data.globalId = globalId;
        // StringUtils.split drops empty tokens, so "order|42" gives group "order" and id "42",
        // while "|42" yields a single token and leaves group and id unchanged. The stored global
        // id is kept as given and not rebuilt here.
        String[] g = StringUtils.split(globalId, "|");
        if (g.length < 2) {
            return;
        }
        data.group = g[0];
        data.id = g[1];
    }

    public void setSender(ChatMember sender) {
        this.data.sender = sender.data;
    }
}
