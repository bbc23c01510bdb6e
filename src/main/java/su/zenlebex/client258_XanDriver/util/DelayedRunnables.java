package su.zenlebex.client258_XanDriver.util;

/**
 * Debouncing: the returned runnable waits for the window and then runs the target once, for the
 * last of the calls made within the window.
 */
public class DelayedRunnables {

    public static Runnable debounce(final Runnable target, final long windowMillis) {
        return new Runnable() {
            private long lastCall;

            @Override
            public void run() {
                long call;
                synchronized (this) {
                    call = ++lastCall;
                }
                try {
                    Thread.sleep(windowMillis);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (call != lastCall)
                        return;
                }
                target.run();
            }
        };
    }
}
