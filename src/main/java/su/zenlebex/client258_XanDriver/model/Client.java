/*
 * Holds a client's name, phone and counterparty details over ClientData and turns them into a
 * display name. toJson writes all four fields on every call, and fromJson reads them back under
 * the same keys. getDisplayName chooses between the plain name and a counterparty form, based on
 * the counterparty flag.
 */
package su.zenlebex.client258_XanDriver.model;

import android.content.Context;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.data.ClientData;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class Client extends Model<ClientData> {

    public Client() {
        data = new ClientData();
    }

    public Client(ClientData data) {
        this.data = data;
    }

    public static final Parcelable.Creator<Client> CREATOR = new ParcelableCreatorFactory<>().createCreator(Client.class);

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("name", getName());
            result.put("phone", getPhone());
            result.put("isCounterparty", isCounterparty());
            result.put("counterpartyName", getCounterpartyName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Name, phone and counterparty name are skipped when null. The counterparty flag is checked only for presence.
     */
    @Override
    public void fromJson(JSONObject jo) {
        // All reads share one try block, so a JSONException at one key stops the keys after it and
        // keeps those before. One example is a value under "isCounterparty" that is not a boolean,
        // which skips the counterparty name.
        try {
            if (jo.has("name") && !jo.isNull("name")) {
                setName(jo.getString("name"));
            }
            if (jo.has("phone") && !jo.isNull("phone")) {
                setPhone(jo.getString("phone"));
            }
            if (jo.has("isCounterparty")) {
                setCounterparty(jo.getBoolean("isCounterparty"));
            }
            if (jo.has("counterpartyName") && !jo.isNull("counterpartyName")) {
                setCounterpartyName(jo.getString("counterpartyName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCounterpartyName() {
        return data.counterpartyName;
    }

    public String getName() {
        return data.name;
    }

    public String getPhone() {
        return data.phone;
    }

    /**
     * For a counterparty, an empty counterparty name falls back to the counterparty string
     * resource. Name "A" with counterparty name "B" gives "A (B)", and with no name just "B".
     * Other clients get the plain name, which may be null.
     */
    public String getDisplayName(Context context) {
        if (isCounterparty()) {
            String cpName = getCounterpartyName();
            if (CommonUtils.isEmpty(cpName)) {
                cpName = context.getString(R.string.counterparty);
            }
            if (hasName()) {
                return String.format("%s (%s)", getName(), cpName);
            }
            return cpName;
        }
        else return getName();
    }

    public boolean hasName() {
        return data.name != null && !data.name.isEmpty();
    }

    /**
     * True for any non-null phone, including an empty string, unlike hasName, which also rejects
     * empty names.
     */
    public Boolean hasPhone() {
        return data.phone != null;
    }

    public boolean isCounterparty() {
        return data.counterparty;
    }

    public void setCounterparty(boolean counterparty) {
        this.data.counterparty = counterparty;
    }

    public void setCounterpartyName(String counterpartyName) {
        this.data.counterpartyName = counterpartyName;
    }

    public void setName(String name) {
        this.data.name = name;
    }

    public void setPhone(String phone) {
        this.data.phone = phone;
    }
}
