package su.zenlebex.client258_XanDriver.foreground.authorized;

/**
 * Passes a code from onPreOrdersCount to the top panel on the main thread.
 */
class TopPanelStatusTask implements Runnable {
    final ServiceCallback callback;
    final int status;

    TopPanelStatusTask(ServiceCallback callback, int status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.fragment.topPanel.setStatusCode(status);
    }
}
