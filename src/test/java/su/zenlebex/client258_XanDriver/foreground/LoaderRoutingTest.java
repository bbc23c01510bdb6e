package su.zenlebex.client258_XanDriver.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;

import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;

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

    /** The state of a driver who accepted the policy, entered the settings and granted everything. */
    static void configure(Application app) {
        App.getPreferences(app).edit()
                .putBoolean("privacyAccepted", true)
                .putString("mainServer", "127.0.0.1").putString("mainPort", "1050")
                .putString("login", "7").putString("password", "secret")
                .putBoolean("overlay_do_not_ask", true)
                .commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void privacyFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.id.privacyFragment, rootDestination(activity));
    }

    @Test
    public void noServerGoesToLoginThroughWelcome() {
        SharedPreferences prefs = App.getPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("privacyAccepted", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.id.loginFragment, rootDestination(activity));
    }

    @Test
    public void configuredGoesToStatusPanelOnceServiceIsBound() {
        Application app = RuntimeEnvironment.getApplication();
        configure(app);
        RecordingService fake = new RecordingService(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.id.statusPanelFragment, rootDestination(activity));
        assertTrue(fake.calls.toString(), fake.calls.contains("startNavigation()"));
    }
}
