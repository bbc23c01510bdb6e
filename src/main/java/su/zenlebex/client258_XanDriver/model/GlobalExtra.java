/*
 * Wraps an ExtraRecord held in the inherited data field, exposes its fields through getters and
 * setters, and converts it to and from JSON. isAvailableForQueue filters by queue and access text.
 * formatPrice builds a display string from price, percent and rate. toOrderExtra turns this object
 * into an OrderExtra with count 1 that keeps a reference back to it.
 */
package su.zenlebex.client258_XanDriver.model;

import android.content.Context;
import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.model.data.ExtraRecord;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class GlobalExtra extends Model<ExtraRecord> {

    public GlobalExtra() {
        data = new ExtraRecord();
    }

    public GlobalExtra(ExtraRecord record) {
        this.data = record;
    }

    /**
     * Starts from a new ExtraRecord, so keys missing from object leave that record's defaults.
     */
    public GlobalExtra(JSONObject object) {
        data = new ExtraRecord();
        fromJson(object);
    }

    public String getShortName() {
        return data.shortName;
    }

    /**
     * True when the extra has no queue, or the same non-null queue as queueId, and access contains
     * "all" or "driver" as a substring. An extra with queue 3 and access "client,driver" passes
     * for 3 but fails for 4 or null. With no queue it passes for any queueId.
     */
    public boolean isAvailableForQueue(Integer queueId) {
        return ((getQueueId() != null && queueId != null && getQueueId().equals(queueId))
                || (getQueueId() == null))
                && !CommonUtils.isEmpty(getAccess())
                && (getAccess().contains("all") || getAccess().contains("driver"));
    }

    public void setAccess(String access) {
        data.access = access;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        data.allowMultiple = allowMultiple;
    }

    public void setDefault(boolean aDefault) {
        data.isDefault = aDefault;
    }

    /**
     * Returns the same value it stores.
     */
    public String setIconColor(String iconColor) {
        data.iconColor = iconColor;
        return iconColor;
    }

    public void setIconName(String iconName) {
        data.iconName = iconName;
    }

    public void setId(int id) {
        data.id = id;
    }

    public void setMaxValue(Integer maxValue) {
        data.maxValue = maxValue;
    }

    public void setName(String name) {
        data.name = name;
    }

    public void setPrice(BigDecimal price) {
        data.price = price;
    }

    public void setPricePercent(BigDecimal pricePercent) {
        data.pricePercent = pricePercent;
    }

    public void setQueueId(Integer queueId) {
        data.queueId = queueId;
    }

    public void setRate(Rate rate) {
        data.rate = rate;
    }

    public void setRateId(Integer rateId) {
        data.rateId = rateId;
    }

    public void setShortName(String shortName) {
        data.shortName = shortName;
    }

    /**
     * Joins the non-zero parts with " + ": price, then percent with a % sign, then the Rate's
     * description, or "#" plus a non-zero rate id when there is no Rate. Price 50, percent 10 and
     * rate id 7 give "50 + 10% + #7". All parts absent or zero give "0". BigDecimal.toString keeps
     * the scale, so 50.00 prints as "50.00".
     */
    public String formatPrice(Context context) {
        String result = "";

        if (getPrice() != null && getPrice().signum() != 0) {
            result = getPrice().toString();
        }

        if (getPricePercent() != null && getPricePercent().signum() != 0) {
            String p = String.format("%s%%", getPricePercent().toString());
            result = CommonUtils.isEmpty(result) ? p : (result + " + " + p);
        }

        // A loaded Rate takes precedence; the rate id is shown only when no Rate is set.
        if (data.rate != null) {
            result = CommonUtils.isEmpty(result) ? data.rate.getPriceDescription(context) : (result + " + " + data.rate.getPriceDescription(context));
        } else if (getRateId() != null && getRateId() != 0) {
            String p = String.format("#%s", getRateId().toString());
            result = CommonUtils.isEmpty(result) ? p : (result + " + " + p);
        }

        return CommonUtils.isEmpty(result) ? "0" : result;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", data.id);
            json.put("name", data.name);
            json.put("short_name", data.shortName);
            json.put("price", data.price);
            json.put("price_percent", data.pricePercent);
            json.put("rate_id", data.rateId);
            json.put("queue_id", data.queueId);
            json.put("default", data.isDefault);
            json.put("access", data.access);
            json.put("allow_multiple", data.allowMultiple);
            json.put("max_value", data.maxValue);
            json.put("icon_name", data.iconName);
            json.put("icon_color", data.iconColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // Keys are read in order. Any exception, such as a price that is not a valid number, stops
        // at that key and keeps earlier fields. Prices go through getString, which also turns a
        // numeric JSON value into text before BigDecimal reads it.
        try {
            if (json.has("id") && !json.isNull("id")) setId(json.getInt("id"));
            if (json.has("name") && !json.isNull("name")) setName(json.getString("name"));
            if (json.has("short_name") && !json.isNull("short_name")) setShortName(json.getString("short_name"));
            if (json.has("price") && !json.isNull("price")) setPrice(new BigDecimal(json.getString("price")));
            if (json.has("price_percent") && !json.isNull("price_percent")) setPricePercent(new BigDecimal(json.getString("price_percent")));
            if (json.has("rate_id") && !json.isNull("rate_id")) setRateId(json.getInt("rate_id"));
            if (json.has("rate") && !json.isNull("rate")) {
                Rate rate = new Rate();
                rate.fromJson(json.getJSONObject("rate"));
                setRate(rate);
            }
            if (json.has("queue_id") && !json.isNull("queue_id")) setQueueId(json.getInt("queue_id"));
            if (json.has("default") && !json.isNull("default")) setDefault(json.getBoolean("default"));
            if (json.has("access") && !json.isNull("access")) setAccess(json.getString("access"));
            if (json.has("allow_multiple") && !json.isNull("allow_multiple")) setAllowMultiple(json.getBoolean("allow_multiple"));
            if (json.has("max_value") && !json.isNull("max_value")) setMaxValue(json.getInt("max_value"));
            if (json.has("icon_name") && !json.isNull("icon_name")) setIconName(json.getString("icon_name"));
            if (json.has("icon_color") && !json.isNull("icon_color")) setIconColor(json.getString("icon_color"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAccess() {
        return data.access;
    }

    public boolean isAllowMultiple() {
        return data.allowMultiple;
    }

    public boolean isDefault() {
        return data.isDefault;
    }

    public String getIconColor() {
        // Falls back to white (#ffffff) when no color is stored.
        return data.iconColor == null || data.iconColor.isEmpty() ? "#ffffff": data.iconColor;
    }

    public String getIconName() {
        return data.iconName;
    }

    public String getName() {
        return data.name;
    }

    /**
     * Builds one unit: count 1 and the price fields copied over, and setGlobalExtra also copies
     * shortName and name from this object. The cast requires data's id to be an Integer.
     */
    public OrderExtra toOrderExtra() {
        OrderExtra orderExtra = new OrderExtra();
        orderExtra.setExtraId((Integer) getId());
        orderExtra.setCount(1);
        orderExtra.setPrice(getPrice());
        orderExtra.setPricePercent(getPricePercent());
        orderExtra.setRateId(getRateId());
        if (getRate() != null) orderExtra.setRate(getRate());
        orderExtra.setGlobalExtra(this);
        return orderExtra;
    }

    @Override
    public String toString() {
        // Uses the application context, so the text matches formatPrice.
        return formatPrice(App.getAppContext());
    }

    public BigDecimal getPrice() {
        return data.price;
    }

    public BigDecimal getPricePercent() {
        return data.pricePercent;
    }

    public Integer getQueueId() {
        return data.queueId;
    }

    public Rate getRate() {
        return data.rate;
    }

    public Integer getRateId() {
        return data.rateId;
    }

    public static final Parcelable.Creator<GlobalExtra> CREATOR = new ParcelableCreatorFactory<GlobalExtra>().createCreator(GlobalExtra.class);
}
