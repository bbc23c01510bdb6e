package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface RegionCarsCallback extends IInterface {
    /**
     * Local binder stub: the service runs in the app's process, so asInterface returns the object
     * itself and calls are plain method calls.
     */
    abstract class Stub extends Binder implements RegionCarsCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.IRegionCarsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RegionCarsCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            return (RegionCarsCallback) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    void onRegionCars(int regionId, List<String> carList) throws RemoteException;
}
