/*
 * A PointF that also carries a double z value; coordinates pass through Float, so double inputs
 * lose precision.
 */
package su.zenlebex.client258_XanDriver.util;

import android.graphics.PointF;

public class GeoPoint extends PointF {
    public double z = 0D;
    /**
     * Stores the arguments as given, first into x, second into y.
     */
    public GeoPoint(double x, double y) {
        this.x = new Float(x);
        this.y = new Float(y);
    }

    /**
     * Stores longitude in x and latitude in y, as setLocation does.
     */
    public GeoPoint(double lat, double lon, double debug){
        this.x = new Float(lon);
        this.y = new Float(lat);
        this.z = debug;
    }

    /**
     * Longitude goes into x and latitude into y, matching the three-argument constructor.
     */
    public void setLocation(double lon, double lat, double debug) {
        this.x = new Float(lon);
        this.y = new Float(lat);
        this.z = debug;
    }
}
