package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client258_XanDriver.model.FreeOrder;
import su.zenlebex.client258_XanDriver.model.Order;

/**
 * Declares list updates for the UI: current orders, free orders as a separate FreeOrder type, and
 * completed orders. A listener extends the nested Stub and is passed to registerOrdersListener and
 * unregisterOrdersListener.
 */
public interface SkatOrdersCallback extends IInterface {
    /**
     * Local binder stub: the service runs in the app's process, so asInterface returns the object
     * itself and calls are plain method calls.
     */
    abstract class Stub extends Binder implements SkatOrdersCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatOrdersCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatOrdersCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            return (SkatOrdersCallback) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    void onOrdersChanged(List<Order> orders) throws RemoteException;

    /**
     * Uses FreeOrder rather than Order, so free orders are a distinct type from the other two
     * lists.
     */
    void onFreeOrdersChanged(List<FreeOrder> orders) throws RemoteException;

    void onOrdersCompleted(List<Order> orders) throws RemoteException;
}
