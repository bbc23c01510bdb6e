/*
 * Pairs a notification id with its Notification, and equals compares only the id, so
 * NotificationCenter can find and remove entries using an id-only probe. getText reads EXTRA_TEXT
 * and throws NullPointerException when that text is absent or when the id-only constructor left
 * notification null.
 */
package su.zenlebex.client258_XanDriver.notifications;

import android.app.Notification;

import java.util.Objects;

public class NotificationItem {

    public final int id;
    public final Notification notification;
    public NotificationItem(int id) {
        this.id = id;
        this.notification = null;
    }
    public NotificationItem(int id, Notification notification) {
        this.id = id;
        this.notification = notification;
    }
    public int getId() {
        return this.id;
    }
    public String getText() {
        return Objects.requireNonNull(this.notification.extras.getCharSequence(Notification.EXTRA_TEXT)).toString();
    }
    @Override
    public boolean equals(Object another) {
        if(another instanceof NotificationItem) {
            return this.id == ((NotificationItem) another).id;
        }
        return false;
    }
}
