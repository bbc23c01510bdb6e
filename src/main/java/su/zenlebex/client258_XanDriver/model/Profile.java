/*
 * Holds a profile id, a distance and a city with a name and coordinates, kept in a final
 * ProfileData created with the object. It maps these to JSON, where the city fields sit in a
 * nested city object.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.ProfileData;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class Profile extends ParcelableJsonObject {

    public static final Parcelable.Creator<Profile> CREATOR = new ParcelableCreatorFactory<Profile>().createCreator(Profile.class);
    private final ProfileData data = new ProfileData();

    public Profile() {
    }

    /**
     * Delegates to fromJson, so a malformed object yields a profile with only the fields that were
     * read before the failure.
     */
    public Profile(JSONObject root) {
        this();
        fromJson(root);
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("id", data.id);
            Double distance = data.distance;
            // fromJson stores NaN when distance is missing, so skipping NaN here stops a round
            // trip from writing an invalid number.
            if (distance != null && !distance.isNaN()) {
                result.put("distance", distance);
            }
            JSONObject city = new JSONObject();
            city.put("name", data.cityName);
            city.put("latitude", data.latitude);
            city.put("longitude", data.longitude);
            result.put("city", city);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public void fromJson(JSONObject root) {
        try {
            // The id and the city object with its name, latitude and longitude are required:
            // getInt, getJSONObject and the other getters throw JSONException when a key is
            // missing, which ends the read at that point.
            data.id = root.getInt("id");
            data.distance = root.optDouble("distance");
            JSONObject jsonCity = root.getJSONObject("city");
            data.cityName = jsonCity.getString("name");
            data.latitude = jsonCity.getDouble("latitude");
            data.longitude = jsonCity.getDouble("longitude");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public String getCityName() {
        return data.cityName;
    }

    public Double getDistance() {
        return data.distance;
    }

    public Integer getId() {
        // A missing id reads as 0 rather than null.
        return data.id != null ? data.id : 0;
    }

    public Double getLatitude() {
        return data.latitude;
    }

    public Double getLongitude() {
        return data.longitude;
    }

    public void setDistance(Double value) {
        data.distance = value;
    }
}
