/*
 * Declares the four outcomes the service reports for a promised payment: failure with a message,
 * success, denial with a data string, and permission with sum limits and option flags. A listener
 * extends the nested Stub and is handed to registerPromisedPaymentsListener and later to
 * unregisterPromisedPaymentsListener.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PromisedPaymentsCallback extends IInterface {
    /**
     * Local binder stub: the service runs in the app's process, so asInterface returns the object
     * itself and calls are plain method calls.
     */
    abstract class Stub extends Binder implements PromisedPaymentsCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.IPromisedPaymentsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PromisedPaymentsCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Casts whatever local object was attached under the descriptor; a binder from another
            // process yields null here.
            return (PromisedPaymentsCallback) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    void onPromisedPaymentFailed(String message) throws RemoteException;

    void onPromisedPaymentSuccess() throws RemoteException;

    void onPromisedPaymentDenied(String data) throws RemoteException;

    /**
     * Carries the minimum and maximum sums, a part limit and four flags, all positional, so
     * implementations must keep this argument order.
     */
    void onPromisedPaymentAllowed(double minSum, double maxSum, boolean partDefault, boolean canUsePart, double partLimit, boolean canCancelFromCurrencyPopup, boolean priceCanBeChanged) throws RemoteException;
}
