/*
 * Scales the red, green and blue channels of an ARGB color by a factor to darken or lighten it,
 * always keeping the alpha channel unchanged.
 */
package su.zenlebex.client258_XanDriver.util;

import android.graphics.Color;

public class ColorUtils {

    public static int darken(int color, double factor) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = darkenChannel(r, factor);
        g = darkenChannel(g, factor);
        b = darkenChannel(b, factor);

        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Subtracts factor times the channel, floored at 0 and truncated to int: 200 with factor 0.25
     * gives 150.
     */
    private static int darkenChannel(int color, double factor) {
        return (int) Math.max((color - (color * factor)), 0);
    }

    public static int lighten(int color, double factor) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = lightenChannel(r, factor);
        g = lightenChannel(g, factor);
        b = lightenChannel(b, factor);

        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Adds factor times the channel, capped at 255: 200 with factor 0.5 gives 300, stored as 255;
     * a channel of 0 stays 0 whatever the factor.
     */
    private static int lightenChannel(int color, double factor) {
        return (int) Math.min((color + (color * factor)), 255);
    }
}
