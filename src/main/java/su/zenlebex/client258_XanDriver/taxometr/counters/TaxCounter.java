/*
 * Holds one tariff's running meter (distance, stand time, total time and wait time) and turns it
 * into money with the static calc functions, driven by the Rate. Callers grow the counters through
 * addDistance and the inc methods. The get*Amount methods pass the current values to the calc
 * functions, and getTotal sums the distance, stand and time amounts. Subclasses change the result
 * by overriding those getters. toDisplayJson, toPrintJson and renderTemplate build invoice output
 * from the same getters, while toJson and fromJson save and restore the raw counters and the rate.
 */
package su.zenlebex.client258_XanDriver.taxometr.counters;

import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.ParcelableJsonObject;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.JsonUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class TaxCounter extends ParcelableJsonObject {

    public static final Parcelable.Creator<TaxCounter> CREATOR = new ParcelableCreatorFactory<>().createCreator(TaxCounter.class);

    /**
     * Fourteen significant digits with half-up rounding, used for the divisions and the markup
     * below.
     */
    protected static final MathContext mathContext = new MathContext( 14, RoundingMode.HALF_UP );
    public Rate rate;
    public boolean enabled = false;
    /**
     * Meters; getDistanceAmount truncates it to whole meters.
     */
    public double distance = 0; //текущее пройденное расстояние в счетчике
    public int standTime = 0; //текущее время простоя в счетчике
    public int totalTime = 0; //текущее прошедшее время в счетчике
    /**
     * Counted by incWaitTime but not part of getTotal; it is priced only by getWaitAmount.
     */
    public int waitTime = 0;
    public int sortKey = 0;

    public TaxCounter(Order order, Rate rate, int sortKey){
        this.rate = rate;
        this.sortKey = sortKey;
    }


    protected JSONObject toPrintJson(){
        // Reuses the display values and reformats them for print. A distance of 1500 m becomes
        // "1.50", stand and total times go through formatDuration, and the amount gets two
        // decimals.
        JSONObject result = toDisplayJson();
        try {

            result.put("name", getRateName() );
            result.put("dist", String.format( Locale.ENGLISH, "%.2f", result.getDouble("dist") /1000.0 ) );
            result.put("stand", CommonUtils.formatDuration( result.getInt("stand") ) );
            result.put("time", CommonUtils.formatDuration( result.getInt("time") ) );
            result.put("amount", String.format( Locale.ENGLISH, "%.2f",  result.getDouble("amount")) );
        } catch (JSONException e) {
            logCounterError( rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return result;
    }

    // Intentionally does nothing.
    public static void logCounterError(Rate rate, String s) {
    }

    public String describe(){
        return String.format("Rate: %s, dist %.2f, standtime %d(%d), alltime %d(%d)", rate.getName(), distance, standTime, standTime/60,  totalTime, totalTime/60);
    }

    public JSONObject toDisplayJson(){
        JSONObject json = new JSONObject();

        try {
            // Raw counters stay numeric here because toPrintJson reads them back with getDouble
            // and getInt.
            json.put("stand", standTime );
            json.put("standAmount", String.format(Locale.ENGLISH, "%.2f", getStandAmount()));
            json.put("time", totalTime );
            json.put("timeAmount", String.format(Locale.ENGLISH, "%.2f", getTimeAmount()));
            json.put("dist", distance);
            json.put("distAmount", String.format(Locale.ENGLISH, "%.2f", getDistanceAmount()));
            json.put("amount", getTotal());
            json.put("sort", sortKey);
        } catch (JSONException e) {
            logCounterError( rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }

        return json;
    }

    public BigDecimal getTotal(){
        // Calls the overridable amount getters, so a subclass changes the total by overriding any
        // of them.
        return getDistanceAmount().add(getStandAmount()).add(getTimeAmount());
    }

    public Rate getRate(){
        return rate;
    }

    public String getRateName() {
        return rate.getName();
    }


      public int incTotalTime() {
        return ++totalTime;
    }

    public double addDistance( double meters ){
        distance += meters;
        return distance;
    }

    public String getTotalTimeText(){
        return CommonUtils.formatDuration(totalTime);
    }

    public String getStandTimeText(){
        return CommonUtils.formatDuration(standTime);
    }

    public String getWaitTimeText(){
        return CommonUtils.formatDuration(waitTime);
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null rate is left out; fromJson then keeps whatever rate the object already has.
            if(rate!=null)jsonObject.put("rate", rate.toJson());
            jsonObject.put("dist", distance);
            jsonObject.put("standTime", standTime);
            jsonObject.put("totalTime", totalTime);
            jsonObject.put("waitTime", waitTime);
            jsonObject.put("sortKey", sortKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void fromJson(JSONObject json) {
        // Only keys that are present overwrite fields. An exception stops reading at that key,
        // leaving earlier fields set and later ones unchanged.
        try {
            if(json.has("rate")){
                Rate r = new Rate();
                r.fromJson(json.getJSONObject("rate"));
                rate = r;
            }
            if(json.has("dist")){
                distance = json.getDouble("dist");
            }
            if(json.has("standTime")){
                standTime = json.getInt("standTime");
            }
            if(json.has("totalTime")){
                totalTime = json.getInt("totalTime");
            }
            if(json.has("waitTime")){
                waitTime = json.getInt("waitTime");
            }
            if (json.has("sortKey")) {
                sortKey = json.getInt("sortKey");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TaxCounter(JSONObject json) {
        // fromJson is virtual, so a subclass override runs here before the subclass's own field
        // initializers.
        fromJson(json);
    }

    public static BigDecimal calcDistanceAmount( int distanceMeter, Rate rate ) {
        // Meters become kilometers at three decimals, truncating.
        BigDecimal dist = BigDecimal.valueOf( distanceMeter ).divide(BigDecimal.valueOf(1000), 3, RoundingMode.DOWN );
        BigDecimal result = BigDecimal.ZERO;
        // Without steps, kilometers past the free distance are billed at distancePrice. With a
        // positive limit, kilometers past the limit switch to the over-limit price: 12 km with 2
        // free, limit 5 and prices 20 and 15 gives 5 × 20 + 5 × 15 = 175.
        if ( rate.getDistanceStepCount() == 0){
            BigDecimal dist_amount = dist.subtract(new  BigDecimal(rate.getFreeDistance()));
            if ( rate.getDistanceLimit() > 0 && dist.doubleValue() > rate.getDistanceLimit() && dist_amount.compareTo( new BigDecimal( rate.getDistanceLimit() )) > 0) {
                result = new BigDecimal( rate.getDistanceLimit() ).multiply( rate.getDistancePrice() );
                result = result.add( dist_amount.subtract( new BigDecimal( rate.getDistanceLimit() )).multiply( rate.getOverLimitDistancePrice() ) );
            } else {
                result = dist_amount.max( BigDecimal.ZERO ).multiply( rate.getDistancePrice() );
            }
        } else {
            ArrayList<BigDecimal> tmpDist = rate.getDistanceSteps();
            // With steps, the stretch up to the first step is billed at distancePrice, after
            // subtracting the free distance and flooring at zero.
            result = dist.min( tmpDist.get(0) ).subtract(BigDecimal.valueOf(rate.getFreeDistance())).max(BigDecimal.ZERO).multiply(rate.getDistancePrice());
            int dI = -1;
            // dI ends as the last index whose step lies below the distance. With ascending steps,
            // that is the segment the distance falls in; -1 means the first step was not passed.
            for (int di = 0; di < rate.getDistanceStepCount(); di++) {
                if (rate.getDistanceSteps().get(di).compareTo(dist) < 0) {
                    dI = di;
                }
            }
            BigDecimal distC = BigDecimal.ZERO;
                if (dI != -1) {
                    // Each whole segment before dI costs its length times its step price, and the
                    // part beyond step dI uses price dI. Steps 5 and 10, step prices 20 and 15,
                    // base price 25 and 12 km give 125 + 100 + 30 = 255.
                    for (int di = 0; di < dI; di++) {
                        BigDecimal dst = rate.getDistanceSteps().get(di + 1).subtract(rate.getDistanceSteps().get(di));
                        distC = distC.add(dst.multiply(rate.getDistanceStepPrices().get(di)).setScale(2,RoundingMode.HALF_UP));
                    }
                    distC = distC.add(dist.subtract(rate.getDistanceSteps().get(dI)).multiply(rate.getDistanceStepPrices().get(dI)).setScale(2, RoundingMode.HALF_UP));
                }
                result = result.add(distC);
        }

        //накрутка на сумму в процентах, если есть
        if(rate.getMarkupPercent()>0) {
            // Markup scales the sum: 175 with 10 percent becomes 175 × 110 / 100 = 192.50 after
            // rounding to two decimals.
            result = result.multiply(BigDecimal.valueOf(100+rate.getMarkupPercent()));
            result = result.divide(BigDecimal.valueOf(100), mathContext);
            result = result.setScale(2, RoundingMode.HALF_UP);
        }
        return result;
    }

    public static BigDecimal calcStandAmount( int standTime, Rate rate ) {
        // The count is divided by 60, free minutes are subtracted, the result is floored at zero
        // and then priced: 450 with 5 free minutes at price 10 gives (7.5 − 5) × 10 = 25.00.
        return  BigDecimal.valueOf( standTime ).divide( BigDecimal.valueOf( 60 ), mathContext ).subtract( BigDecimal.valueOf( rate.getFreeStandMinutes()), mathContext ).max( BigDecimal.ZERO ).multiply( rate.getStandPrice() ).setScale( 2, mathContext.getRoundingMode() );
    }

    public static BigDecimal calcTimeAmount( int totalTime, Rate rate ) {
        // Time is counted in intervals of timeInterval minutes, free intervals are subtracted, and
        // any started interval is rounded up. 1000 with a 5-minute interval, 1 free interval and
        // price 8 gives ceil(3.33 − 1) = 3, so 24.00.
        return  BigDecimal.valueOf ( totalTime ).divide( BigDecimal.valueOf( 60 ).multiply( BigDecimal.valueOf( rate.getTimeInterval() )), mathContext ).subtract( BigDecimal.valueOf( rate.getFreeTimeIntervals() )).max( BigDecimal.ZERO ).setScale( 0, RoundingMode.UP ).multiply( rate.getTimePrice() ).setScale( 2, mathContext.getRoundingMode() );
    }

    public static BigDecimal calcWaitAmount( int waitTime, Rate rate ) {
        // No free wait is subtracted: 90 at price 6 gives 90 × 6 / 60 = 9.00.
        return  BigDecimal.valueOf( waitTime ).multiply( rate.getWaitPrice(), mathContext ).divide( BigDecimal.valueOf ( 60 ), 2, mathContext.getRoundingMode() );
    }

    public int incStandTime(){
        return ++standTime;
    }

    public int incWaitTime() {
        return ++waitTime;
    }

    public BigDecimal getDistanceAmount() {
        // The int cast drops the fractional meters.
        return calcDistanceAmount( (int) distance, rate );
    }

    public BigDecimal getStandAmount() {
        return calcStandAmount( standTime, rate );
    }

    public BigDecimal getTimeAmount() {
        return calcTimeAmount( totalTime, rate );
    }

    public BigDecimal getWaitAmount() {
        return calcWaitAmount( waitTime, rate );
    }

    public String renderTemplate(boolean isPrint){
        String templateName;
        // Print and screen use different templates fed by the same print JSON; null is returned if
        // building the template data fails.
        if(isPrint){
            templateName = "assets/templates/invoice/print/counters";
        } else {
            templateName = "assets/templates/invoice/counters";
        }
        try {
            return CommonUtils.applyTemplate(templateName, JsonUtils.toTemplateData(this.toPrintJson()));
        } catch (JSONException e) {
            logCounterError( rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return null;
    }
}
