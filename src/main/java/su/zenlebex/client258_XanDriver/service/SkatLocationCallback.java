/*
 * Declares location events for the UI: position as primitive values, GPS status as a flag with two
 * counts, and the satellite list. A listener extends the nested Stub and is passed to
 * registerLocationListener and unregisterLocationListener.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client258_XanDriver.model.GpsSatellite;

public interface SkatLocationCallback extends IInterface {
    /**
     * Local binder stub: the service runs in the app's process, so asInterface returns the object
     * itself and calls are plain method calls.
     */
    abstract class Stub extends Binder implements SkatLocationCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatLocationCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatLocationCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            return (SkatLocationCallback) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Position arrives as separate primitives rather than a Location object, unlike getLocation on
     * the service, which returns one.
     */
    void onLocationChanged(double latitude, double longitude, float bearing, float speed, float accuracy) throws RemoteException;

    /**
     * Two int counts follow the active flag.
     */
    void onGpsStatus(boolean active, int enabled, int fixed) throws RemoteException;

    void onSatellitesUpdated(List<GpsSatellite> satellites) throws RemoteException;
}
