/*
 * Plain profile record: nullable id, distance, coordinates, plus a city name.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class ProfileData {
    public Integer id;
    public Double distance;
    public Double latitude;
    public Double longitude;
    public String cityName;
}
