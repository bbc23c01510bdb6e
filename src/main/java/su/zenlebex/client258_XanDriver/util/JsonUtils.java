/*
 * Turns org.json trees into plain Java maps and lists, recursing through convert for nested
 * objects and arrays. Strings, numbers and booleans pass through unchanged.
 */
package su.zenlebex.client258_XanDriver.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtils {

    /**
     * The object as nested maps and lists, as templates read them. JSON null becomes null.
     */
    public static Map<String, Object> toTemplateData(JSONObject json) throws JSONException {
        // A HashMap keeps no key order, so the JSON object's key order is lost.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, convert(json.get(key)));
        }
        return map;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject)
            return toTemplateData((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            // Array elements keep their order and are converted one by one, so nested arrays
            // become nested lists.
            for (int i = 0; i < array.length(); i++)
                list.add(convert(array.get(i)));
            return list;
        }
        // JSONObject.NULL is matched by identity and becomes Java null, in objects and arrays
        // alike.
        return value == JSONObject.NULL ? null : value;
    }
}
