package su.zenlebex.client258_XanDriver.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.User;

/**
 * The service as the app starts it, against a dispatch-server peer on 127.0.0.1, with the UI callbacks
 * registered as the screens register them.
 */
@RunWith(RobolectricTestRunner.class)
public class SkatServiceTest {
    /**
     * New for every test; tests reach the service object through its controller and the app's
     * outgoing lines through `received`.
     */
    private ServicePeer peer;

    @Before
    public void setUp() throws Exception {
        peer = new ServicePeer();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after each test, failed ones included, so a peer is never carried into
        // the next test.
        peer.close();
    }

    @Test
    public void startsConnectsAndLogsIn() {
        peer.login();
        SkatService service = peer.controller.get();
        // State 2 is also what the status-listener test waits for after a $SID packet; here the
        // state and the connected flag must hold at the same time.
        ServicePeer.await(() -> service.connectionState == 2 && service.connected.get());
        // The session id from the peer's login is expected to be stored as "1" under "sid" in the
        // app preferences.
        assertEquals("1", App.getPreferences().getString("sid", null));
    }

    private long sent(String name) {
        // Counts recorded lines with the name between semicolons, so "$;0;CHATSEND;{...}" counts
        // for CHATSEND, while a line that ends in the name with no ';' after it does not.
        return peer.received.stream().filter(line -> line.contains(";" + name + ";")).count();
    }

    @Test
    public void orderChatMessagesAreSentOnceTheChannelIsSubscribed() throws Exception {
        ISkatService service = peer.login();
        ChatChannel channel = new ChatChannel("202", "order");
        // The channel has no subscription yet, so the message cannot go out straight away.
        service.sendChatMessage(channel, new ChatMessage(channel, "first"), false);
        // Sending into an unsubscribed channel must first produce a CHATINIT request.
        peer.expect("$;;CHATINIT;");
        // The subscription confirmation for channel 202/order is what lets the held message go out
        // as CHATSEND.
        peer.send("$CHATSUBSCR;{\"channel\":{\"id\":\"202\",\"group\":\"order\"},\"sender\":{\"id\":\"7\",\"group\":\"driver\"}}");
        ServicePeer.await(() -> sent("CHATSEND") == 1);
        // each message is kept once, under the id the server gave it; the driver writes the second
        // after the first is answered
        Supplier<List<String>> stored = () -> peer.controller.get().database.messages.getAllChannelMessages(channel)
                .stream().map(m -> m.getId() + " " + m.getText()).collect(Collectors.toList());
        answerChatSend(0);
        // The stored id joins group, channel id and the server's id: "order" + "|" + "202" + "|" +
        // "m0" gives "order|202|m0".
        ServicePeer.await(() -> stored.get().equals(List.of("order|202|m0 first")));
        service.sendChatMessage(channel, new ChatMessage(channel, "second"), false);
        ServicePeer.await(() -> sent("CHATSEND") == 2);
        answerChatSend(1);
        // The second message reuses the subscription, so CHATINIT has still been sent only once.
        assertEquals(1, sent("CHATINIT"));
        ServicePeer.await(() -> stored.get().equals(List.of("order|202|m0 first", "order|202|m1 second")));
    }

    /** The server's answer to the n-th CHATSEND: the message back with an id of the server's. */
    private void answerChatSend(int n) {
        // With limit 4, "$;3;CHATSEND;{json}" splits into "$", "3", "CHATSEND" and "{json}".
        // Semicolons inside the JSON stay in the last part, and part 1 is the request number to
        // answer.
        String[] request = peer.received.stream().filter(line -> line.contains(";CHATSEND;")).skip(n).findFirst().get().split(";", 4);
        // The reply keeps the request number and adds an empty field after the name, the
        // error-class slot, which stays empty for success. It also inserts "id":"mN" as the first
        // key of the message object.
        peer.send("$;" + request[1] + ";CHATSEND;;" + request[3].replace("\"message\":{", "\"message\":{\"id\":\"m" + n + "\","));
    }

    private Notification posted(String channelId) {
        // Robolectric's shadow NotificationManager keeps every posted notification, so the first
        // one on the channel is returned, or null if none.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> channelId.equals(n.getChannelId())).findFirst().orElse(null);
    }

    @Test
    public void backgroundChatPreOrderAndArticleAreNotified() throws Exception {
        peer.login().setAppInForeground(false); // the status panel's onPause: the app goes to the background
        // Two SMS packets with different first fields; the wait below only requires that "Hi" is
        // among the messages of the IMPORTANT.CHAT_ORDER notification.
        peer.send("$SMS;0;Hello");
        peer.send("$SMS;5;Hi");
        ServicePeer.await(() -> posted("IMPORTANT.CHAT_ORDER") != null && NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(posted("IMPORTANT.CHAT_ORDER")).getMessages().stream()
                .anyMatch(m -> "Hi".contentEquals(m.getText())));
        // A pre-order packet is expected to surface on channel IMPORTANT.PRE_ORDER, and the news
        // item on ADS.
        peer.send("$RESORD;501;12.05 14:30;0;Standard;Main st 1");
        peer.send("$ADSITEM;{\"id\":7,\"title\":\"News\",\"create_date\":\"1700000000\",\"content\":\"Road works\"}");
        ServicePeer.await(() -> posted("IMPORTANT.PRE_ORDER") != null && posted("ADS") != null);
        // The ADS notification body is the item's content field.
        assertEquals("Road works", posted("ADS").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void banAndUnbanChangeTheForegroundNotification() {
        peer.login();
        SkatService service = peer.controller.get();
        // A ban with balance -50 makes the expected text the ban_by_balance string followed by ":
        // -50".
        peer.send("$ERR;youban;Debt;{\"balance\":\"-50\"}");
        String banned = service.getString(R.string.ban_by_balance) + ": -50";
        ServicePeer.await(() -> banned.equals(foregroundText(service)));
        // After UNBAN the foreground text must go back to the normal working string.
        peer.send("$UNBAN");
        ServicePeer.await(() -> service.getString(R.string.skat_service_working).equals(foregroundText(service)));
    }

    static String foregroundText(SkatService service) {
        // Null until the service has called startForeground; await simply keeps polling.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void statusCallbackRegisteredByTheStatusPanelGetsConnectedStateAfterLogin() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        // start() instead of login(), so the listener is in place before the session exists and
        // can see the change to state 2.
        peer.start().registerStatusListener(new SkatStatusCallback.Stub() {
            public void onStateChanged(int state) { states.add(state); }
            public void onStart() {}
            public void onGpsStatus(boolean fixed, int satellitesUsed, int satellitesInView) {}
            public void onBalance(String balance) {}
            public void onPrepaidTime(int prepaidTime) {}
            public void onPreOrdersCount(int count) {}
            public void onTariffApplied(int section, int order, boolean priceApplied, String reason) {}
            public void onDriverLogin(User driver) {}
            public void onProfileProposed(String cityName, int profileId) {}
            public void onLoginRequired() {}
            public void onLocationPermissionDenied() {}
            public void onNotice(String message) {}
            public void onOrderOffered(Order order, long timeout) {}
            public void onNextOrder(Order order, long timeout) {}
            public void onAmountChanged(String orderId, double newAmount) {}
            public void onDistanceUpdate(String orderId, double distanceKm, int elapsedSeconds) {}
            public void onPaymentDone(String orderId, double amount, String paymentType) {}
        });
        // Waits for a first state, so the listener is known to be registered before $SID arrives.
        ServicePeer.await(() -> !states.isEmpty());
        peer.send("$SID;1");
        ServicePeer.await(() -> states.contains(2));
    }

    @Test
    public void orderCallbackGetsTheServersChangeOfAnOrder() throws Exception {
        List<Order> updates = new CopyOnWriteArrayList<>();
        peer.login().registerOrderListener(new SkatOrderCallback.Stub() {
            public void onOrderUpdated(Order order) { updates.add(order); }
            public void onOrderStatus(int id, int status) {}
        });
        // ORDJSON brings in order 77; the app must acknowledge it with $RCV;77 before the change
        // is sent.
        peer.send("$ORDJSON;{\"orderId\":77,\"attributes\":{\"status\":1,\"note\":\"first\"}}");
        peer.expect("$RCV;77");
        peer.send("$ORDCH;77;{\"orderId\":77,\"attributes\":{\"note\":\"changed\"}}");
        // The listener must receive order 77 with the note from the ORDCH packet.
        ServicePeer.await(() -> updates.stream().anyMatch(o -> o.getId() == 77 && "changed".equals(o.getNote())));
    }
}
