/*
 * Carries a bonus account balance that moves to and from JSON under the "balance" key and can be
 * passed as a Parcelable.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class BonusAccount extends ParcelableJsonObject {

    public static final Parcelable.Creator<BonusAccount> CREATOR = new ParcelableCreatorFactory<>().createCreator(BonusAccount.class);

    private double balance;

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("balance", getBalance());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void fromJson(JSONObject jo) {
        try {
            // A missing or non-numeric balance throws JSONException, which is caught here, so the
            // previous balance stays.
            setBalance(jo.getDouble("balance"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
