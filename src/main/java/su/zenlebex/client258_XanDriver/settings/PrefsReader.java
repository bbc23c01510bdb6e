/*
 * Reads on/off settings that may be stored either as real booleans or as "1"/"0" strings.
 */
package su.zenlebex.client258_XanDriver.settings;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class PrefsReader {
    /**
     * Keys listed here are tried as booleans first; all other keys are read only as strings.
     */
    public static List<String> booleanKeys = new ArrayList<String>()
    {{
        add("cfrmStartStop");
        add("cfrmTime");
        add("cfrmOnplace");
        add("reserv_dontsend");
        add("order_sendregtime");
    }};

    /**
     * Считывание значения флага в настройках
     */
    public static boolean readFlag(SharedPreferences preferences, String key) {
        return readFlagWithDefault(preferences, key, false);
    }

    /**
     * Считывание значения флага в настройках
     */
    public static boolean readFlagWithDefault(
        SharedPreferences preferences, String key, boolean defaultValue
    ) {
        // getBoolean throws ClassCastException when the key holds a non-boolean value, and then
        // the string form is used.
        if (booleanKeys.contains(key)) {
            try {
                return preferences.getBoolean(key, defaultValue);
            } catch (ClassCastException e) {
                // not boolean value
            }
        }
        // Only "1" means true: with defaultValue true and no stored key, getString returns "1" and
        // gives true, while a stored "true" reads as false.
        return "1".equals(preferences.getString(key, defaultValue ? "1" : "0"));
    }
}
