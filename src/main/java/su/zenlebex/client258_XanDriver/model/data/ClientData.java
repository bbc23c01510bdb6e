/*
 * Client details of an order; getId returns null, as the record has no key of its own.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class ClientData implements ModelData {
    public String name;
    public String phone;
    public boolean counterparty;
    public String counterpartyName;

    @Override
    public Object getId() {
        return null;
    }
}
