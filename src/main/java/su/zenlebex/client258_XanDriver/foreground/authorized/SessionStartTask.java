/*
 * Handles onAmountChanged on the main thread. When the service is available it clears the location
 * cache, ignoring a RemoteException, and then shows the session start confirmation with the name
 * and amount.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

import android.os.RemoteException;

class SessionStartTask implements Runnable {
    final ServiceCallback callback;
    final String name;
    final double amount;

    SessionStartTask(ServiceCallback callback, String name, double amount) {
        this.callback = callback;
        this.name = name;
        this.amount = amount;
    }

    @Override
    public void run() {
        if (!callback.fragment.checkServiceAvailable()) {
            return;
        }
        try {
            callback.fragment.service.clearLocationCache();
        } catch (RemoteException e) {
        }
        callback.fragment.showSessionStartDialog(name, amount);
    }
}
