package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

/**
 * A district with its count of cars and of free orders.
 */
public class Region extends ParcelableJsonObject {

    public static final Parcelable.Creator<Region> CREATOR = new ParcelableCreatorFactory<Region>().createCreator(Region.class);

    public Integer id;
    public String name;
    public int cars;
    public int freeOrders;
    public boolean highlighted;

    public boolean hasFree() {
        return freeOrders > 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("cars", cars);
            json.put("freeOrders", freeOrders);
            json.put("highlighted", highlighted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        if (json.has("id") && !json.isNull("id")) id = json.optInt("id");
        name = json.optString("name", name);
        cars = json.optInt("cars", cars);
        freeOrders = json.optInt("freeOrders", freeOrders);
        highlighted = json.optBoolean("highlighted", highlighted);
    }
}
