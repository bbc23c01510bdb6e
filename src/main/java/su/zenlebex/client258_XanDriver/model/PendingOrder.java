/*
 * Holds an Order together with an integer mode and a timeout timestamp in a PendingOrderData. It
 * writes them to a JSONObject under the keys order, mode and timeoutTimestamp and reads them back
 * from one, and CREATOR from ParcelableCreatorFactory supplies the Parcelable creator.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.PendingOrderData;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class PendingOrder extends Model<PendingOrderData> {
    public static final Parcelable.Creator<PendingOrder> CREATOR = new ParcelableCreatorFactory<PendingOrder>().createCreator(PendingOrder.class);

    public PendingOrder() {
        data = new PendingOrderData();
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // The order is serialized first, so a null order throws here; the exception is only
            // printed, and the returned object is empty, with no mode or timestamp.
            result.put("order", data.order.toJson());
            result.put("mode", data.mode);
            result.put("timeoutTimestamp", data.timeoutTimestamp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public void fromJson(JSONObject root) {
        // Keys that are absent or JSON null leave the current value in place, and an exception
        // stops reading but keeps the fields already set.
        try {
            if (root.has("order") && !root.isNull("order"))
                setOrder(new Order(root.getJSONObject("order")));
            if (root.has("mode") && !root.isNull("mode"))
                setMode(root.getInt("mode"));
            if (root.has("timeoutTimestamp") && !root.isNull("timeoutTimestamp"))
                setTimeoutTimestamp(root.getLong("timeoutTimestamp"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getMode() {
        return data.mode;
    }

    public Order getOrder() {
        return data.order;
    }

    public long getTimeoutTimestamp() {
        return data.timeoutTimestamp;
    }

    public void setMode(int value) {
        data.mode = value;
    }

    public void setOrder(Order value) {
        data.order = value;
    }

    public void setTimeoutTimestamp(long value) {
        data.timeoutTimestamp = value;
    }

    public PendingOrder(Order order, int mode, long timeoutTimestamp) {
        // Runs the no-argument constructor first so that data exists before the three fields are
        // assigned.
        this();
        data.order = order;
        data.mode = mode;
        data.timeoutTimestamp = timeoutTimestamp;
    }
}
