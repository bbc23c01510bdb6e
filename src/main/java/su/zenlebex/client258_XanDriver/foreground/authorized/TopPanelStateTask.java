package su.zenlebex.client258_XanDriver.foreground.authorized;

/**
 * Passes the value from onPrepaidTime to the top panel's setState.
 */
class TopPanelStateTask implements Runnable {
    final ServiceCallback callback;
    final int state;

    TopPanelStateTask(ServiceCallback callback, int state) {
        this.callback = callback;
        this.state = state;
    }

    @Override
    public void run() {
        callback.fragment.topPanel.setState(state);
    }
}
