/*
 * Checks two rules of the chat store held by the app's shared database: one pending message per
 * channel, which polling removes, and which saved messages count as unread for a channel. Both
 * tests get the store through AppDatabase.getInstance with the test application.
 */
package su.zenlebex.client258_XanDriver.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMember;
import su.zenlebex.client258_XanDriver.model.ChatMessage;

/** The chat store's queue of unsent messages and its unread rule. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageStoreTest {

    /**
     * Builds a saved message whose text is "text " plus its id, so message(channel, "1", ...)
     * reads "text 1" and can be recognised after lookup.
     */
    private static ChatMessage message(ChatChannel channel, String id, String senderId, int status) throws Exception {
        ChatMessage message = new ChatMessage(channel, "text " + id);
        message.setId(id);
        message.setSender(new ChatMember(new JSONObject().put("id", senderId).put("group", "driver")));
        message.setDeliveryStatus(status);
        return message;
    }

    @Before
    public void startProcess() {
        // the host's part: a device runs the manifest's FirebaseInitProvider when the process starts
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "su.zenlebex.client258_XanDriver.firebaseinitprovider");
    }

    @Test
    public void oneMessageIsQueuedPerChannelAndTakenOnce() throws Exception {
        ChatMessageStore store = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).messages;
        ChatChannel channel = new ChatChannel("12", "order");

        // The first message is accepted into the channel's queue, and the second, for the same
        // channel id, is refused with false.
        assertTrue(store.addUnique(new ChatMessage(channel, "first")));
        assertFalse(store.addUnique(new ChatMessage(channel, "second")));

        // Polling takes the queued message out, so a second poll on the same channel returns null.
        assertEquals("first", store.pollMessage(channel.getId()).getText());
        assertNull(store.pollMessage(channel.getId()));
    }

    @Test
    public void unreadAreOthersMessagesNotYetDelivered() throws Exception {
        ChatMessageStore store = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).messages;
        ChatChannel channel = new ChatChannel("12", "order");
        // The channel's own sender id "me" is what separates the user's own messages from other
        // people's in the unread rule.
        channel.setSender(new ChatMember(new JSONObject().put("id", "me").put("group", "driver")));
        store.saveMessage(message(channel, "1", "operator", 1));
        store.saveMessage(message(channel, "2", "operator", 2));
        store.saveMessage(message(channel, "3", "me", 1));
        store.saveMessage(message(new ChatChannel("13", "order"), "4", "operator", 1));

        // Of the four saved, only message 1 counts: message 2 has status 2, message 3 is from
        // "me", and message 4 belongs to channel "13".
        assertEquals(1, store.getUnreadMessages(channel).size());
        assertEquals("text 1", store.getUnreadMessages(channel).get(0).getText());
    }
}
