/*
 * Keeps the application context in a static field when the process starts, so code without a
 * context at hand can reach the default shared preferences through the no-argument getPreferences.
 */
package su.zenlebex.client258_XanDriver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Приложение: общий контекст и общие настройки приложения
 */
public class App extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getPreferences() fails with a NullPointerException if called before
        // onCreate.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SharedPreferences getPreferences() {
        return getPreferences(appContext);
    }
}
