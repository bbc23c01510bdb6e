/*
 * Charges a fixed price instead of metered distance and time. getDistanceAmount returns fixAmount
 * and getTimeAmount returns zero, so the inherited total is fixAmount plus the stand charge. That
 * stand charge grows only when countStand is set. setFixAmount can replace the price while the
 * counter runs, and fixAmount is saved to and restored from JSON as "fix_amount".
 */
package su.zenlebex.client258_XanDriver.taxometr.counters;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class FixTaxCounter extends TaxCounter {

    public static final Parcelable.Creator<FixTaxCounter> CREATOR = new ParcelableCreatorFactory<>().createCreator(FixTaxCounter.class);

    public BigDecimal fixAmount = BigDecimal.ZERO;
    public boolean countStand = false;

    public FixTaxCounter(Order order, Rate rate, BigDecimal fixAmount, boolean countStand) {
        super(order, rate, 0);
        CrashlyticsLogger.logDebug("skat", "Создаем фиксированный счетчик на тариф " + rate.getName());
        this.fixAmount = fixAmount;
        this.countStand = countStand;
    }

    public void setFixAmount(BigDecimal fixAmount) {
        CrashlyticsLogger.logDebug("skat", "Обновляем фикс счетчик. Новая цена: " + fixAmount);
        this.fixAmount = fixAmount;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            // Only fixAmount is added to the base JSON; countStand is not written.
            jsonObject.put("fix_amount", fixAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            if (json.has("fix_amount")) {
                // Read back as text and parsed into a BigDecimal.
                fixAmount = new BigDecimal(json.getString("fix_amount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int incStandTime() {

        // With countStand off, standTime stays unchanged and 0 is returned, so calcStandAmount
        // only charges stand time that was already counted.
        if(countStand){
            standTime++;
        } else{
            CrashlyticsLogger.logDebug("skat", "Не учитываем стоянку на фикс тарифе");
            return 0;
        }

        return standTime;
    }


    @Override
    public BigDecimal getDistanceAmount() {
        return fixAmount;
    }

    @Override
    public BigDecimal getTimeAmount() {
        return BigDecimal.ZERO;
    }

}
