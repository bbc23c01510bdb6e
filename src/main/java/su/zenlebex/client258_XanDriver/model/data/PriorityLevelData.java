/*
 * Plain record of a priority level: nullable id, name, two colour strings and a double value.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class PriorityLevelData {
    public Integer id;
    public String name;
    public String bgColor;
    public String fgColor;
    public double value;
}
