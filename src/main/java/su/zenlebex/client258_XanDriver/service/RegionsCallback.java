/*
 * Declares how region changes reach the UI: one call delivers the full region list, and the others
 * apply changes to a single region by id, or clear everything. A listener extends the nested Stub
 * and is passed to registerRegionsListener and unregisterRegionsListener.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client258_XanDriver.model.Region;

public interface RegionsCallback extends IInterface {
    /**
     * Local binder stub: the service runs in the app's process, so asInterface returns the object
     * itself and calls are plain method calls.
     */
    abstract class Stub extends Binder implements RegionsCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.IRegionsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RegionsCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            return (RegionsCallback) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    void onRegionsLoaded(List<Region> regions) throws RemoteException;

    /**
     * Carries a position alongside the region id, so the receiver need not look the region up in
     * its list.
     */
    void onRegionSelected(int regionId, int position) throws RemoteException;

    void onRegionRemoved(int regionId) throws RemoteException;

    /**
     * The only update carrying both counts; onRegionChanged carries just free orders and
     * onRegionUpdated just cars.
     */
    void onRegionMoved(int regionId, int carsCount, int freeOrdersCount) throws RemoteException;

    void onRegionChanged(int regionId, int freeOrdersCount) throws RemoteException;

    /**
     * Takes no id: it stands for every region at once, not one.
     */
    void onRegionsCleared() throws RemoteException;

    void onRegionUpdated(int regionId, int carsCount) throws RemoteException;
}
