/*
 * Counts the charge for one global extra on top of the shared tariff counter. It keeps the
 * GlobalExtra beside the inherited rate and counters. Its total adds the rate's base amount to the
 * inherited total and never falls below the rate's minimum amount. The extra is saved to and
 * restored from JSON under "globalExtra".
 */
package su.zenlebex.client258_XanDriver.taxometr.counters;

import android.os.Parcelable;
import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class ExtraTaxCounter extends TaxCounter{

    public static final Parcelable.Creator<ExtraTaxCounter> CREATOR = new ParcelableCreatorFactory<>().createCreator(ExtraTaxCounter.class);

    private GlobalExtra extra;

    public ExtraTaxCounter(GlobalExtra extra, Rate rate, int sortKey) {
        super(null, rate, sortKey);
        this.extra = extra;
    }

    @Override
    protected JSONObject toPrintJson() {
        // Starts from the base print fields and replaces the rate name with the extra's short
        // name.
        JSONObject result = super.toPrintJson();
        try {
            result.put("name", getGlobalExtra().getShortName());
        } catch (JSONException e) {
            TaxCounter.logCounterError( rate, "Ошибка формирования json " + Log.getStackTraceString(e));
        }
        return result;
    }

    @Override
    public BigDecimal getTotal() {
        BigDecimal result= BigDecimal.ZERO.add(super.getTotal());
        result = result.add(rate.getBaseAmount());
        // A total at or below the minimum is lifted to it: an inherited 30 plus base 20 against a
        // minimum of 60 gives 60.
        if(result.compareTo(rate.getMinAmount())<=0){
            return rate.getMinAmount();
        }else{
            return result;
        }
    }

    public GlobalExtra getGlobalExtra() {
        return extra;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("globalExtra", extra.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            if (json.has("globalExtra")) {
                extra = new GlobalExtra(json.getJSONObject("globalExtra"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base constructor calls fromJson, so the override above sets extra during super(json);
     * extra has no initializer, so that value is kept.
     */
    public ExtraTaxCounter(JSONObject json) {
        super(json);
    }
}
