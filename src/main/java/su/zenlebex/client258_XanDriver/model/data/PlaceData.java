/*
 * Plain place record: nullable Double coordinates, address parts and a name as strings, and a
 * BigDecimal markup with a boolean markupInPercent flag.
 */
package su.zenlebex.client258_XanDriver.model.data;

import java.math.BigDecimal;

public class PlaceData {
    public Double latitude;
    public Double longitude;
    public String street;
    public String cityName;
    public String house;
    public String entrance;
    public String apartment;
    public String floor;
    public String name;
    public BigDecimal markup;
    public boolean markupInPercent;
}
