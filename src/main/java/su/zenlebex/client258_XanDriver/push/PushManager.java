package su.zenlebex.client258_XanDriver.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

import su.zenlebex.client258_XanDriver.App;

/**
 * Push registration of the driver: tags (city, service, queue) are Firebase Messaging topics
 * "key_value", kept in the preference "push_tags" so they can be dropped again; attributes
 * (location) are kept in the preferences as "push_attr_key".
 */
public class PushManager {

    private static final String TAGS_KEY = "push_tags";

    public static void init(Context context) {
        FirebaseApp.initializeApp(context);
        resubscribe();
    }

    /** The connection settings changed: the tags of the old server are dropped. */
    public static void restart(Context context) {
        SharedPreferences prefs = App.getPreferences(context);
        for (String topic : prefs.getStringSet(TAGS_KEY, new HashSet<String>())) {
            unsubscribe(topic);
        }
        prefs.edit().remove(TAGS_KEY).apply();
        init(context);
    }

    public static void setTag(String key, String value) {
        String topic = key + "_" + value;
        Set<String> tags = new HashSet<>(App.getPreferences().getStringSet(TAGS_KEY, new HashSet<String>()));
        tags.add(topic);
        App.getPreferences().edit().putStringSet(TAGS_KEY, tags).apply();
        subscribe(topic);
    }

    public static void removeTag(String key, String value) {
        String topic = key + "_" + value;
        Set<String> tags = new HashSet<>(App.getPreferences().getStringSet(TAGS_KEY, new HashSet<String>()));
        tags.remove(topic);
        App.getPreferences().edit().putStringSet(TAGS_KEY, tags).apply();
        unsubscribe(topic);
    }

    public static void setAttribute(String key, String value) {
        App.getPreferences().edit().putString("push_attr_" + key, value).apply();
    }

    /** Subscribes again to every stored tag. */
    private static void resubscribe() {
        for (String topic : App.getPreferences().getStringSet(TAGS_KEY, new HashSet<String>())) {
            subscribe(topic);
        }
    }

    private static void subscribe(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    private static void unsubscribe(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
