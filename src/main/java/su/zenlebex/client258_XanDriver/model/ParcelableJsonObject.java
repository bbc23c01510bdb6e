package su.zenlebex.client258_XanDriver.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model that travels as its JSON text: writeToParcel writes toJson() as one string, and
 * ParcelableCreatorFactory reads it back through fromJsonString.
 */
public abstract class ParcelableJsonObject implements Parcelable {

    public abstract JSONObject toJson();

    public abstract void fromJson(JSONObject json);

    /**
     * Text that is not a JSON object is logged and leaves the fields as they are.
     */
    public void fromJsonString(String json) {
        try {
            fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }
}
