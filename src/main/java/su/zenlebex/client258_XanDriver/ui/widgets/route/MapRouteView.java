/*
 * Draws the order's route to scale on a bare view, with no map tiles underneath. The setters store
 * places and the car position and call invalidate, and onDraw rebuilds everything on each pass.
 * onDraw takes the route points from routePoints, fits their bounding box (car included) into the
 * view less a margin, and maps longitude to x and latitude to y. It then draws markers, the
 * connecting path and the car marker.
 */
package su.zenlebex.client258_XanDriver.ui.widgets.route;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.model.Place;

/**
 * The order's route drawn on a plain view: the points that have coordinates (source, waypoints,
 * destination) are joined by a line, scaled to fit the view, with north up; the car's position is
 * a marker with a short line showing its bearing.
 */
public class MapRouteView extends View {
    private Place src;
    private Place dst;
    private final List<Place> waypoints = new ArrayList<>();
    /**
     * Car position as {latitude, longitude, bearing in degrees}. It is null until setPosition is
     * first called, and clearRoute leaves it unchanged.
     */
    private double[] position;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint carPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are given in dp and multiplied by density, so 3 becomes 6 px at density 2.
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3 * density);
        linePaint.setColor(Color.rgb(0x1E, 0x7B, 0xD8));
        pointPaint.setColor(Color.rgb(0xE8, 0xA3, 0x17));
        carPaint.setColor(Color.rgb(0x2E, 0x8B, 0x57));
        carPaint.setStrokeWidth(2 * density);
    }

    public void clearRoute() {
        src = null;
        dst = null;
        waypoints.clear();
        invalidate();
    }

    public void setSrc(Place place) {
        src = place;
        invalidate();
    }

    public void setDst(Place place) {
        dst = place;
        invalidate();
    }

    public void setWaypoints(List<Place> points) {
        waypoints.clear();
        if (points != null) waypoints.addAll(points);
        invalidate();
    }

    public void setPosition(double lat, double lon, double bearing) {
        position = new double[]{lat, lon, bearing};
        invalidate();
    }

    /**
     * Route points with coordinates, in order, as {latitude, longitude}.
     */
    List<double[]> routePoints() {
        // Nulls go into this list and are dropped by the filter below, so an unset source or
        // destination only shortens the line.
        List<Place> places = new ArrayList<>();
        places.add(src);
        places.addAll(waypoints);
        places.add(dst);
        List<double[]> points = new ArrayList<>();
        for (Place place : places) {
            if (place != null && place.hasCoordinates()) {
                points.add(new double[]{place.getLatitude(), place.getLongitude()});
            }
        }
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<double[]> points = routePoints();
        List<double[]> all = new ArrayList<>(points);
        // The car's position counts toward the bounds so it stays inside the view, but the path
        // uses only the route points.
        if (position != null) all.add(position);
        if (all.isEmpty()) return;

        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (double[] p : all) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        // A degree of longitude shrinks with the cosine of the latitude.
        double lonScale = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // The floor keeps both spans above zero when all points coincide, so the divisions below
        // stay finite. For example, lat 55.0 to 55.1 and lon 37.0 to 37.2 give lonScale of about
        // 0.573, spanX of about 0.1146 and spanY of 0.1.
        double spanX = Math.max((maxLon - minLon) * lonScale, 1e-6);
        double spanY = Math.max(maxLat - minLat, 1e-6);
        float margin = 16 * getResources().getDisplayMetrics().density;
        float width = getWidth() - 2 * margin;
        float height = getHeight() - 2 * margin;
        // The smaller ratio fits both axes with one scale, so the shape is not stretched.
        // Continuing the example in a 1000×800 view at density 2 (margin 32, inner area 936×736),
        // scale is min(8168, 7360) = 7360.
        double scale = Math.min(width / spanX, height / spanY);
        // The offsets centre the scaled box on the axis that has room to spare: offsetX = 32 +
        // (936 − 843.5)/2 ≈ 78, and offsetY = 32 because the height is filled.
        float offsetX = margin + (float) (width - spanX * scale) / 2;
        float offsetY = margin + (float) (height - spanY * scale) / 2;

        Path path = new Path();
        float radius = margin / 3;
        for (int i = 0; i < points.size(); i++) {
            float x = offsetX + (float) ((points.get(i)[1] - minLon) * lonScale * scale);
            // Latitude is measured down from maxLat because screen y grows downward, which puts
            // north at the top.
            float y = offsetY + (float) ((maxLat - points.get(i)[0]) * scale);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            canvas.drawCircle(x, y, radius, pointPaint);
        }
        // The path is drawn after the markers, so the line lies over them.
        canvas.drawPath(path, linePaint);

        if (position != null) {
            float x = offsetX + (float) ((position[1] - minLon) * lonScale * scale);
            float y = offsetY + (float) ((maxLat - position[0]) * scale);
            double bearing = Math.toRadians(position[2]);
            canvas.drawCircle(x, y, radius * 1.5f, carPaint);
            // Bearing 0 points the line straight up and 90 points it to the right, one margin
            // long.
            canvas.drawLine(x, y, x + (float) Math.sin(bearing) * margin, y - (float) Math.cos(bearing) * margin, carPaint);
        }
    }
}
