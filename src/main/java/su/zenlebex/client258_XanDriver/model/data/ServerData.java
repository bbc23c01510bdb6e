/*
 * Plain record of a server entry: id, title, host and port, with the two numbers nullable.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class ServerData {
    public Integer id;
    public String title;
    public String host;
    public Integer port;
}
