/*
 * Handles chat commands from the server connection, stores channels and messages in the app
 * database, and passes each change to every registered ChatListener. onCommand is the entry point,
 * reached through the service's remote callbacks. It dispatches by command name to handlers that
 * parse JSON from the first parameter, save the channel and message, set a delivery status (1 on a
 * new or acknowledged message, 2 on delivery or receipt, 3 on failure) and notify listeners.
 * Outgoing text goes through sendMessage. That method sends an SMS for the global channel, or
 * sends CHATSEND when the channel is flagged. For any other case it sends CHATINIT and stores the
 * message, and a later CHATSUBSCR polls that message and sends it.
 */
package su.zenlebex.client258_XanDriver.service;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.chat.ChatListener;
import su.zenlebex.client258_XanDriver.chat.ChatListenerBroadcast;
import su.zenlebex.client258_XanDriver.chat.ChatListenerSave;
import su.zenlebex.client258_XanDriver.database.AppDatabase;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMember;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.model.SkatCommand;
import su.zenlebex.client258_XanDriver.model.User;
import su.zenlebex.client258_XanDriver.model.data.ChannelInfo;
import su.zenlebex.client258_XanDriver.model.data.ChatMessageData;
import su.zenlebex.client258_XanDriver.notification.ChatNotifier;
import su.zenlebex.client258_XanDriver.service.connection.ConnectionInterface;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.DateTimeUtils;
import su.zenlebex.client258_XanDriver.util.MessageSender;

public class ChatManager extends SkatCommandCallback.Stub {

    /**
     * Listeners run in insertion order, and the constructor installs the saving listener before
     * the broadcasting one. Every notify loop catches exceptions per listener, so one failing
     * listener does not stop the rest.
     */
    private final List<ChatListener> channelListeners = new ArrayList<>();
    private final SkatService service;
    /**
     * Maps a request number to an outgoing message waiting for a CHATSEND reply. handleSendAck
     * consumes entries from it.
     */
    private final Map<String, ChatMessage> pendingMessages = new HashMap<>();
    /**
     * Maps the request key of a sent CHATRCV to the id of the message it acknowledges.
     * flushChannel fills it and handleReceived drains it.
     */
    private final Map<String, String> pendingReceipts = new HashMap<>();
    private final AppDatabase database;

    /**
     * Registering with remoteCallbacks is what routes commands into onCommand. The listeners are
     * added first, so they are in place before any command can arrive.
     */
    public ChatManager(SkatService service, AppDatabase database) {
        this.service = service;
        this.database = database;
        addListener(new ChatListenerSave(database));
        addListener(new ChatListenerBroadcast(database, service.eventBus, service.chatCallbacks));
        service.remoteCallbacks.register(this);
    }

    private ChatChannel toChannel(JSONObject json) {
        return createChannel(json, null);
    }

    /**
     * Every channel parsed from a command is saved right away, so later lookups by id in
     * sendMessage and flushChannel find it.
     */
    private ChatChannel createChannel(JSONObject json, JSONObject senderObj) {
        ChatChannel channel = new ChatChannel(json);
        if (senderObj != null) {
            channel.setSender(new ChatMember(senderObj));
        }
        saveChannel(channel);
        return channel;
    }

    private ChatChannel saveChannel(ChatChannel channel) {
        database.channels.saveChannel(channel);
        return channel;
    }

    /**
     * Returns what saveMessage gives back rather than the parsed object, so callers work with the
     * database layer's copy.
     */
    private ChatMessage createMessage(ChatChannel channel, JSONObject json, JSONObject senderObj) {
        ChatMessage message = new ChatMessage(json);
        if (senderObj != null) {
            message.setSender(new ChatMember(senderObj));
        }
        message.setChannelId(channel.getId());

        return database.messages.saveMessage(message);
    }

    /**
     * For CHATDELIVERED, parameter 0 holds channel, message and sender objects, and the saved
     * message is set to status 2 before listeners see it. getJSONObject throws if any key is
     * missing; onCommand catches that, and no listener is called.
     */
    private void handleDelivered(SkatCommand command) throws JSONException {
        JSONObject json = new JSONObject(command.getParams().get(0));
        ChatChannel channel = toChannel(json.getJSONObject("channel"));
        ChatMessage message = createMessage(channel, json.getJSONObject("message"), json.getJSONObject("sender"));
        message.setDeliveryStatus(2);
        for (ChatListener listener : channelListeners) {
            try {
                listener.onMessage(message.getId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For CHATHISTORY, the parameters are the group, then the channel id, then a JSON array of
     * entries with message and sender. This method does not save history messages itself; it
     * passes them to the listeners as parsed. One notification is shown for the whole batch
     * afterwards.
     */
    private void handleHistory(SkatCommand command) throws JSONException {
        ChatChannel channel = new ChatChannel();
        channel.setGroup(command.getParams().get(0));
        channel.setId(command.getParams().get(1));
        saveChannel(channel);
        JSONArray messages = new JSONArray(command.getParams().get(2));
        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.getJSONObject(i);
            ChatMessage message = new ChatMessage(json.getJSONObject("message"));
            message.setSender(new ChatMember(json.getJSONObject("sender")));
            message.setChannelId(channel.getId());
            for (ChatListener listener : channelListeners) {
                try {
                    listener.onMessage(message.getId(), message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        notifyChannelUpdate(channel);
    }

    private void handleInit(SkatCommand command) throws JSONException {
    }

    /**
     * For CHATMSG, a non-null recipient whose id differs from the channel's stored sender replaces
     * that sender, and the channel data is saved again. The notification appears only when the
     * message sender differs from the channel sender. Example: the channel sender is A and the
     * recipient is B, so the sender becomes B; a message from C is not equal to B, so a
     * notification is shown.
     */
    private void handleMessage(SkatCommand command) throws JSONException {
        JSONObject commandObject = new JSONObject(command.getParams().get(0));
        ChatChannel channel = toChannel(commandObject.getJSONObject("channel"));
        if (commandObject.has("recipient") && !commandObject.isNull("recipient")) {
            ChatMember recipient = new ChatMember(commandObject.getJSONObject("recipient"));
            if (!channel.getSender().getId().equals(recipient.getId())) {
                channel.setSender(recipient);
                database.channels.save(channel.data);
            }
        }
        ChatMessage message = createMessage(channel, commandObject.getJSONObject("message"), commandObject.getJSONObject("sender"));
        message.setDeliveryStatus(1);
        for (ChatListener listener : channelListeners) {
            try {
                listener.onMessage(message.getId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!message.getSender().equals(channel.getSender())) {
            notifyChannelUpdate(channel);
        }
    }

    /**
     * Takes the message id stored under this reply's request number and removes the entry, so each
     * receipt is handled once. A missing key, a null id or a message absent from the database ends
     * the method silently. Otherwise the stored message is reported with status 2.
     */
    private void handleReceived(SkatCommand command) {
        if (!pendingReceipts.containsKey(command.getRequestNumber())) {
            return;
        }
        String messageId = pendingReceipts.remove(command.getRequestNumber());
        if (messageId == null) {
            return;
        }
        ChatMessageData data = this.database.messages.get(messageId);
        if (data == null) {
            return;
        }
        ChatMessage message = new ChatMessage(data);
        message.setDeliveryStatus(2);
        for (ChatListener listener : channelListeners) {
            try {
                listener.onMessage(message.getId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply body is parsed before the pending check, so malformed JSON throws even for an
     * unknown request. The old id is kept as the key because fromJson copies the server's message
     * fields over the local one. Listeners therefore get the pre-update id together with the
     * updated message.
     */
    private void handleSendAck(SkatCommand command) throws JSONException {
        JSONObject commandObject = new JSONObject(command.getParams().get(0));
        ChatMessage newMessage = new ChatMessage(commandObject.getJSONObject("message"));
        if (!pendingMessages.containsKey(command.getRequestNumber())) {
            return;
        }
        ChatMessage message = pendingMessages.remove(command.getRequestNumber());
        if (message == null) {
            return;
        }
        String key = message.getId();
        message.fromJson(newMessage.toJson());
        message.setDeliveryStatus(1);

        for (ChatListener listener : channelListeners) {
            try {
                listener.onMessage(key, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For CHATSENDFAIL with error type ChannelDoesNotExist, the channel is flagged false and
     * reported through onChannelJoined. After that, the failed message is saved with no sender and
     * status 3. getString throws if the error has no "type".
     */
    private void handleSendFailed(SkatCommand command) throws JSONException {
        JSONObject commandObject = new JSONObject(command.getParams().get(0));
        ChatChannel channel = toChannel(commandObject.getJSONObject("channel"));
        if (commandObject.has("error")) {
            JSONObject error = commandObject.getJSONObject("error");
            if (error.getString("type").equals("ChannelDoesNotExist")) {
                channel.setFlag(false);
                for (ChatListener listener : channelListeners) {
                    try {
                        listener.onChannelJoined(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        ChatMessage message = createMessage(channel, commandObject.getJSONObject("message"), null);
        message.setDeliveryStatus(3);
        for (ChatListener listener : channelListeners) {
            try {
                listener.onMessage(message.getId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is set to true after createChannel has already saved the channel. A channel without
     * an id ends here with no listener call.
     */
    private void handleSubscribed(SkatCommand command) throws JSONException {
        JSONObject commandObject = new JSONObject(command.getParams().get(0));
        ChatChannel channel = createChannel(commandObject.getJSONObject("channel"), commandObject.getJSONObject("sender"));
        channel.setFlag(true);
        if (channel.getId() == null) {
            return;
        }

        for (ChatListener listener : channelListeners) {
            try {
                listener.onChannelJoined(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Takes at most one stored message for this channel and sends it. This is how a message
        // stored by sendMessage while the channel was not flagged goes out.
        String channelId = channel.getId();
        ChatMessage message = this.database.messages.pollMessage(channelId);
        if (message != null) {
            sendQueued(channel, message);
        }
    }

    private void handleUnsubscribed(SkatCommand command) throws JSONException {
        JSONObject commandObject = new JSONObject(command.getParams().get(0));
        // Unlike CHATSUBSCR, the sender is optional here, so a missing sender does not throw.
        ChatChannel channel = createChannel(commandObject.getJSONObject("channel"), commandObject.has("sender") ? commandObject.getJSONObject("sender") : null);
        channel.setFlag(false);
        for (ChatListener listener : channelListeners) {
            try {
                listener.onChannelJoined(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each name is tested separately rather than with else-if. synchronized serializes commands
     * with flushChannel. A JSONException aborts only the handlers still left for this command.
     */
    @Override
    public synchronized void onCommand(SkatCommand command) {
        try {
            if (command.hasName("CHATSENDFAIL")) {
                handleSendFailed(command);
            }
            if (command.hasName("CHATRCV")) {
                handleReceived(command);
            }
            if (command.hasName("CHATSEND")) {
                handleSendAck(command);
            }
            if (command.hasName("CHATDELIVERED")) {
                handleDelivered(command);
            }
            if (command.hasName("CHATMSG")) {
                handleMessage(command);
            }
            if (command.hasName("CHATINIT")) {
                handleInit(command);
            }
            if (command.hasName("CHATUNSUBSCR")) {
                handleUnsubscribed(command);
            }
            if (command.hasName("CHATSUBSCR")) {
                handleSubscribed(command);
            }
            if (command.hasName("CHATHISTORY")) {
                handleHistory(command);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a channel as read. It re-parses the channel through toChannel, which also saves it
     * again, and hides the channel's notification. For the global channel, all stored messages are
     * re-reported locally with status 2 and nothing is sent.
     */
    public synchronized void flushChannel(ChatChannel channel) {
        if (channel == null) {
            return;
        }
        channel = toChannel(channel.toJson());
        ChatNotifier.hideChatNotification(service, channel);
        if (ChatChannel.createGlobal().getId().equals(channel.getId())) {
            List<ChatMessage> messages = this.database.messages.getChannelMessages(channel);
            if (messages == null || messages.size() == 0) {
                return;
            }
            for (ChatMessage message : messages) {
                message.setDeliveryStatus(2);
                for (ChatListener listener : channelListeners) {
                    try {
                        listener.onMessage(message.getId(), message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Each unread message that is not already waiting for a receipt gets a CHATRCV
            // command, and its request key is recorded for handleReceived. Example: unread m1 and
            // m2 lead to two CHATRCV commands; a second flush before the replies arrive sends
            // none.
            List<ChatMessage> messages = this.database.messages.getUnreadMessages(channel);
            if (messages == null || messages.size() == 0) {
                return;
            }
            for (ChatMessage message : messages) {
                if (!pendingReceipts.containsValue(message.getId())) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("channel", channel.toJsonObject(true));
                        json.put("message", message.toJsonObject(true));
                        // In org.json, putting a null value removes the key, so "sender" is left
                        // out when the message has none.
                        json.put("sender", message.getSender() != null ? message.getSender().toJsonObject(true) : null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String key = service.sendCommand("CHATRCV", json.toString());
                    pendingReceipts.put(key, message.getId());
                }
            }
        }
    }

    /**
     * A listener equal to one already registered is ignored, so no listener is called twice per
     * event.
     */
    public void addListener(ChatListener listener) {
        if (channelListeners.contains(listener)) {
            return;
        }
        channelListeners.add(listener);
    }

    public void notifyStatus(String channelId, String status) {
        for (ChatListener listener : channelListeners) {
            try {
                listener.onMessageRemoved(channelId, status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyListeners(String key, ChatMessage message) {
        for (ChatListener listener : channelListeners) {
            try {
                listener.onMessage(key, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles an inline reply from a chat notification. The channel id comes from the "chat.id"
     * extra and the text from the "chat.input.reply" remote input. A missing result, empty id or
     * text, or unknown channel ends the method silently. The channel is flushed first, so read
     * receipts go out before the reply is sent.
     */
    public void handleReply(Intent replyIntent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(replyIntent);
        if (remoteInput == null) {
            return;
        }
        String channelId = replyIntent.getStringExtra("chat.id");
        if (CommonUtils.isEmpty(channelId)) {
            return;
        }
        CharSequence charText = remoteInput.getCharSequence("chat.input.reply");
        if (charText == null) {
            return;
        }
        String text = charText.toString();
        if (CommonUtils.isEmpty(text)) {
            return;
        }
        ChatChannel channel = this.database.channels.findChannel(channelId);
        if (channel == null) {
            return;
        }
        flushChannel(channel);
        sendMessage(channel, new ChatMessage(channel, text), false);
    }

    /**
     * Passes isQueued as false, so a polled message takes the CHATSEND path when the channel's
     * stored info is flagged.
     */
    public void sendQueued(ChatChannel channel, ChatMessage message) {
        sendMessage(channel, message, false);
    }

    public void sendMessage(ChatChannel channel, ChatMessage message, boolean isQueued) {
        // Every path first stamps the message with the current time, the channel id and the
        // channel's sender.
        message.setTimestamp(DateTimeUtils.toTimestamp(new Date().getTime()));
        message.setChannelId(channel.getId());
        message.setSender(channel.getSender());

        // For the global channel, the text goes out as an SMS packet to the channel's target id.
        // The sender becomes a driver member named by the user code (null without a driver user),
        // and the id becomes the timestamp string. Listeners see status 2 at once, even when there
        // is no connection to send the packet.
        if (channel.getGroup().equals("global")) { //TODO: хардкод
            String phone = channel.getTargetId();
            channel.setGlobalId(ChatChannel.getGlobalChannelId());
            message.setChannelId(channel.getId());
            User user = service.getDriverUser();
            ChatMember member = new ChatMember();
            member.setName(user != null ? user.getCode() : null);
            member.setGroup("driver");
            member.setId(member.getName());
            message.setSender(member);
            message.setId(message.getTimestamp().toString());
            message.setDeliveryStatus(2);
            notifyListeners(message.getId(), message);
            ConnectionInterface connection = service.connection;
            if (connection != null) {
                connection.sendPacketWithArgs("SMS", phone, message.getText());
            }
        } else {
            // The stored ChannelInfo decides the path. If isQueued is true, the channel is unknown
            // or its flag is false, a CHATINIT is sent and the message is stored with addUnique to
            // wait for CHATSUBSCR.
            ChannelInfo info = database.channels.get(channel.getId());
            if (isQueued || info == null || !info.flag) {
                JSONObject json = new JSONObject();
                try {
                    json.put("channel", channel.toJsonObject(true));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                service.sendCommandInternal("CHATINIT", json.toString(), false);
                this.database.messages.addUnique(message);
            } else {
                try {
                    JSONObject json = new JSONObject();
                    json.put("channel", channel.toJsonObject(true));
                    json.put("message", message.toJsonObject(true));
                    // The key is captured before any reply can change the id, so both
                    // notifications report under the same local key.
                    String key = message.getId();
                    // The callback sets status 1 on a reply it can parse and 3 on an error or an
                    // unparseable result, then notifies listeners again. The loop that follows
                    // reports the message as stamped, without waiting for the reply.
                    service.sendJsonRequest("CHATSEND", json, new MessageSender() {
                        @Override
                        public void sendWithRecipients(String result, String error, List<String> recipients) {
                            if (error == null) {
                                try {
                                    JSONObject commandObject = new JSONObject(result);
                                    ChatMessage newMessage = new ChatMessage(commandObject.getJSONObject("message"));
                                    message.fromJson(newMessage.toJson());
                                    message.setDeliveryStatus(1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    message.setDeliveryStatus(3);
                                }
                            } else {
                                message.setDeliveryStatus(3);
                            }
                            for (ChatListener listener : channelListeners) {
                                try {
                                    listener.onMessage(key, message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    for (ChatListener listener : channelListeners) {
                        try {
                            listener.onMessage(key, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows or refreshes the channel's notification with its current unread messages from the
     * database.
     */
    public void notifyChannelUpdate(ChatChannel channel) {
        ChatNotifier.showChatNotification(service.getApplicationContext(), channel, this.database.messages.getUnreadMessages(channel));
    }
}
