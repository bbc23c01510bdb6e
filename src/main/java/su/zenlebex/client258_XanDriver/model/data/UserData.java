/*
 * Plain user record: city, service and queue names beside their nullable ids, a string rating, a
 * priority and a bonus balance. getId returns the id.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class UserData implements ModelData {
    public Integer id;
    public String code;
    public String name;
    public String cityName;
    public String serviceName;
    public String queueName;
    public String rating;
    public Integer cityId;
    public Integer serviceId;
    public Integer queueId;
    public Integer priority;
    public Double bonusBalance;

    @Override
    public Integer getId() {
        return id;
    }
}
