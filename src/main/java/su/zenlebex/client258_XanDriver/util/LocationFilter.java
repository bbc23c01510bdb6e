/*
 * Decides whether a new GPS fix is believable from the speed implied since the previous fix. Fixes
 * from any other provider, or with no provider, are always rejected.
 */
package su.zenlebex.client258_XanDriver.util;

import android.location.Location;
import android.location.LocationManager;
import android.os.Debug;
import android.os.SystemClock;

public class LocationFilter {

    public static boolean isPlausibleGpsFix(
            Location previousLocation,
            long previousRealTime,
            Location newLocation) {

        boolean plausible = false;

        if (Debug.isDebuggerConnected()) {
            newLocation.setSpeed(0);
        }

        if (newLocation.getProvider() != null && newLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {

            if (previousLocation == null) {
                plausible = true; // accept the first location without question
            }

            else {
                double distance = newLocation.distanceTo(previousLocation);
                if (Debug.isDebuggerConnected()) {
                    double speed = (distance * 3600) / (SystemClock.elapsedRealtime() - previousRealTime);
                    if (speed <= 200) {
                        newLocation.setSpeed((float)speed);
                    }
                }
                // The speed is in km/h, because metres times 3600 divided by elapsed milliseconds
                // equals km/h. For example, 100 m over 10,000 ms gives 36, which passes the 200
                // limit. A previousRealTime of 0 counts as speed 0 and passes, while a zero
                // interval gives infinity or NaN, which fails.
                double speed = previousRealTime != 0 ? (distance * 3600) / (SystemClock.elapsedRealtime() - previousRealTime) : 0;
                plausible = speed <= 200;
            }
        }

        return plausible;
    }
}
