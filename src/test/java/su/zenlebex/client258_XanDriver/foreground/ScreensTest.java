package su.zenlebex.client258_XanDriver.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.MainMenuFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.StatusPanelFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.DistrictsFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrderAskFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrderFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderWaitingClientFragment;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.PendingOrder;
import su.zenlebex.client258_XanDriver.model.Region;
import su.zenlebex.client258_XanDriver.service.RegionsCallback;

/**
 * The authorized screens, opened through the app's own navigation from the status panel, with the
 * service calls they make (the bound service is a {@link RecordingService}).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Application app;
    RecordingService fake;
    MainActivity activity;

    @Before
    public void configure() {
        app = RuntimeEnvironment.getApplication();
        LoaderRoutingTest.configure(app);
        fake = new RecordingService(app);
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    NavController inner() {
        Fragment panel = activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
        return ((NavHostFragment) panel.getChildFragmentManager().getPrimaryNavigationFragment()).getNavController();
    }

    static Order order(int id, int status) {
        Order order = new Order();
        order.setId(id);
        order.setStatus(status);
        return order;
    }

    @Test
    public void offeredOrderIsAcceptedWithTheFirstMinutesButton() {
        App.getPreferences(app).edit().putString("orderTimeChoose", "5,10,15").commit();
        Order offered = order(42, 1);
        fake.answers.put("getPendingOrder", new PendingOrder(offered, 1, System.currentTimeMillis() + 60000));
        fake.answers.put("getOrderAt", offered);
        start();

        Fragment top = activity.findTopFragment();
        assertTrue(String.valueOf(top), top instanceof OrderAskFragment);
        top.requireView().findViewById(R.id.timeButton1).performClick();
        assertTrue(fake.calls.toString(), fake.calls.contains("setTariff(5)"));
    }

    @Test
    public void orderScreenShowsTheStateChildForTheStatus() {
        fake.answers.put("getOrderAt", order(7, 3));
        start();
        Bundle args = new Bundle();
        args.putInt("orderId", 7);
        inner().navigate(R.id.orderFragment, args);
        idle();

        OrderFragment screen = (OrderFragment) activity.findTopFragment();
        Fragment child = screen.getChildFragmentManager().findFragmentById(R.id.orderContainer);
        assertTrue(String.valueOf(child), child instanceof OrderWaitingClientFragment);
    }

    @Test
    public void districtsGridShowsTheRegionsFromTheMainMenu() throws Exception {
        start();
        assertTrue(activity.findTopFragment() instanceof MainMenuFragment);
        activity.findTopFragment().requireView().findViewById(R.id.mainMenuDistrictsButton).performClick();
        idle();
        DistrictsFragment districts = (DistrictsFragment) activity.findTopFragment();

        // What the service hands its region listeners after "RGNSLST;North;South".
        Region north = new Region();
        north.id = 1;
        north.name = "North";
        Region south = new Region();
        south.id = 2;
        south.name = "South";
        ((RegionsCallback) fake.lastArgs.get("registerArticleListener")[0]).onRegionsLoaded(Arrays.asList(north, south));
        idle();

        GridView grid = districts.requireView().findViewById(R.id.regionsGrid);
        assertEquals(2, grid.getAdapter().getCount());
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        TextView title = grid.getChildAt(1).findViewById(R.id.regionItemTitleText);
        assertEquals("South", title.getText().toString());
    }

    @Test
    public void globalChatSendsTheChosenTemplate() {
        fake.answers.put("getPreferenceKeys", new ArrayList<>(Arrays.asList("On my way", "Arrived")));
        start();
        activity.findViewById(R.id.navigationMenuMessagingButton).performClick();
        idle();
        GlobalChatChannelFragment chat = (GlobalChatChannelFragment) activity.findTopFragment();

        chat.requireView().findViewById(R.id.selectTemplate).performClick();
        idle();
        Fragment dialog = chat.getChildFragmentManager().findFragmentByTag("templates");
        ListView templates = dialog.requireView().findViewById(R.id.templatesList);
        templates.performItemClick(templates.getAdapter().getView(1, null, templates), 1, 1);

        Object[] sent = fake.lastArgs.get("sendChatMessage");
        assertEquals("Arrived", ((ChatMessage) sent[1]).getText());
    }
}
