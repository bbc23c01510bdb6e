/*
 * Robolectric tests of PreferencesListFragment. Stored values are committed first, then open()
 * adds the fragment to a resumed activity and preferences are looked up by key. The tests check
 * summaries and which entries or groups were removed. open() has to come after the commits,
 * because the assertions expect the screen to reflect those values when the fragment is added.
 */
package su.zenlebex.client258_XanDriver.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences.PreferencesListFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private PreferencesListFragment open() {
        // The activity is taken to resumed so that commitNow can bring the fragment up at once.
        // The theme is set before the fragment inflates its preference views.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().start().resume().get();
        activity.setTheme(R.style.SkatTheme_Default);
        PreferencesListFragment fragment = new PreferencesListFragment();
        // commitNow adds the fragment synchronously, so findPreference works as soon as open()
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The settings screen shows every group and fills summaries from the stored values. */
    @Test
    public void settingsScreenShowsStoredValues() {
        // The values go straight into App.getPreferences() and are committed before open().
        App.getPreferences().edit().putString("theme", "light").putString("mainServer", "127.0.0.1").commit();
        PreferencesListFragment fragment = open();
        // The summary shows the entry label Light for the stored value light, not the raw value.
        // The server address is shown as stored.
        assertEquals("Light", fragment.findPreference("theme").getSummary().toString());
        assertEquals("127.0.0.1", fragment.findPreference("mainServer").getSummary().toString());
        // orderSound has no stored value, so its summary is expected to be the default_value
        // string.
        assertEquals(fragment.getString(R.string.default_value), fragment.findPreference("orderSound").getSummary().toString());
        PreferenceCategory interfaceCat = fragment.findPreference("interface_cat");
        // cfrmStartStop is looked up inside interface_cat, the same group from which the flags
        // test expects it to be removed.
        assertNotNull(interfaceCat.findPreference("cfrmStartStop"));
        assertNotNull(fragment.findPreference("connection2_cat"));
    }

    /** Server flags hide the confirmation switches and both connection groups. */
    @Test
    public void serverFlagsHideSettings() {
        // hide_confirmsettings is stored as the string 1 and hideConnectionInfo as a boolean. Each
        // flag removes its own set of entries.
        App.getPreferences().edit().putString("hide_confirmsettings", "1").putBoolean("hideConnectionInfo", true).commit();
        PreferencesListFragment fragment = open();
        PreferenceCategory interfaceCat = fragment.findPreference("interface_cat");
        assertNull(interfaceCat.findPreference("cfrmStartStop"));
        assertNull(interfaceCat.findPreference("cfrmTime"));
        assertNull(interfaceCat.findPreference("cfrmOnplace"));
        // Both connection groups are expected gone from the root, while theme, checked last,
        // stays.
        assertNull(fragment.findPreference("connection_cat"));
        assertNull(fragment.findPreference("connection2_cat"));
        assertNotNull(fragment.findPreference("theme"));
    }
}
