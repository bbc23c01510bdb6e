/*
 * Passes the balance string unchanged to showMessage. It relies on topPanel having been set by
 * setupStatusPanels before the task runs.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

/**
 * Shows the onBalance text in the top panel.
 */
class TopPanelTextTask implements Runnable {
    final ServiceCallback callback;
    final String message;

    TopPanelTextTask(ServiceCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        callback.fragment.topPanel.showMessage(message);
    }
}
