/*
 * Extends android.graphics.Point with an integer-coordinate constructor and a squared-distance
 * helper.
 */
package su.zenlebex.client258_XanDriver.util;

public class Point extends android.graphics.Point {
    public Point(){

    }

    public Point(int x, int y){
        super();
        this.x = x;
        this.y = y;
    }

    /**
     * Skips the square root: (0,0) to (3,4) gives 25, which is enough for comparing distances.
     */
    public double distanceSquared(android.graphics.Point p2) {
        double dx = p2.x - x;
        double dy = p2.y - y;
        return dx * dx + dy * dy;
    }
}
