/*
 * Drives the settings screen while the service is logged in, and checks that the service logs in
 * again as soon as connection settings change. openSettings reaches the screen from the main menu
 * and keeps its fragment in screen. type and downloadCode both work on that fragment: type changes
 * one text preference, and downloadCode submits a code through the download dialog. The peer that
 * configure returns is shared by every test and closed after each one.
 */
package su.zenlebex.client258_XanDriver.foreground;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.MainMenuFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.PreferencesListFragment;
import su.zenlebex.client258_XanDriver.service.ServicePeer;
import su.zenlebex.client258_XanDriver.util.CryptoUtils;

/**
 * Connection settings changed on the settings screen, opened from the status panel's menu while the
 * real SkatService is logged in to a dispatch-server peer on 127.0.0.1: the service logs in again
 * with them at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {
    final Application app = RuntimeEnvironment.getApplication();
    ServicePeer peer;
    PreferencesFragment screen;

    @Before
    public void openSettings() throws Exception {
        // Returns only after configure has logged the service in and consumed its $GETSMSTMPLTS,
        // so the next packets each test expects are the re-logins its own changes cause.
        peer = LoaderRoutingTest.configure(app);
        // a theme stored before: the screen's first store of its default recreates the activity
        App.getPreferences(app).edit().putString("theme", "dark").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Routing ends after setup returns, so the test polls until the main menu is on top before
        // clicking its settings button.
        ServicePeer.await(() -> activity.findTopFragment() instanceof MainMenuFragment);
        activity.findViewById(R.id.navigationMenuSettingsButton).performClick();
        ServicePeer.await(() -> activity.findTopFragment() instanceof PreferencesFragment);
        // Kept for type and downloadCode, which look up the inner preference list and the download
        // button through it.
        screen = (PreferencesFragment) activity.findTopFragment();
        // SharedPreferences holds its listeners weakly: the service's must outlive a collection
        System.gc();
    }

    @After
    public void close() throws Exception {
        // Closes the dispatch peer opened by configure, so the next test starts with its own.
        peer.close();
    }

    void type(String key, String value) {
        // The preferences live in a child fragment under R.id.settings, not in the screen fragment
        // itself; an unknown key leaves preference null and fails on the next line.
        PreferencesListFragment list = (PreferencesListFragment) screen.getChildFragmentManager().findFragmentById(R.id.settings);
        EditTextPreference preference = list.findPreference(key);
        // what the preference's edit dialog does on OK
        if (preference.callChangeListener(value)) preference.setText(value);
    }

    @Test
    public void correctedPasswordLogsInAtOnce() {
        // A wrong password first: the service answers the preference change with a login carrying
        // it, and the peer rejects it with notlogin.
        type("password", "wrong");
        peer.expect("$LGN;7;wrong;");
        peer.send("$ERR;notlogin;Wrong login or password");
        // Correcting the password alone must trigger a fresh $LGN; the login 7 stays the one
        // configure set up.
        type("password", "secret2");
        peer.expect("$LGN;7;secret2;");
        peer.send("$SID;2");
        // The session id 2 from $SID showing up as the stored "sid" proves the second login went
        // through.
        ServicePeer.await(() -> "2".equals(App.getPreferences().getString("sid", null)));
    }

    /**
     * Clicks the screen's download button, types the code into the dialog's text field and presses
     * its positive button.
     */
    void downloadCode(String code) {
        screen.requireView().findViewById(R.id.download).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadedCodeAppliesItsSettingsAndLogsIn() throws Exception {
        // the settings server: a code's file holds the settings encrypted as the app decrypts them
        String json = "{\"server\":\"127.0.0.1\",\"port\":\"" + App.getPreferences().getString("mainPort", "")
                + "\",\"login\":\"8\",\"password\":\"secret8\"}";
        // The JSON carries the peer's own mainPort, so the applied settings still reach the same
        // peer, only with login 8.
        byte[] settings = Base64.getEncoder().encode(CryptoUtils.getInstance().getEncryptCipher().doFinal(json.getBytes(StandardCharsets.UTF_8)));
        // Port 0 lets the system choose a free port, which is read back below for settingsUrl.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; HttpServer answers any other, such as /nosuch, with 404, and
        // the test relies on CODE8 being fetched here.
        http.createContext("/code8", ex -> {
            ex.sendResponseHeaders(200, settings.length);
            ex.getResponseBody().write(settings);
            ex.close();
        });
        http.start();
        // The base under which a code's file is looked up.
        App.getPreferences().edit().putString("settingsUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/").commit();
        try {
            // An unknown code must end in the load-error toast and leave the login unchanged.
            downloadCode("nosuch");
            ServicePeer.await(() -> ShadowToast.showedToast(app.getString(R.string.settings_load_error)));
            downloadCode("CODE8");
            peer.expect("$LGN;8;secret8;");
        } finally {
            // Stopped even when a wait above fails, so the port does not stay bound for later
            // tests.
            http.stop(0);
        }
    }
}
