/*
 * Backs AndroidX preference screens with the app's shared preferences from App.getPreferences, so
 * values edited there go into the store the rest of the app reads. Reads pass the key and default
 * straight through, and each write opens an editor and commits synchronously.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.preference.PreferenceDataStore;

import java.util.Set;

import su.zenlebex.client258_XanDriver.App;

public class SharedPreferencesDataStore extends PreferenceDataStore {
    /**
     * Obtained once, when the data store is constructed.
     */
    SharedPreferences prefs = App.getPreferences();

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    @Override
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue) {
        return prefs.getStringSet(key, defValue);
    }

    /**
     * commit() writes to disk before returning, on the calling thread; the annotation silences the
     * lint suggestion to use apply() instead. The other put methods follow the same pattern.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void putStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).commit();
    }
}
