/*
 * Robolectric tests of two things the driver uses during a trip. First, an order sent through the
 * test peer must lead the order screen's navigator button to start an activity with a route URI to
 * the pickup. Second, a trip started without an order must show a window holding a price text
 * while the activity is paused, and that window must be gone after resume. Both tests share one
 * ScreensTest fixture, which close() shuts after each test.
 */
package su.zenlebex.client258_XanDriver.foreground;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrderAskFragment;
import su.zenlebex.client258_XanDriver.service.ServiceCallsTest;
import su.zenlebex.client258_XanDriver.service.ServicePeer;

/** What the driver uses on the way: the navigator and the price window over other apps. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
    final ScreensTest screens = new ScreensTest();

    @After
    public void close() throws Exception {
        screens.close();
    }

    @Test
    public void navigatorButtonStartsTheChosenNavigatorAtThePickup() throws Exception {
        // The navigator choice is stored before start() so that it is already in place when the
        // screens come up. commit() writes it at once, unlike apply().
        App.getPreferences(screens.app).edit().putString("navsystem", "2gis").commit();
        screens.start();
        // This order packet has status 1 and a pickup at latitude 55.75, longitude 37.62. The URI
        // expected below puts longitude first, as 37.620000,55.750000, with six decimals each.
        screens.peer.send("$ORDJSON;{\"orderId\":42,\"attributes\":{\"status\":1,"
                + "\"from\":{\"street\":\"Main st\",\"latitude\":55.75,\"longitude\":37.62}}}");
        screens.awaitTop(OrderAskFragment.class).requireView().findViewById(R.id.startNavigatorButton).performClick();
        assertEquals(Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/37.620000,55.750000"),
                shadowOf(screens.activity).getNextStartedActivity().getData());
    }

    /**
     * Returns true when any view held by the shadow window manager contains a priceText view,
     * which means the price window is attached.
     */
    boolean priceWindowShown() {
        ShadowWindowManagerImpl windows = Shadow.extract(screens.app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().stream().anyMatch(view -> view.findViewById(R.id.priceText) != null);
    }

    @Test
    public void priceWindowIsShownOverOtherAppsWhileTheTripRuns() throws Exception {
        // Grants the draw-over-other-apps permission in Robolectric's settings shadow before the
        // screens start.
        ShadowSettings.setCanDrawOverlays(true);
        screens.start();
        ServiceCallsTest.startOwnTrip(screens.peer, screens.activity.service);
        // The window is expected only while the activity is paused. Each wait polls the main
        // looper through ServicePeer.await for up to 10 s.
        screens.controller.pause();
        ServicePeer.await(this::priceWindowShown);
        screens.controller.resume();
        ServicePeer.await(() -> !priceWindowShown());
    }
}
