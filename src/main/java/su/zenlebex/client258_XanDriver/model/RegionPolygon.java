package su.zenlebex.client258_XanDriver.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The border of a district: {"id": 5, "points": [[lat, lon], ...]}.
 */
public class RegionPolygon {

    private final Integer id;
    private final double[] lats;
    private final double[] lons;

    public RegionPolygon(JSONObject json) throws JSONException {
        id = json.getInt("id");
        JSONArray points = json.getJSONArray("points");
        lats = new double[points.length()];
        lons = new double[points.length()];
        for (int i = 0; i < points.length(); i++) {
            lats[i] = points.getJSONArray(i).getDouble(0);
            lons[i] = points.getJSONArray(i).getDouble(1);
        }
    }

    public Integer getId() {
        return id;
    }

    /**
     * Ray casting: a point is inside when a ray from it crosses the border an odd number of times.
     */
    public boolean contains(double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = lats.length - 1; i < lats.length; j = i++) {
            if ((lats[i] > lat) != (lats[j] > lat)
                    && lon < (lons[j] - lons[i]) * (lat - lats[i]) / (lats[j] - lats[i]) + lons[i])
                inside = !inside;
        }
        return inside;
    }
}
