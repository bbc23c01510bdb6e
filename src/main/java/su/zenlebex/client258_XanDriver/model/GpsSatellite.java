/*
 * Wraps GpsSatelliteData, built either empty or from the platform's GpsSatellite, and copies its
 * id, used-in-fix flag and signal-to-noise ratio to and from JSON under matching keys.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.GpsSatelliteData;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class GpsSatellite extends Model<GpsSatelliteData> {
    public static final Parcelable.Creator<GpsSatellite> CREATOR = new ParcelableCreatorFactory<GpsSatellite>().createCreator(GpsSatellite.class);

    public GpsSatellite() {
        data = new GpsSatelliteData();
    }

    public GpsSatellite(android.location.GpsSatellite entity) {
        data = new GpsSatelliteData(entity);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The id here comes from data.getId(), while getSatelliteId reads the id field
            // directly. The float ratio is widened to double here and narrowed back in fromJson.
            // put throws JSONException for a NaN ratio, and that is caught.
            json.put("id", data.getId());
            json.put("usedInFix", data.usedInFix);
            json.put("signalToNoiseRatio", data.signalToNoiseRatio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // Keys that are missing or null keep the values the constructor set; a JSONException
            // stops at that key.
            if (json.has("id") && !json.isNull("id")) setId(json.getInt("id"));
            if (json.has("usedInFix") && !json.isNull("usedInFix")) setUsedInFix(json.getBoolean("usedInFix"));
            if (json.has("signalToNoiseRatio") && !json.isNull("signalToNoiseRatio")) setSignalToNoiseRatio((float) json.getDouble("signalToNoiseRatio"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Integer getSatelliteId() {
        return data.id;
    }

    public float getSignalToNoiseRatio() {
        return data.signalToNoiseRatio;
    }

    public boolean isUsedInFix() {
        return data.usedInFix;
    }

    public void setId(int id) {
        data.id = id;
    }

    public void setSignalToNoiseRatio(float signalToNoiseRatio) {
        data.signalToNoiseRatio = signalToNoiseRatio;
    }

    public void setUsedInFix(boolean usedInFix) {
        data.usedInFix = usedInFix;
    }
}
