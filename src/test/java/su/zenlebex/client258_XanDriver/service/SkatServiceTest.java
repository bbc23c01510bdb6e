package su.zenlebex.client258_XanDriver.service;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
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

    @Test
    public void banAndUnbanChangeTheForegroundNotification() {
        peer.login();
        SkatService service = peer.controller.get();
        peer.send("$ERR;youban;Debt;{\"balance\":\"-50\"}");
        String banned = service.getString(R.string.ban_by_balance) + ": -50";
        ServicePeer.await(() -> banned.equals(foregroundText(service)));
        peer.send("$UNBAN");
        ServicePeer.await(() -> service.getString(R.string.skat_service_working).equals(foregroundText(service)));
    }

    static String foregroundText(SkatService service) {
        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
