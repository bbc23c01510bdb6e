/*
 * Takes the logged-in app through its authorized screens with a real SkatService and a dispatch
 * peer. Each flow is driven by clicks and server packets and checked by the packets sent back and
 * the screens reached. start logs in through configure and opens the main activity. That leaves
 * peer, controller and activity for awaitTop, sent, stateChild and step. Order tests move one
 * order through its states, reading the state fragment inside the order screen. Taximeter tests
 * advance the main looper to make time pass.
 */
package su.zenlebex.client258_XanDriver.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.MainMenuFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.DistrictsFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.freeOrders.FreeOrdersFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrderAskFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrderFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrdersPagerAdapter;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderCompletedFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderConfirmedFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderInProcessFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderWaitingClientFragment;
import su.zenlebex.client258_XanDriver.service.ServicePeer;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.util.CommonUtils;

/**
 * The authorized screens, opened through the app's own navigation from the status panel, with the
 * real SkatService bound and a dispatch-server peer on 127.0.0.1 answering it. The other screen
 * tests of this package use its start and awaitTop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "su.zenlebex.client258_XanDriver.taxometr")
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    ServicePeer peer;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The beforeSid packets go through configure to the peer's login, e.g. the region list,
     * message templates or extras that a test needs.
     */
    void start(String... beforeSid) throws Exception {
        peer = LoaderRoutingTest.configure(app, beforeSid);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Returns only once routing has put the main menu on top, so a test can click its buttons
        // at once.
        ServicePeer.await(() -> activity.findTopFragment() instanceof MainMenuFragment);
    }

    @After
    public void close() throws Exception {
        // peer stays null when a test never calls start or it fails early.
        if (peer != null) peer.close();
    }

    <T extends Fragment> T awaitTop(Class<T> type) {
        // Navigation completes asynchronously, so this polls; the cast then holds as long as the
        // same fragment is still on top.
        ServicePeer.await(() -> type.isInstance(activity.findTopFragment()));
        return type.cast(activity.findTopFragment());
    }

    /** Yes on the confirmation the last click opened. */
    static void confirm() {
        // Takes the latest AlertDialog, so it must run right after the click that opened it,
        // before any other dialog appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void sent(String suffix) {
        // Matches any received line by its ending, for packets whose start the test does not pin
        // down, such as the one ending in ;UNBINDORD;"42".
        ServicePeer.await(() -> peer.received.stream().anyMatch(line -> line.endsWith(suffix)));
    }

    Fragment stateChild() {
        Fragment top = activity.findTopFragment();
        // The order screen shows its current state as a child in R.id.orderContainer; null while
        // another screen is on top, so waits on it keep polling.
        return top instanceof OrderFragment ? top.getChildFragmentManager().findFragmentById(R.id.orderContainer) : null;
    }

    /** Taps the order screen's button, says Yes, and waits for the packet and the next state. */
    void step(int button, String packet, Class<? extends Fragment> next) {
        stateChild().requireView().findViewById(button).performClick();
        // Each of these transitions asks for confirmation first.
        confirm();
        peer.expect(packet);
        ServicePeer.await(() -> next.isInstance(stateChild()));
    }

    @Test
    public void offeredOrderIsAcceptedAndTakenThroughItsStatesToClose() throws Exception {
        // Three choices, so timeButton1 means 5 minutes, as the $CFRM packet shows.
        App.getPreferences(app).edit().putString("orderTimeChoose", "5,10,15").commit();
        start();
        peer.send("$ORDJSON;{\"orderId\":42,\"attributes\":{\"status\":1,\"from\":\"Main st 1\"}}");
        awaitTop(OrderAskFragment.class).requireView().findViewById(R.id.timeButton1).performClick();
        peer.expect("$CFRM;42;5");

        // Status 2 from the server puts the order in its confirmed state.
        peer.send("$ORDST;42;2");
        ServicePeer.await(() -> stateChild() instanceof OrderConfirmedFragment);

        // Arrival sends $ONPLACE and leads to waiting for the client.
        step(R.id.orderOnPlaceButton, "$ONPLACE;42", OrderWaitingClientFragment.class);
        // Starting the trip sends status 4 and leads to the in-process state.
        step(R.id.orderStartButton, "$ORDST;42;4", OrderInProcessFragment.class);
        // Stopping sends the completion packet and shows the completed state.
        step(R.id.orderStopButton, "$CMPLT;42;", OrderCompletedFragment.class);
        // Closing the completed order unbinds it and ends on the districts screen.
        stateChild().requireView().findViewById(R.id.orderCloseButton).performClick();
        sent(";UNBINDORD;\"42\"");
        awaitTop(DistrictsFragment.class);
    }

    @Test
    public void freeWaitingTimeRunsFromTheArrival() throws Exception {
        // A single choice, so timeButton1 is still 5 minutes.
        App.getPreferences(app).edit().putString("orderTimeChoose", "5").commit();
        start();
        peer.send("$ORDJSON;{\"orderId\":42,\"attributes\":{\"status\":1,\"from\":\"Main st 1\"}}");
        awaitTop(OrderAskFragment.class).requireView().findViewById(R.id.timeButton1).performClick();
        peer.expect("$CFRM;42;5");
        // Status 11 puts the order straight into waiting for the client, where the free-time timer
        // runs.
        peer.send("$ORDST;42;11");
        ServicePeer.await(() -> stateChild() instanceof OrderWaitingClientFragment);
        // the server says the car arrived 6 minutes ago: 4 of the 10 free minutes are left
        String arrived = CommonUtils.formatDate(new Date(System.currentTimeMillis() - 6 * 60_000));
        peer.send("$ORDCH;42;{\"orderId\":42,\"attributes\":{\"status\":11,\"time\":{\"delivered\":\"" + arrived + "\"}}}");
        // The timer counts the free time down from the server's arrival time; the pattern also
        // takes 03:5x in case a few seconds pass before the check.
        ServicePeer.await(() -> text(stateChild(), R.id.orderTimer).matches("04:00|03:5."));
    }

    /** Order 42 with a tariff of boarding 50 and standing 10 a minute, accepted, met and started: the in-process screen. */
    OrderInProcessFragment startTrip(String... beforeSid) throws Exception {
        // cfrmStartStop off lets the start button act without a confirmation dialog, unlike in
        // step.
        App.getPreferences(app).edit().putString("orderTimeChoose", "5").putBoolean("cfrmStartStop", false).commit();
        start(beforeSid);
        // Order 42's tariff: fare 50 is the boarding price and standPrice 10 the per-minute stand
        // price used in the price checks.
        peer.send("$ORDJSON;{\"orderId\":42,\"attributes\":{\"status\":1,\"tariff\":{\"id\":1,\"fare\":50,\"standPrice\":10,\"waitResetThreshold\":5}}}");
        awaitTop(OrderAskFragment.class).requireView().findViewById(R.id.timeButton1).performClick();
        peer.expect("$CFRM;42;5");
        peer.send("$ORDST;42;11");
        ServicePeer.await(() -> stateChild() instanceof OrderWaitingClientFragment);
        stateChild().requireView().findViewById(R.id.orderStartButton).performClick();
        ServicePeer.await(() -> stateChild() instanceof OrderInProcessFragment);
        return (OrderInProcessFragment) stateChild();
    }

    static String text(Fragment fragment, int id) {
        // requireView throws if the fragment has no view yet.
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void taximeterPausesResumesAndBillsTheStand() throws Exception {
        // Turns on the trip screen's pause button used below.
        App.getPreferences(app).edit().putString("taxometr_pause", "1").commit();
        OrderInProcessFragment trip = startTrip();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        trip.requireView().findViewById(R.id.pauseButton).performClick();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // While paused, the button offers to start again.
        assertEquals(app.getString(R.string.start), text(trip, R.id.pauseButton));
        trip.requireView().findViewById(R.id.pauseButton).performClick();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // One minute running, one paused, one running: 00:02:00, so the paused minute is not
        // counted.
        assertEquals("00:02:00", text(trip, R.id.totalTimeText));

        trip.requireView().findViewById(R.id.standActivateButton).performClick();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // One minute with the stand on is counted as 00:01:00 of standing.
        assertEquals("00:01:00", text(trip, R.id.standTimeText));
        // boarding 50 + 1 minute of stand at 10
        assertEquals("60", text(trip, R.id.taximeterPriceText));
    }

    /** The extras dialog of the trip with its rows laid out. */
    static ListView openExtras(OrderInProcessFragment trip) {
        trip.requireView().findViewById(R.id.orderExtrasButton).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.extras_list);
        // Laying out the list creates its row views, which getChildAt needs.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        return rows;
    }

    @Test
    public void extrasArePricedAndTheTypedPriceCompletesTheOrderWithItsReceipt() throws Exception {
        // These two settings bring up the price entry at stop and the receipt button used below.
        App.getPreferences(app).edit().putString("askEnterPrice", "1").putString("check_enable", "1").commit();
        // extras without price_percent: a bag (several allowed) at 20, a child seat at 30
        OrderInProcessFragment trip = startTrip("$EXTRAS;[{\"id\":3,\"short_name\":\"Bag\",\"price\":20,\"allow_multiple\":true,\"access\":\"driver\"},"
                + "{\"id\":4,\"short_name\":\"Seat\",\"price\":30,\"access\":\"driver\"}]");
        // Bag is row 0 and Seat row 1, the order in which the extras were given.
        ListView rows = openExtras(trip);
        rows.getChildAt(0).findViewById(R.id.countIncreaseButton).performClick();
        // Two presses bring the Bag count to 2.
        rows.getChildAt(0).findViewById(R.id.countIncreaseButton).performClick();
        // Seat allows no multiples, so it is switched on instead.
        rows.getChildAt(1).findViewById(R.id.stateButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Confirming the dialog sends the chosen extras for order 42.
        peer.expect("$SETEXTRAS;42;");
        // One second of looper time lets the taximeter show the new price.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // boarding 50 + 2 bags × 20 + seat 30
        assertEquals("120", text(trip, R.id.taximeterPriceText));
        // Reopening the dialog must show the Bag count kept at 2.
        assertEquals("2", ((TextView) openExtras(trip).getChildAt(0).findViewById(R.id.countTextView)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the price must open the billing breakdown dialog.
        trip.requireView().findViewById(R.id.taximeterPriceText).performClick();
        ServicePeer.await(() -> trip.getChildFragmentManager().findFragmentByTag("OrderBillingDialogFragment") != null);

        trip.requireView().findViewById(R.id.orderStopButton).performClick();
        ServicePeer.await(() -> trip.getChildFragmentManager().findFragmentByTag("OrderFinishDialogFragment") != null);
        Fragment finish = trip.getChildFragmentManager().findFragmentByTag("OrderFinishDialogFragment");
        ((TextView) finish.requireView().findViewById(R.id.orderPrice)).setText("250");
        finish.requireView().findViewById(R.id.okButton).performClick();
        // The typed 250 replaces the metered 120 and is sent as a double.
        peer.expect("$CMPLT;42;250.0;");

        ServicePeer.await(() -> stateChild() instanceof OrderCompletedFragment);
        Fragment done = stateChild();
        // Toasts are counted now, so any toast from the receipt request shows up as a difference.
        int toasts = ShadowToast.shownToastCount();
        done.requireView().findViewById(R.id.receiptButton).performClick();
        peer.expect("$ORDERCHECK;42;0");
        // The server's OK with a QR payload makes the completed screen show a QR fragment tagged
        // with the order id, fiscalQr42.
        peer.send("$ORDERCHECK;42;OK;{\"qrCode\":\"t=1\"}");
        ServicePeer.await(() -> done.getChildFragmentManager().findFragmentByTag("fiscalQr42") != null);
        // no "Check registration failed" before or after the server's answer
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void districtsAreListedAndARegionIsJoinedWithItsQueuePlaceAndLeft() throws Exception {
        // Two regions, 1 North and 2 South; South is the second grid cell.
        start("$RGNSLST;1,North;2,South");
        activity.findTopFragment().requireView().findViewById(R.id.mainMenuDistrictsButton).performClick();
        DistrictsFragment districts = awaitTop(DistrictsFragment.class);

        GridView grid = districts.requireView().findViewById(R.id.regionsGrid);
        ServicePeer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Laying out the grid creates its cells, which getChildAt needs.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        TextView title = grid.getChildAt(1).findViewById(R.id.regionItemTitleText);
        assertEquals("South", title.getText().toString());

        regionAction(districts, grid, R.id.regionActionsRegister);
        peer.expect("$REG;2;");
        // $POS;2;3 makes the driver third in region 2's queue, so that cell's content must start
        // with "3/".
        peer.send("$POS;2;3");
        ServicePeer.await(() -> {
            // Laid out again on each poll so the grid rebinds its cells with the new position.
            grid.layout(0, 0, 1000, 1000);
            return ((TextView) grid.getChildAt(1).findViewById(R.id.regionItemContentText)).getText().toString().startsWith("3/");
        });
        regionAction(districts, grid, R.id.regionActionsUnregister);
        // Leaving asks for confirmation before $UNREG is sent.
        confirm();
        peer.expect("$UNREG");
    }

    /** Taps South and then the given action of its dialog. */
    static void regionAction(DistrictsFragment districts, GridView grid, int action) {
        // Position 1 is South; the click opens the region dialog fragment tagged "region".
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        ServicePeer.await(() -> districts.getChildFragmentManager().findFragmentByTag("region") != null);
        districts.getChildFragmentManager().findFragmentByTag("region").requireView().findViewById(action).performClick();
    }

    @Test
    public void freeOrdersListIsFilledAndATappedOneIsAskedFor() throws Exception {
        start();
        activity.findTopFragment().requireView().findViewById(R.id.mainMenuFreeOrdersButton).performClick();
        FreeOrdersFragment free = awaitTop(FreeOrdersFragment.class);
        // The free-orders screen asks for the list when it opens.
        peer.expect("$NFORDS;0");
        // Orders are separated by ';' and their fields by '|', giving ids 501 and 502.
        peer.send("$NFORDS;501|1|300|Lenina 1|Mira 2;502|1|250|Gogolya 5|Vokzal");
        ListView list = free.requireView().findViewById(R.id.freeOrdersList);
        ServicePeer.await(() -> list.getAdapter().getCount() == 2);
        // Position 1 is order 502, which is then requested with $FORD.
        list.performItemClick(null, 1, 1);
        peer.expect("$FORD;502");
    }

    @Test
    public void preOrdersAreListedAndAnOfferedOneIsTaken() throws Exception {
        start();
        activity.findViewById(R.id.navigationMenuAssignedOrdersButton).performClick();
        ViewPager pager = awaitTop(AssignedOrdersFragment.class).requireView().findViewById(R.id.assignedOrdersViewPager);
        // Page 1 holds the pre-orders list.
        pager.setCurrentItem(1);
        peer.send("$RO;301;14:30;;Economy;Main st 1;Station");
        // 301 comes as $RO and 302 as $RESORD; the list must show both, with 301 first.
        peer.send("$RESORD;302;15:00;;Economy;Gogolya 5");
        ListView list = ((OrdersPagerAdapter) pager.getAdapter()).findFragment(1).requireView().findViewById(R.id.ordersList);
        ServicePeer.await(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        awaitTop(OrderAskFragment.class).requireView().findViewById(R.id.acceptPreOrderButton).performClick();
        // Taking pre-order 301 sends $RESORD with its id.
        peer.expect("$RESORD;301");
    }

    @Test
    public void drawerExitSendsExitAndStopsTheService() throws Exception {
        start();
        // The signature check's own exit lands first (README); the drawer's Exit is then taken.
        peer.expect("$EXIT");
        // getNextStoppedService removes what it returns, so this consumes the first exit's stop
        // before the drawer's.
        ServicePeer.await(() -> Shadows.shadowOf(app).getNextStoppedService() != null);
        // Drops the lines received so far, the first $EXIT among them.
        peer.received.clear();
        activity.findViewById(R.id.exitButton).performClick();
        confirm();
        peer.expect("$EXIT");
        // The second recorded stop must be SkatService.
        assertEquals(SkatService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sessionStartRequestIsConfirmedWithSessionInit() throws Exception {
        start();
        peer.send("$REQUEST_SESSION_INIT;Day shift;150");
        ServicePeer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog's message must name the session the server asked for.
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Day shift"));
        confirm();
        peer.expect("$SESSION_INIT");
    }

    @Test
    public void profileButtonShowsTheActiveProfileAndAChosenOneIsSet() throws Exception {
        start();
        // Profile 1, Kazan, is active; profile 2, Perm, is also available.
        peer.send("$PROFILESTATUS;{\"active\":1,\"available\":[" + profile(1, "Kazan") + "," + profile(2, "Perm") + "]}");
        Button button = activity.findViewById(R.id.navigationMenuProfileButton);
        // The button shows the active city and is enabled once the status has arrived.
        ServicePeer.await(() -> "Kazan".contentEquals(button.getText()) && button.isEnabled());
        button.performClick();
        // Item 1 of the chooser is Perm, which is sent with its id 2.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        sent(";SETPROFILE;2");
    }

    static String profile(int id, String city) {
        // Both profiles share the same coordinates; only the id and city name tell them apart.
        return "{\"id\":" + id + ",\"city\":{\"name\":\"" + city + "\",\"latitude\":55.8,\"longitude\":49.1}}";
    }

    @Test
    public void globalChatSendsTheChosenTemplate() throws Exception {
        // Two templates are given at login, "On my way" and "Arrived".
        start("$SMSTMPLTS;On my way;Arrived");
        activity.findViewById(R.id.navigationMenuMessagingButton).performClick();
        GlobalChatChannelFragment chat = awaitTop(GlobalChatChannelFragment.class);

        chat.requireView().findViewById(R.id.selectTemplate).performClick();
        ServicePeer.await(() -> chat.getChildFragmentManager().findFragmentByTag("templates") != null);
        ListView templates = chat.getChildFragmentManager().findFragmentByTag("templates").requireView().findViewById(R.id.templatesList);
        // Position 1 is "Arrived", which the chat sends as an $SMS line ending in that text.
        templates.performItemClick(templates.getAdapter().getView(1, null, templates), 1, 1);
        ServicePeer.await(() -> peer.received.stream().anyMatch(line -> line.startsWith("$SMS;") && line.endsWith(";Arrived")));
    }
}
