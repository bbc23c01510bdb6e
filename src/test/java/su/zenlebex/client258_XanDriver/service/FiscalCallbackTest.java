package su.zenlebex.client258_XanDriver.service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FiscalCallbackTest {
    final ServicePeer peer;
    final List<String> messages = new CopyOnWriteArrayList<>();

    public FiscalCallbackTest() throws Exception {
        peer = new ServicePeer();
    }

    @After
    public void close() throws Exception {
        peer.close();
    }

    @Test
    public void fiscalCallbackGetsTheOrdercheckResult() throws Exception {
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
