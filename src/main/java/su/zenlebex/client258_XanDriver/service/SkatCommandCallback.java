package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface SkatCommandCallback extends IInterface, SkatCommandListener {
    /**
     * Local binder stub: the service runs in the app's process, so asInterface returns the object
     * itself and calls are plain method calls.
     */
    abstract class Stub extends Binder implements SkatCommandCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatCommandCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatCommandCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            return (SkatCommandCallback) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
