package su.zenlebex.client258_XanDriver.service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Region;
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

    @Test
    public void freeOrdersCallbackGetsTheNfordsList() throws Exception {
        List<List<FreeOrder>> lists = new CopyOnWriteArrayList<>();
        peer.login().registerProfileListener(new SkatOrdersCallback.Stub() {
            public void onOrdersChanged(List<Order> orders) {}
            public void onFreeOrdersChanged(List<FreeOrder> orders) { lists.add(orders); }
            public void onOrdersCompleted(List<Order> orders) {}
        });
        peer.send("$NFORDS;501|1|300|Lenina 1|Mira 2;502|1|250|Gogolya 5|Vokzal");
        ServicePeer.await(() -> lists.stream().anyMatch(l -> l.size() == 2 && l.get(0).getId() == 501 && l.get(1).getId() == 502));
    }

    @Test
    public void regionsCallbackGetsTheRgnslstRegions() throws Exception {
        List<String> names = new CopyOnWriteArrayList<>();
        ISkatService service = peer.login("$RGNSLST;1,Center;2,North");
        ServicePeer.await(() -> {
            try {
                return service.getRegions() != null && !service.getRegions().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        service.registerArticleListener(new RegionsCallback.Stub() {
            public void onRegionsLoaded(List<Region> regions) { for (Region r : regions) names.add(r.id + "," + r.name); }
            public void onRegionSelected(int regionId, int position) {}
            public void onRegionRemoved(int regionId) {}
            public void onRegionMoved(int regionId, int carsCount, int freeOrdersCount) {}
            public void onRegionChanged(int regionId, int freeOrdersCount) {}
            public void onRegionsCleared() {}
            public void onRegionUpdated(int regionId, int carsCount) {}
        });
        ServicePeer.await(() -> names.equals(List.of("1,Center", "2,North")));
    }

    @Test
    public void fiscalCallbackGetsTheOrdercheckResult() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        ISkatService service = peer.login();
        service.registerChatListener(new SkatFiscalCallback.Stub() {
            public void onFiscalCode(int code) {}
            public void onFiscalMessage(int orderId, String message) { messages.add(orderId + " " + message); }
        });
        service.setAlarm(77, false);
        peer.expect("$ORDERCHECK;77;1");
        peer.send("$ORDERCHECK;77;OK;{\"qrCode\":\"t=1\"}");
        ServicePeer.await(() -> messages.contains("77 {\"qrCode\":\"t=1\"}"));
    }
}
