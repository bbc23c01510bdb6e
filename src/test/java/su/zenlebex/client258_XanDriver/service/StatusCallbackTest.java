package su.zenlebex.client258_XanDriver.service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.User;

@RunWith(RobolectricTestRunner.class)
public class StatusCallbackTest {
    final ServicePeer peer;
    final List<Integer> states = new CopyOnWriteArrayList<>();

    public StatusCallbackTest() throws Exception {
        peer = new ServicePeer();
    }

    @After
    public void close() throws Exception {
        peer.close();
    }

    @Test
    public void statusCallbackRegisteredByTheStatusPanelGetsConnectedStateAfterLogin() throws Exception {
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
}
