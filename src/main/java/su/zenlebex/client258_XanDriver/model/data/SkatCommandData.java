/*
 * Carries a named command with string params, a request number and an exception record; getId
 * returns null.
 */
package su.zenlebex.client258_XanDriver.model.data;

import java.util.List;

public class SkatCommandData implements ModelData {
    public String name;
    public List<String> params;
    public String requestNumber;
    public SkatCommandExceptionData exception;

    @Override
    public Object getId() {
        return null;
    }
}
