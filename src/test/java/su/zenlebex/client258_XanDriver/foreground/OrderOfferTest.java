/*
 * Sends order offers through the dispatch peer, answers them on the offer screen, and checks the
 * packets the service returns and what the status panel shows afterwards. start stores the
 * offer-time choices, logs the service in through configure and waits for the main menu.
 * pressOnOfferScreen waits for the offer screen before pressing a button on it. The controller is
 * kept so that a test can pause and resume the activity.
 */
package su.zenlebex.client258_XanDriver.foreground;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.MainMenuFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrderAskFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrderFragment;
import su.zenlebex.client258_XanDriver.service.ServicePeer;

/**
 * Order offers on the status panel, from the dispatch-server peer through the real SkatService:
 * an offer rejected or accepted, and chained ("on the run") offers during a trip.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferTest {
    final Application app = RuntimeEnvironment.getApplication();
    ServicePeer peer;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void close() throws Exception {
        // peer stays null when start fails before configure returns.
        if (peer != null) peer.close();
    }

    void start() throws Exception {
        // With the choices 5,10,15, timeButton1 stands for 5 minutes, which the $CFRM and $BINDORD
        // packets carry.
        App.getPreferences(app).edit().putString("orderTimeChoose", "5,10,15").commit();
        peer = LoaderRoutingTest.configure(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ServicePeer.await(() -> activity.findTopFragment() instanceof MainMenuFragment);
    }

    void pressOnOfferScreen(int button) {
        ServicePeer.await(() -> activity.findTopFragment() instanceof OrderAskFragment);
        activity.findTopFragment().requireView().findViewById(button).performClick();
    }

    @Test
    public void offerRejectedThenOneAcceptedBecomesTheActiveOrder() throws Exception {
        start();
        peer.send("$ORDJSON;{\"orderId\":100,\"attributes\":{\"status\":1,\"from\":\"Park 2\"}}");
        pressOnOfferScreen(R.id.rejectButton);
        // A rejection from the button is reported with the MANUAL reason.
        peer.expect("$RJCT;100;MANUAL");

        // The offer screen closes on rejection; the main menu must be back before the second offer
        // arrives.
        ServicePeer.await(() -> activity.findTopFragment() instanceof MainMenuFragment);
        peer.send("$ORDJSON;{\"orderId\":101,\"attributes\":{\"status\":1,\"from\":\"Main st 1\",\"to\":\"Station\"}}");
        pressOnOfferScreen(R.id.timeButton1);
        peer.expect("$CFRM;101;5");
        // Status 2 from the server confirms order 101, and the order screen opens.
        peer.send("$ORDST;101;2");
        TextView address = activity.findViewById(R.id.activeOrderAddress);
        ServicePeer.await(() -> activity.findTopFragment() instanceof OrderFragment);
        // the driver comes back to the app: the panel reads the active order again
        controller.pause().resume();
        // Back leaves the order screen for the panel, where the active order's address must read
        // Station, its destination.
        activity.onBackPressed();
        ServicePeer.await(() -> address.isShown() && "Station".contentEquals(address.getText()));
    }

    @Test
    public void chainedOfferTimesOutAndTheNextOneIsBound() throws Exception {
        start();
        // Order 101 is assigned and in status 2, so the driver is on a trip and the next offer
        // comes as a chained one.
        peer.send("$ORDJSON;{\"orderId\":101,\"attributes\":{\"status\":2,\"isAssigned\":true,\"from\":\"Main st 1\"}}");
        View banner = activity.findViewById(R.id.nextOrder);
        peer.send("$ORDONRUNJSON;{\"orderId\":202,\"attributes\":{\"status\":1,\"from\":\"Oak st 3\"}}");
        ServicePeer.await(banner::isShown);
        // Thirty-one seconds of main-looper time let the chained offer expire, and the service
        // then rejects it with ON_RUN_TIMEOUT.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        peer.expect("$RJCT;202;ON_RUN_TIMEOUT");
        ServicePeer.await(() -> !banner.isShown());

        peer.send("$ORDONRUNJSON;{\"orderId\":203,\"attributes\":{\"status\":1,\"from\":\"Elm st 4\"}}");
        ServicePeer.await(banner::isShown);
        // The banner's open button leads to the offer screen; accepting a chained offer sends
        // $BINDORD instead of $CFRM.
        banner.findViewById(R.id.open).performClick();
        pressOnOfferScreen(R.id.timeButton1);
        peer.expect("$BINDORD;203;5");
    }
}
