/*
 * Shows the settings screen inflated from root_preferences and keeps each entry's summary in step
 * with its stored value. List entries show their selected label, text entries show their text, and
 * sound entries show a ringtone title resolved through RingtoneManager. On create and on resume,
 * entries that stored flags ask to hide are removed from the tree. While resumed, the fragment
 * listens for preference changes: it refreshes the changed summary, resets the connection when
 * server, port or login values change, and rebuilds the settings destination through a deep-link
 * task stack when orientation, theme or locale change. Clicks on sound entries open
 * SoundPreferenceDialog instead of the default handling.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavDeepLinkBuilder;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.Objects;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;
import su.zenlebex.client258_XanDriver.foreground.BaseActivity;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.PreferencesUtil;

public class PreferencesListFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences sharedPreferences;
    /**
     * Key of the most recently clicked preference, written to the saved state and read back in
     * onCreate.
     */
    private String currentKey = null;

    /**
     * Placeholder-returning form of resolveRingtoneTitle, used for summaries so an entry always
     * gets readable text for off, default or unloadable sounds.
     */
    public static String getRingtoneTitle(Context context, String value) {
        return resolveRingtoneTitle(context, value, true);
    }

    /**
     * @param context a {@link Context} used to get the {@link Ringtone}'s title
     * @param value the stored sound preference value
     * @param silentIfNone whether placeholder texts are returned instead of {@code null}
     * @return the title of the ringtone indicated by the {@code value}.
     * If {@code value} is empty, equal to {@code "default"} or the ringtone can't be loaded,
     * returns {@code null} when {@code silentIfNone} is false, otherwise
     * {@code context.getString(R.string.no_sound)}, {@code context.getString(R.string.default_value)}
     * or "----" respectively.
     */
    public static String resolveRingtoneTitle(Context context, String value, boolean silentIfNone) {
        // An IllegalStateException anywhere in the lookup gives the same result as a ringtone that
        // fails to load.
        try {
            // нет значения
            // выключено
            if (CommonUtils.isEmpty(value))
                return silentIfNone ? context.getString(R.string.no_sound) : null;

            // установлено по умолчанию
            if (value.equals("default")) {
                return silentIfNone ? context.getString(R.string.default_value) : null;
            }

            // какой-то рингтон в системе.
            // получим данный рингтон из RingtoneManager
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(value));

            // если не вышло получить рингтон - то будет тишина
            if (null == ringtone) {
                CrashlyticsLogger.logDebug("PreferencesListFragment", "Ошибка загрузки рингтона " + value);
                return silentIfNone ? "----" : null;
            }

            // получим название рингтона
            try {
                // Any exception from getTitle maps to the same placeholder as a failed load.
                return ringtone.getTitle(context);
            } catch (Exception e) {
                return silentIfNone ? "----" : null;
            }
        } catch (IllegalStateException e) {
            return silentIfNone ? "----" : null;
        }
    }

    public static String getRingtoneSummary(Preference preference) {
        // An unset key falls back to "default", so a never-configured sound shows the
        // default_value text, while a stored empty string shows no_sound.
        String value = App.getPreferences(preference.getContext()).getString(preference.getKey(), "default");
        CrashlyticsLogger.logDebug("PreferencesListFragment", preference.getKey() + " ringtone value: '" + value + "'");

        return getRingtoneTitle(preference.getContext(), value);
    }

    /**
     * Recurses through PreferenceCategory children at any depth, so only leaf entries get
     * summaries. A nested group that is not a PreferenceCategory is passed to
     * updatePreferenceSummary as a single entry.
     */
    private void updatePreferenceGroup(Preference pref) {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory) pref;

            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                updatePreferenceGroup(cat.getPreference(i));
            }
        } else {
            updatePreferenceSummary(pref);
        }
    }

    private void updatePreferenceSummary(Preference pref) {
        // findPreference returns null for a changed key that has no entry on screen, for example
        // one removed by applyHiddenSettings.
        if (null == pref) {
            CrashlyticsLogger.logDebug("PreferencesListFragment", "Настройка не найдена. Игнорируем обновление описания");
            return;
        }

        try {
            if (pref instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) pref;
                try {
                    // getEntry gives the human-readable label that matches the stored value, not
                    // the raw value itself.
                    pref.setSummary(listPreference.getEntry());
                } catch (IllegalStateException ignored) {
                }
            } else if (pref instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) pref;
                // пароль в описании не показываем
                if (!pref.getKey().equals("password")) {
                    try {
                        pref.setSummary(editTextPreference.getText());
                    } catch (IllegalStateException ignored) {
                    }
                }
            } else if (pref.getKey().startsWith("sound:") || SoundPlayer.SOUND_KEYS.contains(pref.getKey())) {
                // This read only feeds the log line; getRingtoneSummary reads the value again
                // through the preference's context.
                final String value = sharedPreferences.getString(pref.getKey(), "default");
                CrashlyticsLogger.logDebug("PreferencesListFragment", pref.getKey() + " ringtone value: '" + value + "'");
                pref.setSummary(getRingtoneSummary(pref));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from both onCreate and onResume. Each removal is guarded by a findPreference null
     * check, so a repeated call skips entries that are already gone.
     */
    public void applyHiddenSettings() {
        try {
            PreferenceCategory confrmGroup = findPreference("interface_cat");

            // The confirmation flag is a string where only "1" hides the entries; a missing key
            // reads as "0".
            if (sharedPreferences.getString("hide_confirmsettings", "0").equals("1")) {
                if (null == confrmGroup)
                    return;

                CrashlyticsLogger.logDebug("PreferencesListFragment", "Hide confirmation settings");
                Preference p = findPreference("cfrmStartStop");
                if (null != p) {
                    confrmGroup.removePreference(p);
                }
                p = findPreference("cfrmTime");
                if (null != p) {
                    confrmGroup.removePreference(p);
                }
                p = findPreference("cfrmOnplace");
                if (null != p) {
                    confrmGroup.removePreference(p);
                }
            }
            if (sharedPreferences.getBoolean("hideConnectionInfo", false)) {
                CrashlyticsLogger.logDebug("PreferencesListFragment", "Hide connection settings");

                PreferenceScreen screen = findPreference("preferenceScreen");
                PreferenceCategory connectionCategory = findPreference("connection_cat");
                PreferenceCategory connection2Category = findPreference("connection2_cat");

                if (null == screen || null == connectionCategory)
                    return;

                screen.removePreference(connectionCategory);

                // connection2_cat is removed only after the screen and connection_cat were both
                // found.
                if (null == connection2Category)
                    return;

                screen.removePreference(connection2Category);
            }
        } catch (Exception e) {
            CrashlyticsLogger.logError("PreferencesListFragment", Objects.requireNonNull(e.getMessage()));
        }
    }

    protected void updateAllSummaries() {
        // Walks only the top-level children and delegates nesting to updatePreferenceGroup. Called
        // on resume as well, because changes made while paused arrive without a listener callback.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            updatePreferenceGroup(getPreferenceScreen().getPreference(i));
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Every click records its key, not only clicks on sound entries.
        currentKey = preference.getKey();
        if(currentKey.startsWith("sound:") || SoundPlayer.SOUND_KEYS.contains(currentKey)) {
            SoundPreferenceDialog.show(requireActivity().getSupportFragmentManager(), preference);
            // Returning true marks the click as handled, so the default preference handling does
            // not run for sound entries.
            return true;
        }
        else return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate because PreferenceFragmentCompat.onCreate calls
        // onCreatePreferences, whose updateAllSummaries reads sharedPreferences for sound entries.
        sharedPreferences = App.getPreferences();

        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, because the preference tree exists only once
        // onCreatePreferences has inflated it.
        applyHiddenSettings();

        if (savedInstanceState == null)
            return;

        currentKey = savedInstanceState.getString("currentKey", null);
    }

    @Override
    public void onPause() {
        // Unregistered before pausing and registered again in onResume, so change callbacks arrive
        // only while the screen is in the foreground.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On resume, entries are hidden first, then the listener is registered, and all summaries
        // are refreshed last so they reflect any changes made while the fragment was paused.
        applyHiddenSettings();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        updateAllSummaries();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("currentKey", currentKey);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        CrashlyticsLogger.logDebug("PreferencesListFragment", "preference changed: " + key);

        // Only the changed entry is refreshed; a key without an entry on screen is ignored inside
        // updatePreferenceSummary.
        updatePreferenceSummary(findPreference(key));

        if (key.equals("mainServer") || key.equals("mainPort")
                || key.equals("user") || key.equals("login")) {
            PreferencesUtil.resetConnection(requireContext());
        }

        if (key.equals("mainServer")) {
            SharedPreferences.Editor sharedPreferencesEditor = this.sharedPreferences.edit();

            // Putting null removes the "user" key, so changing the server also clears the stored
            // user. If a user value was stored, this write notifies the listener again with key
            // "user", which reaches the reset branch above.
            sharedPreferencesEditor.putString("user", null);
            sharedPreferencesEditor.apply();
        }

        if (key.equals("screen_orientation")
                || key.equals("theme")
                || key.equals("locale")) {
            FragmentActivity activity = getActivity();

            if (activity instanceof BaseActivity) {
                Bundle bundle = new Bundle();

                // The changed key travels as the "scrollTo" argument, so the rebuilt settings
                // screen can scroll back to the entry the user just changed (see onStart).
                bundle.putString("scrollTo", key);

                NavDeepLinkBuilder builder
                        = new NavDeepLinkBuilder(requireContext());
                builder.setGraph(R.navigation.main);
                builder.setDestination(R.id.preferencesFragment);
                builder.setArguments(bundle);
                TaskStackBuilder taskStack = builder.createTaskStackBuilder();

                ((BaseActivity) activity).startTaskStack(taskStack);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Fragment parent = getParentFragment();

        if (parent instanceof PreferencesFragment) {
            // The scroll target comes from the parent PreferencesFragment, which receives the
            // deep-link arguments built in onSharedPreferenceChanged.
            String scrollPrefKey = ((PreferencesFragment) parent).scrollTo;
            // A null or empty scrollTo means the list stays at the top.
            if (!CommonUtils.isEmpty(scrollPrefKey)) {
                scrollToPreference(scrollPrefKey);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Entries inflated from XML store their values through SharedPreferencesDataStore rather
        // than the manager's default SharedPreferences.
        getPreferenceManager().setPreferenceDataStore(new SharedPreferencesDataStore());
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
        // Summaries are filled right after inflation; the hidden-entry pass runs afterwards in
        // onCreate.
        updateAllSummaries();
    }
}
