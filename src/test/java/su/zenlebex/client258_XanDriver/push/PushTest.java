/*
 * Robolectric test that FCMessagingService turns a Firebase notification message into exactly one
 * shown system notification carrying the message's title and body.
 */
package su.zenlebex.client258_XanDriver.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push messages as Firebase Messaging hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void notificationMessageIsShown() {
        // RemoteMessage reads the notification title and body from the gcm.n.title and gcm.n.body
        // keys of this bundle.
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Airport");
        data.putString("gcm.n.body", "The queue is open");
        // The service is built through Robolectric and its handler is called directly, the way
        // Firebase Messaging calls it on delivery.
        Robolectric.buildService(FCMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Notifications are read back from the shadow NotificationManager, and only this message's
        // single notification is expected.
        assertEquals(1, shown.size());
        assertEquals("Airport", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The queue is open", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
