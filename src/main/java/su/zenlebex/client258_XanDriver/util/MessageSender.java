/*
 * Abstract event sender; send delegates to the subclass's sendWithRecipients, passing null
 * recipients.
 */
package su.zenlebex.client258_XanDriver.util;

import java.util.List;

public abstract class MessageSender {
    public abstract void sendWithRecipients(String event, String message, List<String> recipients);
    public void send(String event, String message) {
        this.sendWithRecipients(event, message, null);
    }
}
