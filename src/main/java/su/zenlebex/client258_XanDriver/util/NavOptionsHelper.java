/*
 * Builds Navigation options that use the app's four default transition animations and can also
 * trim the back stack.
 */
package su.zenlebex.client258_XanDriver.util;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.NavBackStackEntry;

import su.zenlebex.client258_XanDriver.R;

public class NavOptionsHelper {

    public static NavOptions defaultNavOptions() {
        return defaultOptionsBuilder().build();
    }

    public static NavOptions.Builder defaultOptionsBuilder() {
        return new NavOptions.Builder()
                .setEnterAnim(R.anim.default_enter_anim)
                .setExitAnim(R.anim.default_exit_anim)
                .setPopEnterAnim(R.anim.default_pop_enter_anim)
                .setPopExitAnim(R.anim.default_pop_exit_anim);
    }

    public static NavOptions optionsFor(final NavController navController) {
        NavBackStackEntry navBackEntry = navController.getPreviousBackStackEntry();
        if (navBackEntry == null) {
            return defaultNavOptions();
        }
        NavOptions.Builder navBuilder = defaultOptionsBuilder();
        int backNavId = navBackEntry.getDestination().getId();
        // Pops up to the previous entry but keeps it, so the current destination is replaced. With
        // stack A, B, navigating to C gives A, C. With no previous entry, only the animations
        // apply.
        navBuilder = navBuilder.setPopUpTo(backNavId, false);
        return navBuilder.build();
    }
}
