/*
 * Carries taximeter events between processes over Binder: rate updates, meter readings, order
 * changes and the final result together with its order. Stub.asInterface gives the caller either
 * the local object or a Proxy. Proxy methods write the interface token, then ints and
 * presence-flagged Parcelables under codes 1 to 4. Stub.onTransact checks the token, reads the
 * values back in the same order and calls the abstract method. The descriptor differs from the
 * status callback's, so each stub accepts only its own interface.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.TaximeterData;
import su.zenlebex.client258_XanDriver.taxometr.TaxometrResult;

/**
 * Receivers extend Stub; senders obtain an instance through Stub.asInterface and call the four
 * methods directly.
 */
public interface SkatTaximeterCallback extends IInterface {
    abstract class Stub extends Binder implements SkatTaximeterCallback {
        public Stub() {
            this.attachInterface(this, "su.zenlebex.client258_XanDriver.service.ISkatTaximeterCallback");
        }

        /**
         * Returns null for a null binder and the object itself when it is a local
         * SkatTaximeterCallback. Anything else gets wrapped in a Proxy that parcels each call.
         */
        public static SkatTaximeterCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("su.zenlebex.client258_XanDriver.service.ISkatTaximeterCallback");
            if (iin != null && iin instanceof SkatTaximeterCallback) {
                return (SkatTaximeterCallback) iin;
            }
            return new SkatTaximeterCallback.Stub.Proxy(obj);
        }

        public static SkatTaximeterCallback getDefaultImpl() {
            return SkatTaximeterCallback.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "su.zenlebex.client258_XanDriver.service.ISkatTaximeterCallback";
            // For this single code the stub replies with its descriptor only. The switch handles
            // codes 1 to 4.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        data.enforceInterface(descriptor);
                        // The plain int comes first, then a presence flag for the Rate. Reading
                        // the flag first would take the rate value as the flag.
                        int _arg0 = data.readInt();
                        Rate _arg1;
                        if (data.readInt() != 0) {
                            _arg1 = Rate.CREATOR.createFromParcel(data);
                        } else {
                            _arg1 = null;
                        }
                        this.onRateUpdated(_arg0, _arg1);
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(descriptor);
                        int _arg0_1 = data.readInt();
                        TaximeterData _arg1_1;
                        // 1 means a TaximeterData body follows; 0 means null, with no body.
                        if (data.readInt() != 0) {
                            _arg1_1 = TaximeterData.CREATOR.createFromParcel(data);
                        } else {
                            _arg1_1 = null;
                        }
                        this.onTaximeterData(_arg0_1, _arg1_1);
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(descriptor);
                        Order _arg0_2;
                        // A single Order under the same flag scheme. Nothing follows it in the
                        // parcel.
                        if (data.readInt() != 0) {
                            _arg0_2 = Order.CREATOR.createFromParcel(data);
                        } else {
                            _arg0_2 = null;
                        }
                        this.onOrderUpdate(_arg0_2);
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(descriptor);
                        Order _arg0_3;
                        // Two flagged Parcelables in sequence. The TaxometrResult flag sits right
                        // after the Order body, so Order.CREATOR must consume exactly what was
                        // written. For example, a null order with a present result arrives as 0,
                        // 1, then the result body.
                        if (data.readInt() != 0) {
                            _arg0_3 = Order.CREATOR.createFromParcel(data);
                        } else {
                            _arg0_3 = null;
                        }
                        TaxometrResult _arg1_2;
                        if (data.readInt() != 0) {
                            _arg1_2 = TaxometrResult.CREATOR.createFromParcel(data);
                        } else {
                            _arg1_2 = null;
                        }
                        this.onResultReady(_arg0_3, _arg1_2);
                        reply.writeNoException();
                        return true;
                }
                // Unknown codes go to Binder.onTransact, which returns false for codes it does not
                // know. The Proxy then sees transact return false.
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString(descriptor);
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements SkatTaximeterCallback {
            /**
             * Shared by all taximeter proxies and separate from the status callback's default.
             * When non-null, it receives calls whose code the remote rejected.
             */
            public static SkatTaximeterCallback sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRateUpdated(int rate, Rate rateObj) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatTaximeterCallback");
                    // The rate int is written before the Rate flag, the order case 1 reads them
                    // in.
                    _data.writeInt(rate);
                    if (rateObj != null) {
                        _data.writeInt(1);
                        rateObj.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Synchronous call: it waits until the remote onRateUpdated has finished and
                    // written its reply header.
                    boolean _status = this.remote.transact(1, _data, _reply, 0);
                    // The local default handles the call only when the remote returned false.
                    // Otherwise the reply is checked for a recorded exception.
                    if (!_status && SkatTaximeterCallback.Stub.getDefaultImpl() != null) {
                        SkatTaximeterCallback.Stub.getDefaultImpl().onRateUpdated(rate, rateObj);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTaximeterData(int mode, TaximeterData data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatTaximeterCallback");
                    // The mode int precedes the flagged TaximeterData, matching case 2.
                    _data.writeInt(mode);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(2, _data, _reply, 0);
                    if (!_status && SkatTaximeterCallback.Stub.getDefaultImpl() != null) {
                        SkatTaximeterCallback.Stub.getDefaultImpl().onTaximeterData(mode, data);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onOrderUpdate(Order order) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatTaximeterCallback");
                    // A null order is sent as the single int 0, and the receiver passes null on.
                    if (order != null) {
                        _data.writeInt(1);
                        order.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(3, _data, _reply, 0);
                    if (!_status && SkatTaximeterCallback.Stub.getDefaultImpl() != null) {
                        SkatTaximeterCallback.Stub.getDefaultImpl().onOrderUpdate(order);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onResultReady(Order order, TaxometrResult result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatTaximeterCallback");
                    if (order != null) {
                        _data.writeInt(1);
                        order.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The result is written after the whole order section, whether or not the
                    // order was null.
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(4, _data, _reply, 0);
                    if (!_status && SkatTaximeterCallback.Stub.getDefaultImpl() != null) {
                        SkatTaximeterCallback.Stub.getDefaultImpl().onResultReady(order, result);
                        return;
                    }
                    // Rethrows any exception the receiving side wrote into the reply instead of
                    // writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Transaction code 1. Both an int rate and a nullable Rate object are passed.
     */
    void onRateUpdated(int rate, Rate rateObj) throws RemoteException;

    /**
     * Transaction code 2. The data argument may be null.
     */
    void onTaximeterData(int mode, TaximeterData data) throws RemoteException;

    /**
     * Transaction code 3.
     */
    void onOrderUpdate(Order order) throws RemoteException;

    /**
     * Transaction code 4. Either argument may be null independently.
     */
    void onResultReady(Order order, TaxometrResult result) throws RemoteException;
}
