/*
 * Handles onPaymentDone on the main thread in the same order as the other session tasks: first it
 * checks the service, then it clears the location cache, ignoring a RemoteException. It then shows
 * the billing confirmation with the payment date converted to a java.util.Date.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized;

import android.os.RemoteException;

import org.joda.time.DateTime;

class SessionBillingTask implements Runnable {
    final ServiceCallback callback;
    final String name;
    final double amount;
    final String date;

    SessionBillingTask(ServiceCallback callback, String name, double amount, String date) {
        this.callback = callback;
        this.name = name;
        this.amount = amount;
        this.date = date;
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
        // Joda-Time's Object constructor parses a String as ISO-8601. A string it cannot parse
        // throws IllegalArgumentException out of run, so no dialog appears.
        DateTime dateTime = new DateTime(date);
        callback.fragment.showSessionBillingDialog(name, amount, dateTime.toDate());
    }
}
