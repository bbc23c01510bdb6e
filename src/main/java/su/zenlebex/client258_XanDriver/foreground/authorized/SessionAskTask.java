/*
 * Handles onDistanceUpdate on the main thread. When the service is available it clears the
 * location cache, ignoring a RemoteException, and then asks about the session with its name,
 * amount and time. With no service, no dialog is shown.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

import android.os.RemoteException;

class SessionAskTask implements Runnable {
    final ServiceCallback callback;
    final String name;
    final double amount;
    final int time;

    SessionAskTask(ServiceCallback callback, String name, double amount, int time) {
        this.callback = callback;
        this.name = name;
        this.amount = amount;
        this.time = time;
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
        callback.fragment.showSessionAskDialog(name, amount, time);

    }
}
