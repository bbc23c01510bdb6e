/*
 * Models one chat message over ChatMessageData: id, channel id, text, timestamp, delivery status
 * and sender, plus a global id built from channel id and id. JSON carries timestamps in seconds,
 * which fromJson scales to milliseconds and toJsonObject rounds back to seconds. The sender is
 * kept as shared ChatMemberData and read through ChatMember wrappers. Equality uses getKey, while
 * isSameAs also compares status, text, timestamp and sender.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.ChatMessageData;
import su.zenlebex.client258_XanDriver.util.DateTimeUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class ChatMessage extends Model<ChatMessageData> {

    public ChatMessage() {
        data = new ChatMessageData();
    }

    /**
     * Setting either id or channel id rebuilds the global id from both, so the order of the two
     * calls does not matter.
     */
    public void setId(String id) {
        this.data.id = id;
        updateGlobalId();
    }

    public void setGlobalId(String globalId) {
        this.data.globalId = globalId;
    }

    public void setChannelId(String channelId) {
        this.data.channelId = channelId;
        updateGlobalId();
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.data.deliveryStatus = deliveryStatus;
    }

    /**
     * Stores the member's data object rather than a copy, so later edits to that member show in
     * this message.
     */
    public void setSender(ChatMember sender) {
        if (sender == null) {
            this.data.sender = null;
        } else {
            this.data.sender = sender.data;
        }
    }

    public void setText(String text) {
        this.data.text = text;
    }

    public void setTimestamp(Long timestamp) {
        this.data.timestamp = timestamp;
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new ParcelableCreatorFactory<>().createCreator(ChatMessage.class);

    @Override
    public JSONObject toJson() {
        return toJsonObject(false);
    }

    @Override
    public void fromJson(JSONObject json) {
        // Id and channel id each rebuild the global id, and the final updateGlobalId overrides any
        // "globalId" key. A JSONException stops reading the later keys but keeps the earlier ones.
        try {
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getString("id"));
            }
            if (json.has("channelId") && !json.isNull("channelId")) {
                setChannelId(json.getString("channelId"));
            }
            if (json.has("globalId") && !json.isNull("globalId")) {
                setGlobalId(json.getString("globalId"));
            }
            if (json.has("timestamp") && !json.isNull("timestamp")) {
                // The JSON value is in seconds: 1700 becomes 1,700,000 ms before
                // DateTimeUtils.toTimestamp converts it.
                setTimestamp(DateTimeUtils.toTimestamp(json.getLong("timestamp") * 1000L));
            }
            if (json.has("text") && !json.isNull("text")) {
                setText(json.getString("text"));
            }
            if (json.has("deliveryStatus") && !json.isNull("deliveryStatus")) {
                setDeliveryStatus(json.getInt("deliveryStatus"));
            }
            if (json.has("sender") && !json.isNull("sender")) {
                // getSender wraps the existing data, so fromJson on it updates the stored sender
                // in place. Otherwise a new member is built from the JSON.
                if (getSender() != null)
                    getSender().fromJson(json.getJSONObject("sender"));
                else
                    setSender(new ChatMember(json.getJSONObject("sender")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateGlobalId();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ChatMessage && getKey().equals(((ChatMessage) obj).getKey());
    }

    public JSONObject toJsonObject(boolean forServer) {
        JSONObject result = new JSONObject();
        try {
            if (data.id != null)
                result.put("id", data.id);
            if (!forServer && data.globalId != null)
                result.put("globalId", data.globalId);
            if (!forServer && data.channelId != null) {
                result.put("channelId", data.channelId);
            }
            if (data.timestamp != null) {
                // Converts back to whole seconds with rounding, so 1500 ms is written as 2.
                result.put("timestamp", Math.round(DateTimeUtils.toMillis(data.timestamp) / 1000.0d));
            }
            if (data.text != null) {
                result.put("text", data.text);
            }
            // A zero delivery status is not written. The server form never carries status, global
            // id, channel id or sender.
            if (!forServer && data.deliveryStatus != 0) {
                result.put("deliveryStatus", data.deliveryStatus);
            }
            if (!forServer && data.sender != null)
                result.put("sender", new ChatMember(data.sender).toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Messages dated before now show date and time, and others show the time only. The compared
     * value is the local timestamp, which is the stored time shifted by the default zone offset.
     */
    public String getFormattedTime() {
        Date now = DateTimeUtils.now();
        Date msgTime = getLocalTimestamp();
        if (msgTime.before(now))
            return DateFormat.getDateInstance(DateFormat.SHORT).format(msgTime) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(msgTime);
        else
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(msgTime);
    }

    public String getSenderName() {
        return (getSender() != null) ? getSender().getName() : "";
    }

    public void updateGlobalId() {
        data.globalId = ChatMessageData.buildGlobalId(data.channelId, data.id);
    }

    public String getId() {
        return data.getId();
    }

    public String getChannelId() {
        return data.channelId;
    }

    public int getDeliveryStatus() {
        return data.deliveryStatus;
    }

    /**
     * Adds the default time zone's offset at that instant to the stored millis. With an offset of
     * +3 hours, 12:00 becomes 15:00.
     */
    public Date getLocalTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTimestamp());
        calendar.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
        return calendar.getTime();
    }

    @Override
    public String toString() {
        if (getSender() != null)
            return String.format("%s: %s", getSender().getName(), getText());
        else
            return getText();
    }

    public ChatMember getSender() {
        return data.sender != null ? new ChatMember(data.sender) : null;
    }

    public String getText() {
        return data.text;
    }

    public Long getTimestamp() {
        // A missing timestamp reads as the current time, so callers such as getLocalTimestamp
        // never get null.
        if (data.timestamp == null)
            return (new Date()).getTime();
        return data.timestamp;
    }

    /**
     * Beyond equal keys, delivery status, text, timestamp and sender key must all match. A null
     * text or sender on either side yields false. A null stored timestamp also yields false,
     * because the other message's getTimestamp is never null.
     */
    public boolean isSameAs(ChatMessage msg) {
        if (!equals(msg))
            return false;
        if (data.deliveryStatus != msg.getDeliveryStatus())
            return false;
        if (data.text == null && msg.getText() != null)
            return false;
        if (msg.getText() == null)
            return false;
        if (!data.text.equals(msg.getText()))
            return false;
        if (data.timestamp == null && msg.getTimestamp() != null)
            return false;
        if (msg.getTimestamp() == null)
            return false;
        if (!data.timestamp.equals(msg.getTimestamp()))
            return false;
        if (data.sender == null && msg.getSender() != null)
            return false;
        if (msg.getSender() == null)
            return false;
        if (!data.sender.globalId.equals(msg.getSender().getKey()))
            return false;
        return true;
    }

    public ChatMessage(ChatMessageData messageData) {
        data = messageData;
    }

    public ChatMessage(JSONObject json) {
        data = new ChatMessageData();
        fromJson(json);
    }

    public ChatMessage(String globalId) {
        data = new ChatMessageData();
        fromJsonString(globalId);
    }

    /**
     * The channel's key becomes the channel id, which also rebuilds the global id. A null channel
     * leaves the channel id unset, and the message id stays null until set.
     */
    public ChatMessage(ChatChannel channel, String text) {
        data = new ChatMessageData();
        if (channel != null)
            setChannelId((String) channel.getKey());
        setText(text);
    }
}
