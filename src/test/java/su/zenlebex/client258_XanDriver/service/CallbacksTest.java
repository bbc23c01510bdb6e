package su.zenlebex.client258_XanDriver.service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.User;

/** The UI callbacks as the screens register them, fed by a dispatch-server peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    private ServicePeer peer;

    @Before
    public void setUp() throws Exception {
        peer = new ServicePeer();
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    @Test
    public void statusCallbackRegisteredByTheStatusPanelGetsConnectedStateAfterLogin() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        peer.start().registerStatusListener(new SkatStatusCallback.Stub() {
            public void onStateChanged(int state) { states.add(state); }
            public void onStart() {}
            public void onModeChanged(boolean autostart, int mode, int flags) {}
            public void onError(String errorMessage) {}
            public void onRateChanged(int rateId) {}
            public void onStatusCode(int code) {}
            public void onTariffApplied(int section, int order, boolean priceApplied, String reason) {}
            public void onDriverLogin(User driver) {}
            public void onMessage(String orderId, int mode) {}
            public void onFinish() {}
            public void onStop() {}
            public void onNotice(String message) {}
            public void onOrderCompleted(Order order, long earnings) {}
            public void onOrderAccepted(Order order, long timestamp) {}
            public void onAmountChanged(String orderId, double newAmount) {}
            public void onDistanceUpdate(String orderId, double distanceKm, int elapsedSeconds) {}
            public void onPaymentDone(String orderId, double amount, String paymentType) {}
        });
        ServicePeer.await(() -> !states.isEmpty());
        peer.send("$SID;1");
        ServicePeer.await(() -> states.contains(2));
    }

    @Test
    public void orderCallbackGetsTheServersChangeOfAnOrder() throws Exception {
        List<Order> updates = new CopyOnWriteArrayList<>();
        peer.login().registerNotifyListener(new SkatOrderCallback.Stub() {
            public void onOrderUpdated(Order order) { updates.add(order); }
            public void onOrderStatus(int id, int status) {}
        });
        peer.send("$ORDJSON;{\"orderId\":77,\"attributes\":{\"status\":1,\"note\":\"first\"}}");
        peer.expect("$RCV;77");
        peer.send("$ORDCH;77;{\"orderId\":77,\"attributes\":{\"note\":\"changed\"}}");
        ServicePeer.await(() -> updates.stream().anyMatch(o -> o.getId5() == 77 && "changed".equals(o.getNote())));
    }
}
