package su.zenlebex.client258_XanDriver.model;

/**
 * A district with its count of cars and of free orders.
 */
public class Region {

    public Integer id;
    public String name;
    public int cars;
    public int freeOrders;
    public boolean highlighted;

    public boolean hasFree() {
        return freeOrders > 0;
    }
}
