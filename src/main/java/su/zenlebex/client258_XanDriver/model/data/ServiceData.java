/*
 * Plain record of a service: a nullable id and a name.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class ServiceData {
    public Integer id;
    public String name;
}
