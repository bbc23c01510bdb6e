/*
 * Passes the mode from onStateChanged to the top panel's setMode on the main thread.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

class TopPanelModeTask implements Runnable {
    final ServiceCallback callback;
    final int mode;

    TopPanelModeTask(ServiceCallback callback, int mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void run() {
        callback.fragment.topPanel.setMode(mode);
    }
}
