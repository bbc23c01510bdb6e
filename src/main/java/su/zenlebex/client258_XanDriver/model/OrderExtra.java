/*
 * Holds one extra attached to an order, stored in an OrderExtraData: its count, its pricing fields
 * and an optional link to the GlobalExtra it came from. computeTotal prices it against an order
 * amount and tax counters keyed by extra id, and stores the matching counter's total as ratePrice
 * along the way. toString shows either the stored total or the price parts. Equality and hashing
 * use only the extra id. JSON conversion writes nested Rate and GlobalExtra objects and reads them
 * back.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.OrderExtraData;
import su.zenlebex.client258_XanDriver.taxometr.counters.ExtraTaxCounter;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class OrderExtra extends ParcelableJsonObject {
    public OrderExtraData data;

    public OrderExtra() {
        data = new OrderExtraData();
    }

    public OrderExtra(JSONObject object) {
        data = new OrderExtraData();
        fromJson(object);
    }

    /**
     * Keeps the given data object itself, so changes made through this OrderExtra are seen by
     * anyone else holding that object.
     */
    public OrderExtra(OrderExtraData data) {
        this.data = data;
    }

    public void setCount(int count) {
        data.count = count;
    }

    public void setEnabled(boolean enabled) {
        data.enabled = enabled;
    }

    public void setExtraId(int extraId) {
        data.extraId = extraId;
    }

    /**
     * A null argument is ignored; otherwise shortName and name are overwritten with the global
     * extra's values.
     */
    public void setGlobalExtra(GlobalExtra globalExtra) {
        if (globalExtra == null) return;
        data.globalExtra = globalExtra;
        data.shortName = globalExtra.getShortName();
        data.name = globalExtra.getName();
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

    public void setRate(Rate rate) {
        data.rate = rate;
    }

    public void setRateId(Integer rateId) {
        data.rateId = rateId;
    }

    public void setRatePrice(BigDecimal orderExtraRatePrice) {
        data.ratePrice = orderExtraRatePrice;
    }

    public void setShortName(String shortName) {
        data.shortName = shortName;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        data.totalPrice = totalPrice;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", data.enabled);
            json.put("extra_id", data.extraId);
            json.put("count", data.count);
            json.put("price", data.price);
            json.put("price_percent", data.pricePercent);
            json.put("rate_id", data.rateId);
            json.put("rate", data.rate != null ? data.rate.toJson(): null);
            json.put("rate_price", data.ratePrice);
            json.put("total_price", data.totalPrice);
            json.put("shortName", data.shortName);
            json.put("name", data.name);
            json.put("globalExtra", data.globalExtra != null ? data.globalExtra.toJson() : null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // A key that is missing or holds a JSON null is skipped, and its field keeps its
            // default.
            if (json.has("enabled") && !json.isNull("enabled")) setEnabled(json.getBoolean("enabled"));
            if (json.has("extra_id") && !json.isNull("extra_id")) setExtraId(json.getInt("extra_id"));
            if (json.has("count") && !json.isNull("count")) setCount(json.getInt("count"));
            if (json.has("price") && !json.isNull("price")) setPrice(new BigDecimal(json.getString("price")));
            if (json.has("price_percent") && !json.isNull("price_percent")) setPricePercent(new BigDecimal(json.getString("price_percent")));
            if (json.has("rate_id") && !json.isNull("rate_id")) setRateId(json.getInt("rate_id"));
            if (json.has("rate") && !json.isNull("rate")) {
                Rate rate = new Rate();
                rate.fromJson(json.getJSONObject("rate"));
                setRate(rate);
            }
            if (json.has("rate_price") && !json.isNull("rate_price")) setRatePrice(new BigDecimal(json.getString("rate_price")));
            if (json.has("total_price") && !json.isNull("total_price")) setTotalPrice(new BigDecimal(json.getString("total_price")));
            if (json.has("shortName") && !json.isNull("shortName")) setShortName(json.getString("shortName"));
            if (json.has("name") && !json.isNull("name")) setName(json.getString("name"));
            // Read last, so a stored globalExtra overrides the shortName and name values read just
            // above.
            if (json.has("globalExtra") && !json.isNull("globalExtra")) {
                GlobalExtra globalExtra = new GlobalExtra();
                globalExtra.fromJson(json.getJSONObject("globalExtra"));
                setGlobalExtra(globalExtra);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two extras with the same extraId are equal whatever their counts or prices, so a HashSet or
     * a contains check treats them as one.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof OrderExtra && getExtraId() == ((OrderExtra) obj).getExtraId();
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, which keeps hashing consistent with it.
        return getExtraId();
    }

    /**
     * getPrice must be non-null, and so must orderAmount when a percent is set. Example: price 20,
     * percent 5, count 2 and order amount 300 give 5 × 2 × 300 / 100 = 30.00, so total is 50.00
     * before any rate price. The fixed price is added once, not multiplied by count.
     */
    public BigDecimal computeTotal(final BigDecimal orderAmount,
                                   final SparseArray<ExtraTaxCounter> extraTaxCounters) {
        BigDecimal total = getPrice();
        BigDecimal count = new BigDecimal(getCount());

        if (getPricePercent() != null) {
            BigDecimal price_percent = getPricePercent().multiply(count)
                    .multiply(orderAmount)
                    .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            total = total.add(price_percent);
        }

        // Linear scan for the counter keyed by this extraId. When one is found, its total
        // overwrites ratePrice. When none matches, ratePrice keeps any earlier value and is still
        // added below.
        for(int i = 0; i < extraTaxCounters.size(); i++) {
            int key = extraTaxCounters.keyAt(i);
            if (key == getExtraId()) {
                ExtraTaxCounter tax = extraTaxCounters.get(key);
                setRatePrice(tax.getTotal());
                break;
            }
        }

        if (getRatePrice() != null) {
            total = total.add(getRatePrice());
        }
        return total;
    }

    public int getCount() {
        return data.count;
    }

    public boolean isEnabled() {
        return data.enabled;
    }

    public int getExtraId() {
        return data.extraId;
    }

    public GlobalExtra getGlobalExtra() {
        return data.globalExtra;
    }

    public String getName() {
        return data.name;
    }

    public BigDecimal getPrice() {
        return data.price;
    }

    public BigDecimal getPricePercent() {
        return data.pricePercent;
    }

    public Rate getRate() {
        return data.rate;
    }

    public Integer getRateId() {
        return data.rateId;
    }

    public BigDecimal getRatePrice() {
        return data.ratePrice;
    }

    public String getShortName() {
        return data.shortName;
    }

    public BigDecimal getTotalPrice() {
        return data.totalPrice;
    }

    @Override
    public String toString() {
        // A non-zero totalPrice is returned alone. Otherwise the non-zero parts are joined with "
        // + ": price 20, percent 5 and rate price 12.345 give "20 + 5% + 12.35", with the rate
        // price rounded HALF_UP to two places. Nothing set gives "0".
        String result = "";

        if (getTotalPrice() != null && getTotalPrice().signum() != 0) {
            String totalPrice = String.format("%s", getTotalPrice().toString());
            if (!CommonUtils.isEmpty(totalPrice)) return totalPrice;
        }

        if (getPrice() != null && getPrice().signum() != 0) {
            result = getPrice().toString();
        }

        if (getPricePercent() != null && getPricePercent().signum() != 0) {
            String p = String.format("%s%%", getPricePercent().toString());
            result = CommonUtils.isEmpty(result) ? p : (result + " + " + p);
        }

        if (getRatePrice() != null && getRatePrice().signum() != 0) {
            String p = String.format("%s", getRatePrice().setScale(2, RoundingMode.HALF_UP).toString());
            result = CommonUtils.isEmpty(result) ? p : (result + " + " + p);
        }

        return CommonUtils.isEmpty(result) ? "0" : result;
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR field to rebuild an
     * OrderExtra from a Parcel.
     */
    public static final Parcelable.Creator<OrderExtra> CREATOR = new ParcelableCreatorFactory<OrderExtra>().createCreator(OrderExtra.class);
}
