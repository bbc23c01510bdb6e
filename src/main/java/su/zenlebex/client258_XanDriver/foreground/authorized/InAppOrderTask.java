package su.zenlebex.client258_XanDriver.foreground.authorized;

import su.zenlebex.client258_XanDriver.model.Order;

/**
 * Shows the order from onNextOrder in the in-app panel, with its timeout as the timestamp.
 */
class InAppOrderTask implements Runnable {
    final ServiceCallback callback;
    final Order order;
    final long timestamp;

    InAppOrderTask(ServiceCallback callback, Order order, long timestamp) {
        this.callback = callback;
        this.order = order;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        callback.fragment.inAppPanel.setNextOrder(order, timestamp);
    }
}
