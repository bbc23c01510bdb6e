/*
 * Opens the settings screen through the drawer of a ScreensTest session and checks two settings. A
 * custom order sound must be stored and then played for an incoming offer. A theme change must
 * recreate the activity with the new theme. openSettings prepares the stored theme and the service
 * binding, starts the session, and returns the inner preference list once it is attached.
 */
package su.zenlebex.client258_XanDriver.foreground;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.PreferencesListFragment;
import su.zenlebex.client258_XanDriver.service.ServicePeer;
import su.zenlebex.client258_XanDriver.util.ThemeUtils;

/** The settings screen, opened from the drawer of the logged-in app. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Used as a helper: its start, awaitTop, peer and controller drive these tests.
     */
    final ScreensTest screens = new ScreensTest();

    @After
    public void close() throws Exception {
        screens.close();
    }

    /** The settings screen of a driver with the dark theme stored, the service handed over as on a device. */
    PreferencesListFragment openSettings() throws Exception {
        // The theme test starts from dark, which it reads back as mode 0.
        App.getPreferences(screens.app).edit().putString("theme", "dark").commit();
        // With this off, unbinding does not deliver onServiceDisconnected, so unbinding behaves as
        // on a device.
        shadowOf(screens.app).setUnbindServiceCallsOnServiceDisconnected(false);
        screens.start();
        screens.activity.findViewById(R.id.navigationMenuSettingsButton).performClick();
        PreferencesFragment settings = screens.awaitTop(PreferencesFragment.class);
        // The list is a child fragment attached after the screen itself, so it is awaited on its
        // own.
        ServicePeer.await(() -> settings.getChildFragmentManager().findFragmentById(R.id.settings) != null);
        return (PreferencesListFragment) settings.getChildFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void chosenSoundIsStoredAndPlayedForTheNextOffer() throws Exception {
        // Every media source reports a 100 ms duration and no preparation delay, so the shadow
        // player accepts any Uri.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        openSettings().findPreference("orderSound").performClick();
        ServicePeer.await(() -> screens.activity.getSupportFragmentManager().findFragmentByTag("SoundPreferenceDialog") != null);
        Fragment dialog = screens.activity.getSupportFragmentManager().findFragmentByTag("SoundPreferenceDialog");
        View view = dialog.requireView();
        view.findViewById(R.id.customRadioButton).performClick();
        // Choosing custom and then its button starts the system sound picker for result.
        view.findViewById(R.id.customButton).performClick();
        // the system's sound picker answers with the driver's choice
        ShadowActivity host = shadowOf(screens.activity);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // OK stores the picked Uri as the preference's value.
        view.findViewById(R.id.okButton).performClick();
        assertEquals(tone.toString(), App.getPreferences().getString("orderSound", null));

        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records every MediaPlayer the app creates from here on, whatever thread creates it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        screens.peer.send("$ORDJSON;{\"orderId\":42,\"attributes\":{\"status\":1}}");
        // The status-1 offer must play a player whose source is the chosen tone.
        ServicePeer.await(() -> players.stream().anyMatch(player -> tone.equals(shadowOf(player).getSourceUri())));
    }

    @Test
    public void chosenThemeRecreatesTheActivityWithIt() throws Exception {
        ListPreference theme = openSettings().findPreference("theme");
        MainActivity dark = screens.controller.get();
        assertEquals(0, ThemeUtils.getThemeMode(dark.getTheme()));
        // what the theme list's dialog does on a choice
        if (theme.callChangeListener("light")) theme.setValue("light");
        // Recreation replaces the controller's activity, so a different instance signals that it
        // happened.
        ServicePeer.await(() -> screens.controller.get() != dark);
        // Light must come back as mode 1.
        assertEquals(1, ThemeUtils.getThemeMode(screens.controller.get().getTheme()));
    }
}
