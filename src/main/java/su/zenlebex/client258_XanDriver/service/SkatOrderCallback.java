package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client258_XanDriver.model.Order;

public interface SkatOrderCallback extends IInterface {
    /**
     * Local binder stub: the service runs in the app's process, so asInterface returns the object
     * itself and calls are plain method calls.
     */
    abstract class Stub extends Binder implements SkatOrderCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatOrderCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatOrderCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            return (SkatOrderCallback) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    void onOrderUpdated(Order order) throws RemoteException;

    void onOrderStatus(int id, int newId) throws RemoteException;
}
