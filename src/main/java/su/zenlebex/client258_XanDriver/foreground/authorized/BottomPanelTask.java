/*
 * Carries the active and pending order counts and next stop from onTariffApplied to the bottom
 * panel's updateCounts on the main thread. The followWindow flag is not passed on.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

class BottomPanelTask implements Runnable {
    final ServiceCallback callback;
    final int activeCount;
    final int preOrdersCount;
    final String nextOrderAddress;

    BottomPanelTask(ServiceCallback callback, int activeCount, int preOrdersCount, String nextOrderAddress) {
        this.callback = callback;
        this.activeCount = activeCount;
        this.preOrdersCount = preOrdersCount;
        this.nextOrderAddress = nextOrderAddress;
    }

    @Override
    public void run() {
        callback.fragment.bottomPanel.updateCounts(activeCount, preOrdersCount, nextOrderAddress);
    }
}
