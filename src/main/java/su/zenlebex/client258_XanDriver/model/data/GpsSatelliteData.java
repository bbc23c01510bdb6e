/*
 * Snapshot of one satellite from the platform's GPS status, keyed by its PRN, with whether the fix
 * used it and its signal-to-noise ratio.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class GpsSatelliteData implements ModelData {
    public Integer id;
    public boolean usedInFix;
    public float signalToNoiseRatio;

    public GpsSatelliteData() {
    }

    public GpsSatelliteData(android.location.GpsSatellite satellite) {
        id = satellite.getPrn();
        usedInFix = satellite.usedInFix();
        signalToNoiseRatio = satellite.getSnr();
    }

    @Override
    public Integer getId() {
        return id;
    }
}
