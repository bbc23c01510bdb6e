/*
 * Holds the final taximeter amounts of a trip (price, markup and discount) as BigDecimal, converts
 * them to and from JSON, and exposes a Parcelable CREATOR built by ParcelableCreatorFactory.
 */
package su.zenlebex.client258_XanDriver.taxometr;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.ParcelableJsonObject;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class TaxometrResult extends ParcelableJsonObject {
    public BigDecimal price;
    public BigDecimal markup;
    public BigDecimal discount;

    public static final Parcelable.Creator<TaxometrResult> CREATOR = new ParcelableCreatorFactory<>().createCreator(TaxometrResult.class);

    public TaxometrResult() {}

    @Override
    public JSONObject toJson() {
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("price", price);
            jobj.put("markup", markup);
            jobj.put("discount", discount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj;
    }

    /**
     * Values are read as strings into BigDecimal, which avoids double rounding; a missing or
     * JSON-null key leaves the field as it was.
     */
    @Override
    public void fromJson(JSONObject jobj) {
        try {
            if (jobj.has("price") && !jobj.isNull("price")) {
                price = new BigDecimal(jobj.getString("price"));
            }

            if (jobj.has("markup") && !jobj.isNull("markup")) {
                markup = new BigDecimal(jobj.getString("markup"));
            }

            if (jobj.has("discount") && !jobj.isNull("discount")) {
                discount = new BigDecimal(jobj.getString("discount"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Price plus markup minus discount, floored at zero: e.g. 300 + 50 - 400 gives 0 rather than
     * -50. All three fields must be set, and price and markup must be set for getPriceWithMarkup.
     */
    public final BigDecimal getPayableAmount() {
        return price.add(markup).subtract(discount).max(BigDecimal.ZERO);
    }

    public final BigDecimal getPriceWithMarkup() {
        return price.add(markup);
    }

    public TaxometrResult(BigDecimal price, BigDecimal markup, BigDecimal discount) {
        this.price = price;
        this.markup = markup;
        this.discount = discount;
    }
}
