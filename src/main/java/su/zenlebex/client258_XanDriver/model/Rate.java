/*
 * Wraps a RateData record with the tariff values the taximeter prices by, and moves it to and from
 * JSON. toJson writes every field under its own key, and fromJson reads the keys back while
 * keeping the current values for absent keys. Money values are BigDecimal built from text, while
 * counts and times are int or double. Two rates are equal when their non-null ids match. The has-
 * and is- checks decide whether a part of the price applies before its getter is used.
 */
package su.zenlebex.client258_XanDriver.model;

import android.content.Context;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.RateData;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

/**
 * Tariff: fare, minimum price, markup and the prices the taximeter counts by.
 */
public class Rate extends Model<RateData> {

    /**
     * Creator built by the shared factory for Rate.class, used to read a Rate back from a Parcel.
     */
    public static final Parcelable.Creator<Rate> CREATOR = new ParcelableCreatorFactory<Rate>().createCreator(Rate.class);

    /**
     * Starts from an empty record so fromJson can fill it key by key.
     */
    public Rate() {
        data = new RateData();
    }

    /**
     * Shares the given record instead of copying it, so setters here also change the caller's
     * record.
     */
    public Rate(RateData data) {
        this.data = data;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException is only logged; the keys put before it stay in the result and the later
        // ones are missing.
        try {
            json.put("id", data.id);
            json.put("name", data.name);
            json.put("fare", data.fare);
            json.put("fixed", data.fixed);
            json.put("fixedPrice", data.fixedPrice);
            json.put("minPrice", data.minPrice);
            json.put("relativeMarkup", data.relativeMarkup);
            json.put("markupPercent", data.markupPercent);
            json.put("standPercent", data.standPercent);
            json.put("gradationStep", data.gradationStep);
            // The step lists go out as JSON arrays, which fromJson reads back through decimals.
            json.put("distanceSteps", new JSONArray(data.distanceSteps));
            json.put("distanceStepPrices", new JSONArray(data.distanceStepPrices));
            json.put("freeDistance", data.freeDistance);
            json.put("distanceLimit", data.distanceLimit);
            json.put("distancePrice", data.distancePrice);
            json.put("overLimitDistancePrice", data.overLimitDistancePrice);
            json.put("freeStandMinutes", data.freeStandMinutes);
            json.put("standPrice", data.standPrice);
            json.put("timeInterval", data.timeInterval);
            json.put("freeTimeIntervals", data.freeTimeIntervals);
            json.put("timePrice", data.timePrice);
            json.put("waitPrice", data.waitPrice);
            json.put("waitResetThreshold", data.waitResetThreshold);
            json.put("freeWaitTime", data.freeWaitTime);
            json.put("waitMinutes", data.waitMinutes);
            json.put("freeTimeoutMinutes", data.freeTimeoutMinutes);
            json.put("baseAmount", data.baseAmount);
            json.put("minAmount", data.minAmount);
            json.put("speedLimit", data.speedLimit);
            json.put("available", data.available);
            json.put("hidden", data.hidden);
            json.put("custom", data.custom);
            json.put("standingTariff", data.standingTariff);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Keys that are absent keep the current values. The id may carry a discount and a markup
     * after the number ("7-5%+10"); only the number is the tariff id.
     */
    @Override
    public void fromJson(JSONObject json) {
        try {
            // The split cuts at the first '-', '+' or '_': "7-5%+10" gives "7", so the id is 7,
            // and "12" stays 12. An id that is not a number is logged and the old id stays.
            if (json.has("id") && !json.isNull("id"))
                data.id = Integer.valueOf(json.getString("id").split("[-+_]")[0].trim());
        } catch (NumberFormatException | JSONException e) {
            e.printStackTrace();
        }
        data.name = json.optString("name", data.name);
        data.fare = decimal(json, "fare", data.fare);
        data.fixed = json.optBoolean("fixed", data.fixed);
        data.fixedPrice = decimal(json, "fixedPrice", data.fixedPrice);
        data.minPrice = decimal(json, "minPrice", data.minPrice);
        data.relativeMarkup = decimal(json, "relativeMarkup", data.relativeMarkup);
        data.markupPercent = json.optDouble("markupPercent", data.markupPercent);
        data.standPercent = json.optDouble("standPercent", data.standPercent);
        data.gradationStep = decimal(json, "gradationStep", data.gradationStep);
        data.distanceSteps = decimals(json, "distanceSteps", data.distanceSteps);
        data.distanceStepPrices = decimals(json, "distanceStepPrices", data.distanceStepPrices);
        data.freeDistance = json.optDouble("freeDistance", data.freeDistance);
        data.distanceLimit = json.optDouble("distanceLimit", data.distanceLimit);
        data.distancePrice = decimal(json, "distancePrice", data.distancePrice);
        data.overLimitDistancePrice = decimal(json, "overLimitDistancePrice", data.overLimitDistancePrice);
        data.freeStandMinutes = json.optDouble("freeStandMinutes", data.freeStandMinutes);
        data.standPrice = decimal(json, "standPrice", data.standPrice);
        data.timeInterval = json.optDouble("timeInterval", data.timeInterval);
        data.freeTimeIntervals = json.optDouble("freeTimeIntervals", data.freeTimeIntervals);
        data.timePrice = decimal(json, "timePrice", data.timePrice);
        data.waitPrice = decimal(json, "waitPrice", data.waitPrice);
        data.waitResetThreshold = json.optDouble("waitResetThreshold", data.waitResetThreshold);
        data.freeWaitTime = json.optInt("freeWaitTime", data.freeWaitTime);
        data.waitMinutes = json.optInt("waitMinutes", data.waitMinutes);
        data.freeTimeoutMinutes = json.optInt("freeTimeoutMinutes", data.freeTimeoutMinutes);
        data.baseAmount = decimal(json, "baseAmount", data.baseAmount);
        data.minAmount = decimal(json, "minAmount", data.minAmount);
        data.speedLimit = json.optDouble("speedLimit", data.speedLimit);
        data.available = json.optBoolean("available", data.available);
        data.hidden = json.optBoolean("hidden", data.hidden);
        data.custom = json.optBoolean("custom", data.custom);
        data.standingTariff = json.optBoolean("standingTariff", data.standingTariff);
    }

    /**
     * A key set to JSON null keeps the current value, like an absent key. A present value is
     * parsed from its text form rather than read as a double, and text that is not a number throws
     * NumberFormatException out of fromJson.
     */
    private static BigDecimal decimal(JSONObject json, String key, BigDecimal current) {
        return json.has(key) && !json.isNull(key) ? new BigDecimal(json.optString(key)) : current;
    }

    /**
     * A missing key, or one that is not an array, keeps the current list. Otherwise a new list
     * replaces it, built element by element from their text, so [1, 2.5] gives 1 and 2.5.
     */
    private static ArrayList<BigDecimal> decimals(JSONObject json, String key, ArrayList<BigDecimal> current) {
        JSONArray array = json.optJSONArray(key);
        if (array == null)
            return current;
        ArrayList<BigDecimal> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            result.add(new BigDecimal(array.optString(i)));
        return result;
    }

    /**
     * Equal tariffs have the same id.
     */
    @Override
    public boolean equals(Object obj) {
        // Needs a non-null id on this rate, so a rate without an id equals nothing, not even
        // itself.
        return obj instanceof Rate && data.id != null && data.id.equals(((Rate) obj).data.id);
    }

    @Override
    public Integer getId() {
        return data.id;
    }

    public String getName() {
        return data.name;
    }

    public BigDecimal getFare() {
        return data.fare;
    }

    public void setFare(BigDecimal fare) {
        data.fare = fare;
    }

    /**
     * Any non-null fare counts here, zero included, unlike hasMinPrice, which needs a positive
     * value.
     */
    public boolean hasFixedFare() {
        return data.fare != null;
    }

    /**
     * Only a positive minimum counts; null, zero or a negative value means there is no minimum.
     */
    public boolean hasMinPrice() {
        return data.minPrice != null && data.minPrice.signum() > 0;
    }

    public BigDecimal getMinPrice() {
        return data.minPrice;
    }

    /**
     * Any non-zero markup counts, a negative one included.
     */
    public boolean hasRelativeMarkup() {
        return data.relativeMarkup != null && data.relativeMarkup.signum() != 0;
    }

    /**
     * A fraction: 0.1 is 10%.
     */
    public BigDecimal getRelativeMarkup() {
        return data.relativeMarkup;
    }

    public double getMarkupPercent() {
        return data.markupPercent;
    }

    public double getStandPercent() {
        return data.standPercent;
    }

    /**
     * The fixed price of a fixed tariff, else the distance price per km.
     */
    public String getPriceDescription(Context context) {
        // Returns the bare number as plain text, so 150 rather than 1.5E+2, with no currency; the
        // context is not used.
        return isFixed() ? getFixedPrice().toPlainString() : getDistancePrice().toPlainString();
    }

    public boolean isFixed() {
        return data.fixed;
    }

    public BigDecimal getFixedPrice() {
        return data.fixedPrice;
    }

    /**
     * Only a positive step enables gradation, and applyGradation should be called only then, since
     * a null step fails and a zero step divides by zero.
     */
    public boolean isGradationEnabled() {
        return data.gradationStep != null && data.gradationStep.signum() > 0;
    }

    public BigDecimal getGradationStep() {
        return data.gradationStep;
    }

    /**
     * Rounds the price up to a whole number of gradation steps: step 10 turns 123 into 130.
     */
    public BigDecimal applyGradation(BigDecimal price) {
        // Divides with scale 0 rounding up, then multiplies back: with step 25, 101 / 25 = 4.04
        // rounds up to 5, and 5 × 25 = 125; 100 stays 100.
        return price.divide(data.gradationStep, 0, RoundingMode.UP).multiply(data.gradationStep);
    }

    public int getDistanceStepCount() {
        return data.distanceSteps.size();
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change the rate.
     */
    public ArrayList<BigDecimal> getDistanceSteps() {
        return data.distanceSteps;
    }

    public List<BigDecimal> getDistanceStepPrices() {
        return data.distanceStepPrices;
    }

    public double getFreeDistance() {
        return data.freeDistance;
    }

    public double getDistanceLimit() {
        return data.distanceLimit;
    }

    public BigDecimal getDistancePrice() {
        return data.distancePrice;
    }

    public BigDecimal getOverLimitDistancePrice() {
        return data.overLimitDistancePrice;
    }

    public double getFreeStandMinutes() {
        return data.freeStandMinutes;
    }

    public BigDecimal getStandPrice() {
        return data.standPrice;
    }

    public double getTimeInterval() {
        return data.timeInterval;
    }

    public double getFreeTimeIntervals() {
        return data.freeTimeIntervals;
    }

    public BigDecimal getTimePrice() {
        return data.timePrice;
    }

    public BigDecimal getWaitPrice() {
        return data.waitPrice;
    }

    public double getWaitResetThreshold() {
        return data.waitResetThreshold;
    }

    public int getFreeWaitTime() {
        return data.freeWaitTime;
    }

    public int getWaitMinutes() {
        return data.waitMinutes;
    }

    public int getFreeTimeoutMinutes() {
        return data.freeTimeoutMinutes;
    }

    public BigDecimal getBaseAmount() {
        return data.baseAmount;
    }

    public BigDecimal getMinAmount() {
        return data.minAmount;
    }

    public double getSpeedLimit() {
        return data.speedLimit;
    }

    public boolean isAvailable() {
        return data.available;
    }

    public boolean isHidden() {
        return data.hidden;
    }

    /**
     * The tariff as the taximeter knows it: orders carry a wrapper over the same record.
     */
    public Rate getOriginal() {
        return this;
    }

    public boolean isCustom() {
        return data.custom;
    }

    public boolean isStandingTariff() {
        return data.standingTariff;
    }

    public void setStandingTariff(Rate standing) {
        // Keeps only the other rate's record; null clears it.
        data.standingRate = standing != null ? standing.data : null;
    }
}
