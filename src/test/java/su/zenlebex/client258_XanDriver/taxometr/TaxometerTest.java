/*
 * Prices trips with the Taxometer of a created SkatService under one tariff, which setUp sets
 * again before every test. trip attaches a new order and lets simulated main-looper time pass
 * while the driver waits. It then finishes with an optional distance and returns the payable
 * amount. The last test renders OrderBillingFragment from the summary of a running trip. Amounts
 * are compared with compareTo, so "100" and "100.00" count as equal.
 */
package su.zenlebex.client258_XanDriver.taxometr;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.h.OrderBillingFragment;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.service.SkatService;

/** The taximeter of a started service prices a trip by the rules of its tariff. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "su.zenlebex.client258_XanDriver.taxometr")
public class TaxometerTest {
    private Taxometer taximeter;

    @Before
    public void setUp() throws Exception {
        // create() runs the service's onCreate, which must build the taximeter field.
        taximeter = Robolectric.buildService(SkatService.class).create().get().taximeter;
        Rate rate = new Rate();
        // boarding 50, minimum 100, 10 a km up to 3 km, then 8 a km up to 10 km and 5 a km beyond,
        // waiting 10 a minute
        rate.fromJson(new JSONObject("{\"id\":1,\"name\":\"City\",\"fare\":50,\"minPrice\":100,\"distancePrice\":10,"
                + "\"distanceSteps\":[3,10],\"distanceStepPrices\":[8,5],\"timeInterval\":1,\"waitPrice\":10}"));
        taximeter.setRate(rate);
    }

    private BigDecimal trip(boolean waiting, int seconds, Double km) {
        taximeter.attachOrder(new Order("{\"orderId\":7,\"attributes\":{}}"), waiting, true);
        // Moves Robolectric's main-looper clock forward, which is how waiting time builds up
        // without real delay.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        // A null distance finishes the trip with no kilometres.
        return taximeter.finish(km).getPayableAmount();
    }

    @Test
    public void shortTripCostsTheMinimumPrice() {
        // 2 km gives 50 + 2 × 10 = 70, which is below the minimum, so the price is 100.
        assertEquals(0, new BigDecimal("100").compareTo(trip(false, 0, 2.0)));
    }

    /**
     * The first 3 km at 10, km 3 to 10 at 8 and the last 2 km at 5: 50 + 30 + 56 + 10 = 146.
     */
    @Test
    public void longTripIsPricedByDistanceSteps() {
        // 50 + 3 × 10 + 7 × 8 + 2 × 5
        assertEquals(0, new BigDecimal("146").compareTo(trip(false, 0, 12.0)));
    }

    /**
     * No distance leaves the fare of 50 below the minimum; 1.5 min × 10 = 15 is added to 100,
     * which gives 115.
     */
    @Test
    public void paidWaitingIsAddedOnTopOfTheMinimum() {
        // 90 s of waiting at 10 a minute
        assertEquals(0, new BigDecimal("115").compareTo(trip(true, 90, null)));
    }

    @Test
    public void billingDialogShowsTheRunningTrip() {
        taximeter.attachOrder(new Order("{\"orderId\":7,\"attributes\":{}}"), true, true);
        // The same 90 s of waiting as the waiting test, so the dialog should show that test's
        // numbers.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        // the dialog finds its navigation through the activity's primary navigation fragment, as under the app's host
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NavHostFragment host = new NavHostFragment();
        // The dialog looks up its navigation through the primary navigation fragment, so the host
        // must be set as primary.
        activity.getSupportFragmentManager().beginTransaction().add(host, null).setPrimaryNavigationFragment(host).commitNow();
        OrderBillingFragment bill = OrderBillingFragment.newInstance(taximeter.getSummary());
        activity.getSupportFragmentManager().beginTransaction().add(bill, null).commitNow();

        TextView total = bill.requireView().findViewById(R.id.totalPrice);
        TextView waiting = bill.requireView().findViewById(R.id.waitingPrice);
        // Total 100 + 15 = 115, and the waiting line alone shows 15.
        assertEquals(0, new BigDecimal("115").compareTo(new BigDecimal(total.getText().toString())));
        assertEquals(0, new BigDecimal("15").compareTo(new BigDecimal(waiting.getText().toString())));
    }
}
