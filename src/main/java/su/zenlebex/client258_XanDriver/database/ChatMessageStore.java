/*
 * Keeps chat message records in the "chatMessages" hash and answers channel queries by scanning
 * every stored value, filtering it, and sorting by timestamp with missing timestamps first.
 * Lookups by exact channel id back the last-message, unread and recent-entry queries, while
 * lookups by the channel group plus "|" back the pending and per-group lists. Records with
 * delivery status -1 act as keyed slots: addUnique creates one per channel id, findByKey finds it
 * and pollMessage removes it. The scanning and read-modify-write methods lock AppDatabase.class,
 * the same lock the order store uses. Java monitors are reentrant, so these methods can call one
 * another while holding it.
 */
package su.zenlebex.client258_XanDriver.database;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;

import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.model.data.ChatMessageData;
import su.zenlebex.client258_XanDriver.model.data.ModelData;
import su.zenlebex.client258_XanDriver.util.DateTimeUtils;

public class ChatMessageStore extends CachedEntityStorage<ChatMessageData> {

    /**
     * Ascending by timestamp, with a message that has no timestamp sorting before any timestamped
     * one, so lists built with it end with the newest message. Example: timestamps null, 5, 3 sort
     * as null, 3, 5.
     */
    private final static Comparator<ChatMessageData> byTimestamp = new Comparator<ChatMessageData>() {
        @Override
        public int compare(final ChatMessageData left, final ChatMessageData right) {
            if ((left.timestamp != null) && (right.timestamp != null)) {
                return left.timestamp.compareTo(right.timestamp);
            }

            if (left.timestamp != null)
                return 1;

            if (right.timestamp != null)
                return -1;

            return 0;
        }
    };

    ChatMessageStore(final WaspDb db) {
        super(db);
    }

    @Override
    protected String getHashName() {
        return "chatMessages";
    }

    @Override
    public void save(final ModelData model) {
        super.save(model);
    }

    /**
     * Marks the message with delivery status -1 and stores it only if no other status -1 record
     * has the same channel id; on a duplicate it returns false. The status is set on the argument
     * even when nothing is stored. Check and save share the lock, so two concurrent calls cannot
     * both pass the check.
     */
    public boolean addUnique(final ChatMessage message) {
        synchronized (AppDatabase.class) {
            message.setDeliveryStatus(-1);

            final String key = message.getChannelId();
            if (findByKey(key) != null)
                return false;

            save(message.data);
        }

        return true;
    }

    /**
     * Wraps every record whose channel id starts with the channel's group followed by "|", in
     * timestamp order.
     */
    public List<ChatMessage> getChannelMessages(ChatChannel channel) {
        final List<ChatMessageData> list = getChannelEntriesByPrefix(channel);

        final List<ChatMessage> messages = new ArrayList<>();

        for(final ChatMessageData data : list)
            messages.add(new ChatMessage(data));

        return messages;
    }

    /**
     * Same wrapping, but only for records whose channel id equals the channel's id exactly.
     */
    public List<ChatMessage> getAllChannelMessages(ChatChannel channel) {
        final List<ChatMessageData> list = getChannelEntries(channel);

        final List<ChatMessage> messages = new ArrayList<>();

        for(final ChatMessageData data : list)
            messages.add(new ChatMessage(data));

        return messages;
    }

    /**
     * When a record with the message's id exists, the message's JSON is applied to a wrapper over
     * that stored record, and that wrapper is saved and returned. Otherwise the argument itself is
     * saved and returned, so callers should keep the returned object.
     */
    public ChatMessage saveMessage(ChatMessage message) {

        synchronized (AppDatabase.class) {
            final String uid = message.getId();
            final ChatMessageData existingData = get(uid);

            if (existingData != null) {
                final ChatMessage updated = new ChatMessage(existingData);
                updated.fromJson(message.toJson());
                message = updated;
            }

            save(message.data);
            return message;
        }
    }

    /**
     * Returns the first record whose channel id equals key and whose delivery status is -1. A null
     * key, an empty hash or no match gives null. The values are not sorted here, so if several
     * records match, the one returned depends on the order the hash yields them.
     */
    public ChatMessage findByKey(final String key) {
        if (key == null)
            return null;

        synchronized (AppDatabase.class) {
            final WaspHash hash = openHash();
            final Collection<ChatMessageData> items = hash.getAllValues();

            if (items == null)
                return null;

            final Optional<ChatMessageData> first = FluentIterable.from(items).filter(new Predicate<Object>() {
                @Override
                public boolean apply(final Object input) {
                    final ChatMessageData item = ((ChatMessageData) input);

                    return ((item != null) &&
                            key.equals(item.channelId) &&
                            (item.deliveryStatus == -1));
                }
            }).first();

            if (first.isPresent()) {
                return new ChatMessage(first.get());
            } else {
                return null;
            }
        }
    }

    /**
     * A null channel gives an empty list rather than null.
     */
    public List<ChatMessageData> getChannelEntries(ChatChannel channel) {
        if (channel == null)
            return new ArrayList<>();

        return findEntriesByKey(channel.getId());
    }


    public List<ChatMessageData> findEntriesByPrefix(final String group) {
        if (group == null)
            return new ArrayList<>();

        // The separator keeps groups apart: group "7" matches channel id "7|12" but not "71|12".
        final String prefix = group + "|";
        synchronized (AppDatabase.class) {
            final WaspHash hash = openHash();
            final Collection<ChatMessageData> items = hash.getAllValues();

            if (items == null)
                return new ArrayList<>();

            return FluentIterable.from(items).filter(new Predicate<ChatMessageData>() {
                @Override
                public boolean apply(ChatMessageData input) {
                    return ((input != null) &&
                            (input.channelId.startsWith(prefix)));
                }
            }).toSortedList(byTimestamp);
        }
    }

    public List<ChatMessageData> getChannelEntriesByPrefix(ChatChannel channel) {
        if (channel == null)
            return new ArrayList<>();

        return findEntriesByPrefix(channel.getGroup());
    }

    /**
     * Exact-match counterpart of findEntriesByPrefix; a null key, an empty hash or no match each
     * give an empty list.
     */
    public List<ChatMessageData> findEntriesByKey(final String key) {
        if (key == null)
            return new ArrayList<>();

        synchronized (AppDatabase.class) {
            final WaspHash hash = openHash();
            final Collection<ChatMessageData> items = hash.getAllValues();

            if (items == null)
                return new ArrayList<>();

            return FluentIterable.from(items).filter(new Predicate<ChatMessageData>() {
                @Override
                public boolean apply(ChatMessageData input) {
                    return ((input != null) &&
                            (key.equals(input.channelId)));
                }
            }).toSortedList(byTimestamp);
        }
    }

    /**
     * Messages matched by exact channel id that were sent by someone other than the channel's
     * sender and have delivery status below 2. If the channel has no sender, nothing passes the
     * filter and the list is empty.
     */
    public List<ChatMessage> getUnreadMessages(final ChatChannel channel) {
        synchronized (AppDatabase.class) {
            final List<ChatMessage> messages = new ArrayList<>();

            for (final ChatMessageData data : FluentIterable.from(getChannelEntries(channel)).
                    filter(new Predicate<ChatMessageData>() {
                        @Override
                        public boolean apply(ChatMessageData input) {

                            if ((input != null) &&
                                    (channel.getSender() != null)) {
                                final String value = channel.getSender().getId();
                                return ((input.sender != null) &&
                                        (!input.sender.id.equals(value)) &&
                                        (input.deliveryStatus < 2));
                            }

                            return false;
                        }
                    }).toList()) {

                messages.add(new ChatMessage(data));
            }

            return messages;
        }
    }

    /**
     * Like getUnreadMessages, but across the whole channel group. When the channel has no sender,
     * every message with delivery status below 2 is returned, whoever sent it. A null channel
     * yields an empty list before the filter runs.
     */
    public List<ChatMessage> getPendingMessages(final ChatChannel channel) {
        synchronized (AppDatabase.class) {
            final List<ChatMessage> messages = new ArrayList<>();

            for (final ChatMessageData data : FluentIterable.from(getChannelEntriesByPrefix(channel)).
                    filter(new Predicate<ChatMessageData>() {
                        @Override
                        public boolean apply(ChatMessageData input) {

                            if (input == null)
                                return false;

                            if (channel.getSender() != null) {
                                final String value = channel.getSender().getId();
                                return ((input.sender != null) &&
                                        (!input.sender.id.equals(value)) &&
                                        (input.deliveryStatus < 2));
                            }

                            return (input.deliveryStatus < 2);
                        }
                    }).toList()) {

                messages.add(new ChatMessage(data));
            }

            return messages;
        }

    }

    /**
     * Takes the status -1 record for this channel id out of the store and returns it, or returns
     * null if there is none. Find and delete run under one lock, so two pollers that hold it
     * cannot receive the same record.
     */
    public ChatMessage pollMessage(final String messageKey) {
        if (messageKey == null)
            return null;

        synchronized (AppDatabase.class) {
            final ChatMessage first = findByKey(messageKey);

            if (first == null)
                return null;

            delete(first.getId());
            return first;
        }
    }

    /**
     * The newest message with exactly this channel id, or null.
     */
    public ChatMessage getLastMessage(final String key) {
        final List<ChatMessageData> list = findEntriesByKey(key);
        return list.isEmpty() ? null : new ChatMessage(list.get(list.size() - 1));
    }

    /**
     * Applies getRecentEntries to the global channel with a 24-hour horizon and a count of 1000.
     */
    public List<ChatMessageData> getRecentMessages() {
        return getRecentEntries(
                ChatChannel.getGlobalChannelId(),
                24,
                1000);
    }

    /**
     * Returns the messages of one channel that fall outside the window: those older than the
     * newest count, plus any among the newest count that are older than the horizon. Either limit
     * may be null to skip it.
     */
    public List<ChatMessageData> getRecentEntries(
            final String channelId,
            final Integer hours,
            final Integer count) {

        if (channelId == null)
            return new ArrayList<>();

        final long MILLIS_IN_HOUR = 3600 * 1000;

        synchronized (AppDatabase.class) {

            List<ChatMessageData> inputList = findEntriesByKey(channelId);

            if ((inputList == null) || (inputList.size() == 0))
                return new ArrayList<>();

            // Определяем "горизонт" в часах
            final Long timestamp;

            if (hours != null) {
                final long now = new Date().getTime();
                // hours is unboxed and multiplied by a long constant, so the product is computed
                // in long and cannot overflow int.
                timestamp = DateTimeUtils.toTimestamp(now) - hours * MILLIS_IN_HOUR;
            } else
                timestamp = null;

            final List<ChatMessageData> resultList = new ArrayList<>();

            // Если задано максимальное количество, то в результат попадают
            // все сообщения, кроме последних (count)
            if ((count != null) && (inputList.size() > count)) {
                // Example: 1200 messages with count 1000 give startPos 200. The oldest 200 go
                // straight to the result, and only the newest 1000 remain for the time check. The
                // two parts do not overlap, so no message is added twice.
                final int startPos = (inputList.size() - count);

                resultList.addAll(inputList.subList(0, startPos));
                inputList = inputList.subList(startPos, inputList.size());
            }

            // Если задан "горизонт", то добавить все сообщения,
            // отправленные до него
            if ((timestamp != null) && (inputList.size() > 0)) {
                // Only messages with a timestamp strictly before the horizon are added, and those
                // without a timestamp never are. The input is sorted by timestamp, so the added
                // ones keep that order after the count-based ones.
                resultList.addAll(FluentIterable.from(inputList).
                        filter(new Predicate<ChatMessageData>() {
                            @Override
                            public boolean apply(ChatMessageData input) {
                                return ((input != null) &&
                                        (input.timestamp != null) &&
                                        (input.timestamp < timestamp));
                            }
                        }).toList());
            }

            return resultList;
        }
    }

    /**
     * Merges the message into the record stored under key in the same way saveMessage does. If
     * that record's id differs from the message's id, the old record is deleted before the merged
     * data is saved.
     */
    public void updateMessage(final String key, ChatMessage message) {
        synchronized (AppDatabase.class) {
            final ChatMessageData existingData = get(key);

            if (existingData != null) {
                if (!existingData.getId().equals(message.getId()))
                    delete(existingData.getId());

                final ChatMessage updated = new ChatMessage(existingData);
                updated.fromJson(message.toJson());

                message = updated;
            }

            save(message.data);
            clearCache();
        }
    }
}
