package su.zenlebex.client258_XanDriver.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Clicks within the window after the last accepted click are dropped. A click is accepted when
 * onThrottledClick returns true.
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    private final long windowMillis;
    private long lastAccepted = Long.MIN_VALUE / 2;

    public ThrottledClickListener(long windowMillis) {
        this.windowMillis = windowMillis;
    }

    public abstract boolean onThrottledClick(View view);

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastAccepted < windowMillis)
            return;
        if (onThrottledClick(view))
            lastAccepted = now;
    }
}
