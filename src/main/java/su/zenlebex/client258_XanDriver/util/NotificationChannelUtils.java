/*
 * Creates Android notification channels; createChannel and createChannelWithSound fill in
 * defaults, no sound and badges off, and delegate to createChannelFull, which does the work.
 */
package su.zenlebex.client258_XanDriver.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class NotificationChannelUtils {

    public static void createChannel(Context context, String idString, CharSequence name, String description, int importance) {
        createChannelWithSound(context, idString, name, description, importance, null);
    }

    public static void createChannelWithSound(Context context, String idString, CharSequence name, String description, int importance, Uri sound) {
        createChannelFull(context, idString, name, description, importance, sound, false);
    }

    public static void createChannelFull(Context context, String idString, CharSequence name, String description, int importance, Uri sound, boolean enableBadges) {
        // Channels exist only from Android O onward; on older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(idString, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(enableBadges);

            // With a URI, the sound plays with notification usage attributes; with null,
            // setSound(null, null) makes the channel silent instead of using the default tone.
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            } else {
                channel.setSound(null, null);
            }

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Registering an id that already exists updates only its name and description; the
            // sound and badge settings from the first creation stay.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
