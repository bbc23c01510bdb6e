package su.zenlebex.client258_XanDriver.service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client258_XanDriver.model.Order;

@RunWith(RobolectricTestRunner.class)
public class OrderCallbackTest {
    final ServicePeer peer;
    final List<Order> updates = new CopyOnWriteArrayList<>();

    public OrderCallbackTest() throws Exception {
        peer = new ServicePeer();
    }

    @After
    public void close() throws Exception {
        peer.close();
    }

    @Test
    public void orderCallbackGetsTheServersChangeOfAnOrder() throws Exception {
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
