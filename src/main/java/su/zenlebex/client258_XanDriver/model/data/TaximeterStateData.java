/*
 * Snapshot of taximeter state: pause, moving and stand-time flags, float speed and distance, a
 * long price, four int time counters, and cost and description strings. getId returns the nullable
 * id.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class TaximeterStateData implements ModelData {
    public Integer id;
    public boolean isPaused;
    public boolean isMoving;
    public boolean isStandTimeActive;
    public float speed;
    public float distance;
    public long price;
    public int standTime;
    public int stopTime;
    public int waitTime;
    public int allTime;
    public String distanceCost;
    public String standCost;
    public String description;

    @Override
    public Integer getId() {
        return id;
    }
}
