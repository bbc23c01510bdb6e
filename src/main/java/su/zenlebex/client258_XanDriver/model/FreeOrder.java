/*
 * Holds one order record, filled either from a pipe-separated line by parse or from JSON by
 * fromJson, and written back out by toJson. parse splits the line, unescapes each field, then
 * reads fields by position. Only the first four fields are required. The extras field is matched
 * against the supplied GlobalExtra list: matches are added to extras and their short names are
 * appended to comment. updateDistance works out dist from lat and lon, so it gives a result only
 * after coordinates have been set.
 */
package su.zenlebex.client258_XanDriver.model;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class FreeOrder extends ParcelableJsonObject {
    public Integer id;
    public Integer regionId;
    public String margin;
    public String discount;
    public String amount;
    public String src;
    public String dst;
    public String comment;
    public String name;
    /**
     * Zero in both lat and lon is treated by updateDistance as "no coordinates", and it is also
     * the value left when the line carries none.
     */
    public float lat = 0f;
    public float lon = 0f;
    public float dist = 0f;
    public String regtime;
    public String service;
    /**
     * Null means no color was given or the color text could not be parsed; otherwise this holds
     * the packed int from Color.parseColor.
     */
    public Integer foregroundColor = null;
    public Integer backgroundColor = null;
    public ArrayList<GlobalExtra> extras = new ArrayList<>();
    public String counterparty;
    public boolean abandoned;

    /**
     * Needs at least four fields: fewer throws ArrayIndexOutOfBoundsException when src is read,
     * and a non-numeric id or region id throws NumberFormatException. Later fields are read only
     * when the array reaches them.
     */
    public void parse(String str, List<GlobalExtra> globalExtras) {
        // String.split drops trailing empty fields, so a line ending in empty values yields a
        // shorter array. That is why every field from index 4 on is checked against arg1.length.
        String[] arg1 = str.split("\\|");

        // replace all escape symbols
        for (int ai = 0; ai < arg1.length; ai++) {
            // Escapes are undone only after the split, so an escaped pipe inside a field is not
            // taken as a separator.
            arg1[ai] = arg1[ai].replace("\\u007C", "|");
            arg1[ai] = arg1[ai].replace("\\u003B", ";");
        }

        CrashlyticsLogger.logDebug("FreeOrder", "Создаем свободный заказ по строке " + str + " кол-во параметров: " + arg1.length + " " + Arrays.toString(arg1));

        /* structure:
            1:id
            2:region_id
            3:cost,
            4:src,
            5:dst,
            6:info,
            7:name,
            8:point_a_lat,
            9:point_a_lon,
            10:order_date,
            11:serv_list,
            12:distance,
            13:foreground color,
            14:background color,
            15:counts of extras,
            16:counterparty,
            17:isAbandoned
         */

        id = Integer.parseInt(arg1[0]);
        regionId = Integer.parseInt(arg1[1]);

        // "150+20" gives amount "150" and margin "20". "150-10+20" first yields margin "20" and
        // "150-10", then amount "150" and discount "10". "150+20-10" leaves margin as "20-10", and
        // discount stays unset because the minus is no longer in amount.
        String amount = arg1[2];
        // get additional margin with marker '+'
        if (amount.contains("+")) {
            String[] _am = amount.split("\\+");
            margin = _am[1];
            amount = _am[0];
        }

        // get discount with marker '-'
        if (amount.contains("-")) {
            String[] _am = amount.split("-");
            amount = _am[0];
            discount = _am[1];
        }

        this.amount = amount;

        src = arg1[3];
        dst = (arg1.length > 4) ? arg1[4] : "";
        comment = (arg1.length > 5) ? arg1[5] : "";
        name = (arg1.length > 6) ? arg1[6] : "";

        // coordinates may be missing
        if (arg1.length > 7){
            // With exactly eight fields, lat is parsed and then arg1[8] throws; the catch absorbs
            // it, so lon keeps its previous value. A non-numeric value is handled the same way.
            try {
                lat = Float.parseFloat(arg1[7]);
                lon = Float.parseFloat(arg1[8]);
            } catch (Exception e) {
                CrashlyticsLogger.logDebug("FreeOrder", "FreeOrderModel empty lat lon");
            }
        }

        regtime = (arg1.length > 9) ? arg1[9] : "";
        service = (arg1.length > 10) ? arg1[10] : "";

        // the distance field is only parsed, not stored
        if (arg1.length > 11) {
            // A non-numeric value here still throws NumberFormatException, which ends parse before
            // colors, extras, counterparty and the abandoned flag are read.
            Double.parseDouble(arg1[11]);
        }

        // Reset on each call, so re-parsing a line without a color gives null instead of the old
        // color. Color.parseColor throws IllegalArgumentException on text it does not know, and
        // that also leaves null.
        foregroundColor = null;
        // set foreground color
        if (arg1.length > 12 && !CommonUtils.isEmpty(arg1[12])) {
            try {
                foregroundColor = Color.parseColor(arg1[12]);
            } catch (Exception ignore) {}
        }

        // set background color
        backgroundColor = null;
        if (arg1.length > 13 && !CommonUtils.isEmpty(arg1[13])) {
            try {
                backgroundColor = Color.parseColor(arg1[13]);
            } catch (Exception ignore) {}
        }

        if (arg1.length > 14) {
            try {
                List<String> names = new ArrayList<>();
                SparseIntArray tds = new SparseIntArray();
                // Items are comma-separated "idxcount" pairs, e.g. "5x2,7x1" maps id 5 to 2 and id
                // 7 to 1. An empty item between commas is skipped. A malformed pair jumps to the
                // catch, so nothing is appended to comment.
                for(String s: arg1[14].split(",")) {
                    if (!s.isEmpty()) {
                        String[] ss = s.split("x");
                        tds.append(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]));
                    }
                }
                // Walks the global list rather than the pairs, so names follow global-list order
                // and ids not in globalExtras are ignored. SparseIntArray.get returns 0 for an id
                // that has no pair.
                for(GlobalExtra ge: globalExtras) {
                    // getId returns Object; an id that is not an Integer throws
                    // ClassCastException. That exception is caught below, after earlier matches
                    // have already been added to extras.
                    int count = tds.get((Integer) ge.getId());
                    if (count > 0) {
                        // parse only appends to extras and never clears it.
                        extras.add(ge);
                    }

                    if (count == 1) {
                        names.add(ge.getShortName());
                    } else if (count > 1) {
                        // With short name "A" and count 3 this adds "A x3"; a count of 1 adds just
                        // "A".
                        names.add(String.format(Locale.ENGLISH, "%s x%d", ge.getShortName(), count));
                    }
                }

            // The joined names are added after a space, so comment grows on every parse call that
            // reaches this line.
            comment = comment + String.format(" %s", CommonUtils.join(names, ", "));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // set counterparty
        if (arg1.length > 15) {
            counterparty = arg1[15];
        }

        // set isAbandoned
        if (arg1.length > 16 && !CommonUtils.isEmpty(arg1[16])) {
            // Only the exact, case-sensitive text "True" sets true; any other non-empty value sets
            // false. An empty or missing field leaves the flag unchanged.
            abandoned = arg1[16].equals("True");
        }
    }

    /**
     * When shouldParse is false, str and globalExtras are ignored and every field keeps its
     * default.
     */
    public FreeOrder(String str, boolean shouldParse, List<GlobalExtra> globalExtras) {
        if (!shouldParse) {
            return;
        }
        parse(str, globalExtras);
    }

    public FreeOrder() {
        //stub
    }

    /**
     * Passes str to the inherited fromJsonString; parse is not used on this path.
     */
    public FreeOrder(String str) {
        fromJsonString(str);
    }

    public boolean isAbandoned() {
        return abandoned;
    }

    public void setAbandoned(boolean abandoned) {
        this.abandoned = abandoned;
    }

    public float getDist() {
        return dist;
    }

    public void setDist(float dist) {
        this.dist = dist;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(Integer color) {
        this.foregroundColor = color;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Integer color) {
        this.backgroundColor = color;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public void updateDistance(Location from){
        // Skipped when from is null or both coordinates are exactly 0, and dist then keeps its
        // previous value. Location.distanceTo gives the distance in meters as a float.
        if (from != null && !(lat == 0 && lon == 0)) {
            Location to = new Location("");
            to.setLatitude(lat);
            to.setLongitude(lon);
            setDist(from.distanceTo(to));
        }
    }

    public void setRegtime(String regtime) {
        this.regtime = regtime;
    }

    public String getService() {
        return service;
    }

    public String getAmount() {
        return amount;
    }

    public String getCounterparty() {
        return counterparty;
    }

    public void setCounterparty(String counterparty) {
        this.counterparty = counterparty;
    }

    public String getRegtime() {
        return regtime;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR field to rebuild a
     * FreeOrder from a Parcel.
     */
    public static final Parcelable.Creator<FreeOrder> CREATOR = new ParcelableCreatorFactory<FreeOrder>().createCreator(FreeOrder.class);

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("region_id", regionId);
            json.put("margin", margin);
            json.put("discount", discount);
            json.put("amount", amount);
            json.put("src", src);
            json.put("dst", dst);
            json.put("comment", comment);
            json.put("name", name);
            json.put("lat", lat);
            json.put("lon", lon);
            json.put("dist", dist);
            json.put("regtime", regtime);
            json.put("service", service);
            json.put("backgroundColor", backgroundColor);
            json.put("foregroundColor", foregroundColor);
            json.put("counterparty", counterparty);
            json.put("isAbandoned", abandoned);
            JSONArray jsonExtras = new JSONArray();
            for (GlobalExtra extra : extras) {
                jsonExtras.put(extra.toJson());
            }
            json.put("extras", jsonExtras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // A JSONException, such as a non-numeric id, stops reading at that key; fields set before
        // it stay set.
        try {
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (json.has("region_id") && !json.isNull("region_id")) {
                setRegionId(json.getInt("region_id"));
            }
            if (json.has("margin") && !json.isNull("margin")) {
                setMargin(json.getString("margin"));
            }
            if (json.has("discount") && !json.isNull("discount")) {
                setDiscount(json.getString("discount"));
            }
            if (json.has("amount") && !json.isNull("amount")) {
                setAmount(json.getString("amount"));
            }
            if (json.has("src") && !json.isNull("src")) {
                setSrc(json.getString("src"));
            }
            if (json.has("dst") && !json.isNull("dst")) {
                setDst(json.getString("dst"));
            }
            if (json.has("comment") && !json.isNull("comment")) {
                setComment(json.getString("comment"));
            }
            if (json.has("name") && !json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (json.has("lat") && !json.isNull("lat")) {
                setLat((float) json.getDouble("lat"));
            }
            if (json.has("lon") && !json.isNull("lon")) {
                setLon((float) json.getDouble("lon"));
            }
            if (json.has("dist") && !json.isNull("dist")) {
                setDist((float) json.getDouble("dist"));
            }
            if (json.has("regtime") && !json.isNull("regtime")) {
                setRegtime(json.getString("regtime"));
            }
            if (json.has("service") && !json.isNull("service")) {
                setService(json.getString("service"));
            }
            if (json.has("backgroundColor") && !json.isNull("backgroundColor")) {
                // Colors round-trip as the packed int that Color.parseColor produced during parse.
                setBackgroundColor(json.getInt("backgroundColor"));
            }
            if (json.has("foregroundColor") && !json.isNull("foregroundColor")) {
                setForegroundColor(json.getInt("foregroundColor"));
            }
            if (json.has("counterparty") && !json.isNull("counterparty")) {
                setCounterparty(json.getString("counterparty"));
            }
            if (json.has("isAbandoned") && !json.isNull("isAbandoned")) {
                setAbandoned(json.getBoolean("isAbandoned"));
            }
            if (json.has("extras") && !json.isNull("extras")) {
                JSONArray jsonExtras = json.getJSONArray("extras");
                extras.clear();
                for (int i = 0; i < jsonExtras.length(); i++) {
                    extras.add(new GlobalExtra(jsonExtras.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
