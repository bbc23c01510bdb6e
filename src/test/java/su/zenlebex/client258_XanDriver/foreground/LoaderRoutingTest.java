package su.zenlebex.client258_XanDriver.foreground;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.service.ISkatService;
import su.zenlebex.client258_XanDriver.service.ServicePeer;
import su.zenlebex.client258_XanDriver.service.SkatService;

/**
 * The loader screen sends the driver to the first unfinished step: privacy, then the settings
 * (welcome → login), then, with everything set up and the service bound, the status panel.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderRoutingTest {

    static int rootDestination(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host.getNavController().getCurrentDestination().getId();
    }

    /**
     * The state of a driver who accepted the policy and granted everything, with the settings
     * pointing at a dispatch-server peer on 127.0.0.1: the real SkatService is started, logged in,
     * and handed to bindService as Android hands it (the host's part Robolectric doesn't do).
     */
    static ServicePeer configure(Application app, String... beforeSid) throws IOException {
        App.getPreferences(app).edit()
                .putBoolean("privacyAccepted", true)
                .putBoolean("overlay_do_not_ask", true)
                .commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        ServicePeer peer = new ServicePeer();
        ISkatService service = peer.login(beforeSid);
        peer.expect("$GETSMSTMPLTS");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SkatService.class), service.asBinder());
        return peer;
    }

    @Test
    public void privacyFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.id.privacyFragment, rootDestination(activity));
        // the policy text comes from a worker thread; it is shown before the test ends
        ServicePeer.await(() -> ((TextView) activity.findViewById(R.id.privacyText)).length() > 0);
    }

    @Test
    public void noServerGoesToLoginThroughWelcome() {
        SharedPreferences prefs = App.getPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("privacyAccepted", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.id.loginFragment, rootDestination(activity));
    }

    @Test
    public void configuredGoesToStatusPanelOnceServiceIsBound() throws Exception {
        ServicePeer peer = configure(RuntimeEnvironment.getApplication());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(R.id.statusPanelFragment, rootDestination(activity));
            // The panel's requestAssignedOrders: another $GETRESORDS2 after the one of the login.
            ServicePeer.await(() -> peer.received.stream().filter(line -> line.startsWith("$GETRESORDS2")).count() >= 2);
        } finally {
            peer.close();
        }
    }
}
