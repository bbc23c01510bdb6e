/*
 * Polls the Taxometer on each tick, with catch-up off, so a late run polls once rather than once
 * per missed second.
 */
package su.zenlebex.client258_XanDriver.taxometr.f;

import su.zenlebex.client258_XanDriver.taxometr.Taxometer;

public class MeterPollTask extends PeriodicTask {
    private final Taxometer taximeter;

    public MeterPollTask(Taxometer taximeter, long periodMillis) {
        super(false, periodMillis);
        this.taximeter = taximeter;
    }

    @Override
    public void onTick() {
        taximeter.poll();
    }

}
