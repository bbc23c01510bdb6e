/*
 * Carries an order with an int mode and a timeout timestamp as model data whose getId always
 * returns null.
 */
package su.zenlebex.client258_XanDriver.model.data;

import su.zenlebex.client258_XanDriver.model.Order;

public class PendingOrderData implements ModelData {
    public Order order;
    public int mode;
    public long timeoutTimestamp;

    @Override
    public Object getId() {
        return null;
    }
}
