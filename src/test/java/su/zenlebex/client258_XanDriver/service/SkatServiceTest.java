package su.zenlebex.client258_XanDriver.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.model.PendingOrder;

/** The service as the app starts it, against a dispatch-server peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SkatServiceTest {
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
    public void startsConnectsAndLogsIn() {
        peer.login();
        SkatService service = peer.controller.get();
        ServicePeer.await(() -> service.connectionState == 2 && service.connected.get());
        assertEquals("1", App.getPreferences().getString("sid", null));
    }

    @Test
    public void offeredOrderIsAcceptedWithTheArrivalMinutes() throws Exception {
        ISkatService service = peer.login();
        peer.expect("$GETSMSTMPLTS");
        peer.send("$ORDJSON;{\"orderId\":101,\"attributes\":{\"status\":1,\"from\":\"Main st 1\"}}");
        PendingOrder[] offer = new PendingOrder[1];
        ServicePeer.await(() -> (offer[0] = peer.controller.get().pollPendingOrder()) != null);
        assertEquals(101, (int) offer[0].getOrder().getId5());

        service.setTariff(7);
        peer.expect("$CFRM;101;7");
    }
}
