package su.zenlebex.client258_XanDriver.foreground;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.MainMenuFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.DistrictsFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrderAskFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.OrderFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderConfirmedFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.state.OrderWaitingClientFragment;
import su.zenlebex.client258_XanDriver.service.ServicePeer;

/**
 * The authorized screens, opened through the app's own navigation from the status panel, with the
 * real SkatService bound and a dispatch-server peer on 127.0.0.1 answering it. The other screen
 * tests of this package use its start and awaitTop.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    ServicePeer peer;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    void start(String... beforeSid) throws Exception {
        peer = LoaderRoutingTest.configure(app, beforeSid);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ServicePeer.await(() -> activity.findTopFragment() instanceof MainMenuFragment);
    }

    @After
    public void close() throws Exception {
        if (peer != null) peer.close();
    }

    <T extends Fragment> T awaitTop(Class<T> type) {
        ServicePeer.await(() -> type.isInstance(activity.findTopFragment()));
        return type.cast(activity.findTopFragment());
    }

    Fragment stateChild() {
        Fragment top = activity.findTopFragment();
        return top instanceof OrderFragment ? top.getChildFragmentManager().findFragmentById(R.id.orderContainer) : null;
    }

    @Test
    public void offeredOrderIsAcceptedAndItsScreenFollowsTheStatus() throws Exception {
        App.getPreferences(app).edit().putString("orderTimeChoose", "5,10,15").commit();
        start();
        peer.send("$ORDJSON;{\"orderId\":42,\"attributes\":{\"status\":1,\"from\":\"Main st 1\"}}");
        awaitTop(OrderAskFragment.class).requireView().findViewById(R.id.timeButton1).performClick();
        peer.expect("$CFRM;42;5");

        peer.send("$ORDST;42;2");
        ServicePeer.await(() -> stateChild() instanceof OrderConfirmedFragment);
        peer.send("$ORDST;42;11");
        ServicePeer.await(() -> stateChild() instanceof OrderWaitingClientFragment);
    }

    @Test
    public void districtsGridIsFilledFromTheServersRegions() throws Exception {
        start("$RGNSLST;1,North;2,South");
        activity.findTopFragment().requireView().findViewById(R.id.mainMenuDistrictsButton).performClick();
        DistrictsFragment districts = awaitTop(DistrictsFragment.class);

        GridView grid = districts.requireView().findViewById(R.id.regionsGrid);
        ServicePeer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        TextView title = grid.getChildAt(1).findViewById(R.id.regionItemTitleText);
        assertEquals("South", title.getText().toString());
    }

    @Test
    public void globalChatSendsTheChosenTemplate() throws Exception {
        start("$SMSTMPLTS;On my way;Arrived");
        activity.findViewById(R.id.navigationMenuMessagingButton).performClick();
        GlobalChatChannelFragment chat = awaitTop(GlobalChatChannelFragment.class);

        chat.requireView().findViewById(R.id.selectTemplate).performClick();
        ServicePeer.await(() -> chat.getChildFragmentManager().findFragmentByTag("templates") != null);
        ListView templates = chat.getChildFragmentManager().findFragmentByTag("templates").requireView().findViewById(R.id.templatesList);
        templates.performItemClick(templates.getAdapter().getView(1, null, templates), 1, 1);
        ServicePeer.await(() -> peer.received.stream().anyMatch(line -> line.startsWith("$SMS;") && line.endsWith(";Arrived")));
    }
}
