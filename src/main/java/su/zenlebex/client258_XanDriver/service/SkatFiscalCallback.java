package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SkatFiscalCallback extends IInterface {
    /**
     * Local binder stub: the service runs in the app's process, so asInterface returns the object
     * itself and calls are plain method calls.
     */
    abstract class Stub extends Binder implements SkatFiscalCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatFiscalCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatFiscalCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            return (SkatFiscalCallback) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    void onFiscalCode(int code) throws RemoteException;

    void onFiscalMessage(int orderId, String message) throws RemoteException;
}
