package su.zenlebex.client258_XanDriver.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.notification.NotificationHelper;

/**
 * Receives the pushes and shows them; keeps the push token in the preference "fcm_token".
 */
public class FCMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        NotificationHelper.showPushNotification(this, message);
    }

    private static void storeToken(String token) {
        App.getPreferences().edit().putString("fcm_token", token).apply();
    }

    /** Fetches the current token and stores it. */
    public static void sendPushToken() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(FCMessagingService::storeToken);
    }

    /** The registration changed (the location attribute is set by the service's preference listener): the token is renewed. */
    public static void updateRegistration() {
        sendPushToken();
    }
}
