package su.zenlebex.client258_XanDriver.util;

import android.content.Context;

import su.zenlebex.client258_XanDriver.R;

public class AppNames {

    /**
     * The app's name, used as the title of its notifications.
     */
    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }
}
