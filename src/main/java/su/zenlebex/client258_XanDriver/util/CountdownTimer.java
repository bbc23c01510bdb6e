package su.zenlebex.client258_XanDriver.util;

import su.zenlebex.client258_XanDriver.taxometr.f.PeriodicTask;

/**
 * Calls the listener once a second between start and stop.
 */
public class CountdownTimer extends PeriodicTask {

    public interface TickListener {
        void onTick();
    }

    private final TickListener listener;

    public CountdownTimer(TickListener listener) {
        super(false, 1000);
        this.listener = listener;
    }

    @Override
    public void onTick() {
        listener.onTick();
    }
}
