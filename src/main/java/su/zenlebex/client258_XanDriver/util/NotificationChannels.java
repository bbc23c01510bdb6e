/*
 * Sets up the app's Android notification channels on API 26 and above, where channels exist. On
 * older versions the method does nothing except return true. Existing channels named in
 * NotificationTypes.categories are deleted first, then eight channels are created through
 * NotificationChannelUtils. Six of them take a sound that SoundPlayer.getSoundUri resolves from
 * the key listed for that channel id in soundChannels.
 */
package su.zenlebex.client258_XanDriver.util;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.common.NotificationTypes;

public class NotificationChannels {

    /**
     * Maps a channel id to the key that SoundPlayer resolves into a sound URI string. The keys
     * match the ids of the six sound channels created below, so adding a sound channel needs an
     * entry here. The map is a public mutable HashMap, so changes made elsewhere alter the URIs
     * looked up.
     */
    public static Map<String, String> soundChannels = new HashMap<String, String>() {{
        put("ADS", "sound:channel:articles");
        put("IMPORTANT.CHAT_ORDER", "sound:channel:chat:order");
        put("PUSH", "sound:channel:push");
        put("IMPORTANT.PRE_ORDER", "sound:channel:preorder");
        put("IMPORTANT.POWER_SAVE", "sound:channel:power_save");
        put("INCOMING_ORDERS", "sound:channel:incoming_order");
    }};

    public static boolean createNotificationChannels(
            final Context context,
            final FragmentManager fragmentManager) {
        if (Build.VERSION.SDK_INT >= 26) { // Android Oreo
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            for (String category : NotificationTypes.categories) {
                nm.deleteNotificationChannel(category);
            }

            // SKAT uses IMPORTANCE_MIN, the lowest level at which notifications still show. It is
            // created without a custom sound, as is ALERT at default importance.
            NotificationChannelUtils.createChannel(
                    context,
                    "SKAT",
                    context.getString(R.string.channel_skat_name),
                    context.getString(R.string.channel_skat_description),
                    NotificationManager.IMPORTANCE_MIN
            );
            NotificationChannelUtils.createChannel(
                    context,
                    "ALERT",
                    context.getString(R.string.channel_notice),
                    context.getString(R.string.channel_notice_description),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // Each sound channel follows the same steps: look up its key in soundChannels, turn
            // the string from SoundPlayer into a Uri, then pass that Uri with the channel id, text
            // resources and importance.
            Uri adsSound = Uri.parse(SoundPlayer.getSoundUri(context, soundChannels.get("ADS")));
            NotificationChannelUtils.createChannelWithSound(
                    context,
                    "ADS",
                    context.getString(R.string.channel_ads_name),
                    context.getString(R.string.channel_ads_description),
                    NotificationManager.IMPORTANCE_DEFAULT,
                    adsSound
            );

            Uri powerSaveSound = Uri.parse(SoundPlayer.getSoundUri(context, soundChannels.get("IMPORTANT.POWER_SAVE")));
            NotificationChannelUtils.createChannelWithSound(
                    context,
                    "IMPORTANT.POWER_SAVE",
                    context.getString(R.string.channel_power_save),
                    context.getString(R.string.channel_power_save_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    powerSaveSound
            );
            // The chat order channel is the only one built with createChannelFull, which takes the
            // sound plus an extra boolean that is true here.
            Uri orderSound = Uri.parse(SoundPlayer.getSoundUri(context, soundChannels.get("IMPORTANT.CHAT_ORDER")));
            NotificationChannelUtils.createChannelFull(
                    context,
                    "IMPORTANT.CHAT_ORDER",
                    context.getString(R.string.channel_chat_order_name),
                    context.getString(R.string.channel_chat_order_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    orderSound,
                    true
            );

            // High importance lets these channels make sound and show as heads-up notifications,
            // subject to the user's own channel settings.
            Uri pushSound = Uri.parse(SoundPlayer.getSoundUri(context, soundChannels.get("PUSH")));
            NotificationChannelUtils.createChannelWithSound(
                    context,
                    "PUSH",
                    context.getString(R.string.channel_push),
                    context.getString(R.string.channel_push_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    pushSound
            );
            
            Uri preOrderSound = Uri.parse(SoundPlayer.getSoundUri(context, soundChannels.get("IMPORTANT.PRE_ORDER")));
            NotificationChannelUtils.createChannelWithSound(
                    context,
                    "IMPORTANT.PRE_ORDER",
                    context.getString(R.string.channel_pre_order),
                    context.getString(R.string.channel_pre_order_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    preOrderSound
            );
            
            String incomingOrderSoundUri = SoundPlayer.getSoundUri(context, soundChannels.get("INCOMING_ORDERS"));
            // A null lookup result is passed on as a null Uri instead of being parsed.
            Uri incomingOrderSound = incomingOrderSoundUri == null ? null : Uri.parse(incomingOrderSoundUri);
            NotificationChannelUtils.createChannelWithSound(
                    context,
                    "INCOMING_ORDERS",
                    context.getString(R.string.channel_orders),
                    context.getString(R.string.channel_orders_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    incomingOrderSound
            );
        }
        // Returns true on every API level, so the caller cannot tell which branch ran.
        return true;
    }
}
