package su.zenlebex.client258_XanDriver.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;

/**
 * Theme attributes, and the theme chosen in the "theme" preference ("dark" by default).
 */
public class ThemeUtils {

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The colour lightened (lighter) or darkened by a fifth.
     */
    public static int getThemeColorAdjusted(Context context, int attr, boolean lighter) {
        int color = getThemeColor(context, attr);
        return lighter ? ColorUtils.lighten(color, 0.2) : ColorUtils.darken(color, 0.2);
    }

    /**
     * The colour of the chosen theme as CSS text, "#rrggbb".
     */
    public static String getThemeColor(int attr) {
        TypedValue value = new TypedValue();
        getSystemTheme().resolveAttribute(attr, value, true);
        return String.format("#%06x", value.data & 0xffffff);
    }

    /**
     * A dimension in pixels, or in scaled pixels (sp) when inSp.
     */
    public static float getDimension(Context context, int attr, boolean inSp) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        float px = value.getDimension(context.getResources().getDisplayMetrics());
        return inSp ? px / context.getResources().getDisplayMetrics().scaledDensity : px;
    }

    public static int getThemeResource(Context context) {
        return "dark".equals(App.getPreferences(context).getString("theme", "dark"))
                ? R.style.SkatTheme_Default : R.style.SkatTheme_Light;
    }

    /**
     * The theme chosen in the settings, on the application's resources.
     */
    public static Resources.Theme getSystemTheme() {
        Resources.Theme theme = App.getAppContext().getResources().newTheme();
        theme.applyStyle(getThemeResource(App.getAppContext()), true);
        return theme;
    }

    /**
     * 1 for a light theme, 0 for a dark one.
     */
    public static int getThemeMode(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0 ? 1 : 0;
    }
}
