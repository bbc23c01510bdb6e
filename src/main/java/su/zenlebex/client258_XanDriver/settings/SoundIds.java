/*
 * Maps setting and event keys to raw sound resources, building the map lazily on the first
 * getSounds call and returning the same instance on later calls.
 */
package su.zenlebex.client258_XanDriver.settings;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client258_XanDriver.R;

public class SoundIds {
    /**
     * Public and null until getSounds runs, so code that reads it directly must call getSounds
     * first.
     */
    public static Map<String, Integer> sounds = null;
    public static Map<String, Integer> getSounds() {
        if (sounds != null) {
            return sounds;
        }
        // Double-brace initialization creates an anonymous HashMap subclass that is filled in its
        // initializer block; several keys share one resource, e.g. sound:channel:incoming_order
        // and sound:order:confirmed both play notify_order_confirm.
        sounds = new HashMap<String, Integer>()
        {{
            put("orderSound", R.raw.notify_incoming_order);
            put("sound:order:next", R.raw.notify_next_order);
            put("sound:order:confirmed", R.raw.notify_order_confirm);
            put("sound:order:changed", R.raw.notify_order_changed);
            put("sound:order:canceled", R.raw.notify_order_canceled);
            put("foSound", R.raw.notify_new_free_order);
            put("roSound", R.raw.notify_new_preorder);
            put("newRoSound", R.raw.notify_preorder_assigned);
            put("sound:preorder:confirm", R.raw.notify_preorder_confirm);
            put("sound:alert", R.raw.notify_alert);
            // sound:order:message shares notify_message with the push, articles and power-save
            // channel keys below, so they all play the same sound.
            put("sound:order:message", R.raw.notify_message);
            put("sound:taximeter:start_ask", R.raw.notify_start_taximeter);
            put("disconnectSound", R.raw.notify_disconnect);
            put("sound:taximeter:paused", R.raw.notify_pauseloop);
            put("sound:extras:checkout", R.raw.notify_extras_add);

            // сигналы из канала входящих заказов
            put("sound:channel:incoming_order", R.raw.notify_order_confirm);

            // сигналы из канала публикации статей
            put("sound:channel:articles", R.raw.notify_message);

            // сигналы из канала публикации чата
            put("sound:channel:chat:order", R.raw.notify_chat_message);

            // сигналы из канала публикации push-канала
            put("sound:channel:push", R.raw.notify_message);

            // сигналы канала предзаказов
            put("sound:channel:preorder", R.raw.notify_new_preorder);

            // канал "режим экономии"
            put("sound:channel:power_save", R.raw.notify_message);
        }};
        return sounds;
    }
}
