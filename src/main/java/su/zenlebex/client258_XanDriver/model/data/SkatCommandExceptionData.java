/*
 * Carries an error class name and its string arguments; getId returns null.
 */
package su.zenlebex.client258_XanDriver.model.data;

import java.util.List;

public class SkatCommandExceptionData implements ModelData {
    public String errorClass;
    public List<String> errorArgs;

    @Override
    public Object getId() {
        return null;
    }
}
