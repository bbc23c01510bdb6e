package su.zenlebex.client258_XanDriver.service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.model.Order;

@RunWith(RobolectricTestRunner.class)
public class FreeOrdersCallbackTest {
    final ServicePeer peer;
    final List<List<FreeOrder>> lists = new CopyOnWriteArrayList<>();

    public FreeOrdersCallbackTest() throws Exception {
        peer = new ServicePeer();
    }

    @After
    public void close() throws Exception {
        peer.close();
    }

    @Test
    public void freeOrdersCallbackGetsTheNfordsList() throws Exception {
        peer.login().registerProfileListener(new SkatOrdersCallback.Stub() {
            public void onOrdersChanged(List<Order> orders) {}
            public void onFreeOrdersChanged(List<FreeOrder> orders) { lists.add(orders); }
            public void onOrdersCompleted(List<Order> orders) {}
        });
        peer.send("$NFORDS;501|1|300|Lenina 1|Mira 2;502|1|250|Gogolya 5|Vokzal");
        ServicePeer.await(() -> lists.stream().anyMatch(l -> l.size() == 2 && l.get(0).getId() == 501 && l.get(1).getId() == 502));
    }
}
