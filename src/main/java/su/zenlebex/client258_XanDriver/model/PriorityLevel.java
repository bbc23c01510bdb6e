/*
 * Describes a priority level with a name, a numeric value and background and foreground colour
 * strings, held in a public PriorityLevelData and converted to and from JSON under the keys name,
 * value, bgcolor and fgcolor. The data id is neither read nor written by the JSON methods, yet
 * isEmpty checks it.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.PriorityLevelData;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class PriorityLevel extends ParcelableJsonObject {

    public static final Parcelable.Creator<PriorityLevel> CREATOR = new ParcelableCreatorFactory<PriorityLevel>().createCreator(PriorityLevel.class);
    public PriorityLevelData data;

    public PriorityLevel() {
        data = new PriorityLevelData();
    }

    public PriorityLevel(PriorityLevelData data) {
        this.data = data;
    }

    @Override
    public JSONObject toJson() {
        JSONObject l_obj_JSON = new JSONObject();
        try {
            l_obj_JSON.put("name", getName());
            // A NaN or infinite value makes put throw JSONException, which is only printed and
            // leaves bgcolor and fgcolor out of the result.
            l_obj_JSON.put("value", getValue());
            l_obj_JSON.put("bgcolor", getBgColor());
            l_obj_JSON.put("fgcolor", getFgColor());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return l_obj_JSON;
    }

    @Override
    public void fromJson(JSONObject root) {
        // Absent or null keys keep their current values, so a level can be updated from a partial
        // object.
        try {
            if (root.has("name") && !root.isNull("name"))
                setName(root.getString("name"));
            if (root.has("value") && !root.isNull("value"))
                setValue(root.getDouble("value"));
            if (root.has("bgcolor") && !root.isNull("bgcolor"))
                setBgColor(root.getString("bgcolor"));
            if (root.has("fgcolor") && !root.isNull("fgcolor"))
                setFgColor(root.getString("fgcolor"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public String getBgColor() {
        return data.bgColor;
    }

    public String getFgColor() {
        return data.fgColor;
    }

    public String getName() {
        return data.name;
    }

    public double getValue() {
        return data.value;
    }

    /**
     * A set id marks the level as non-empty even without a name; without an id, emptiness depends
     * on the name alone, as judged by CommonUtils.isEmpty.
     */
    public boolean isEmpty() {
        //noinspection SimplifiableIfStatement
        if (data.id != null)
            return false;
        return CommonUtils.isEmpty(data.name);
    }

    public void setBgColor(String value) {
        data.bgColor = value;
    }

    public void setFgColor(String value) {
        data.fgColor = value;
    }

    public void setName(String value) {
        data.name = value;
    }

    public void setValue(double value) {
        data.value = value;
    }
}
