package su.zenlebex.client258_XanDriver.foreground.authorized;

/**
 * first and second carry the satellites used and in view from onGpsStatus, in that order, to
 * setBusyDetails.
 */
class TopPanelBusyTask implements Runnable {
    final ServiceCallback callback;
    final boolean busy;
    final int first;
    final int second;

    TopPanelBusyTask(ServiceCallback callback, boolean busy, int first, int second) {
        this.callback = callback;
        this.busy = busy;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        callback.fragment.topPanel.setBusyDetails(busy, first, second);
    }
}
