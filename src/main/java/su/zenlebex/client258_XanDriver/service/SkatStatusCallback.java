/*
 * Carries driver status events from one process to a listener in another over Binder: service
 * state, GPS fix, balance, login, order offers, fare amounts, distance and payment. A caller turns
 * an IBinder into this interface with Stub.asInterface. Each Proxy method writes the interface
 * token and its arguments into a Parcel and sends them under a fixed transaction code. On the
 * receiving side Stub.onTransact checks the token, reads the arguments back in the same order and
 * calls the matching abstract method. The descriptor string, every code and the field order must
 * therefore match on both sides.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.User;

/**
 * Receivers extend Stub and implement these methods; senders get an instance from Stub.asInterface
 * and call the methods as if they were local.
 */
public interface SkatStatusCallback extends IInterface {
    abstract class Stub extends Binder implements SkatStatusCallback {
        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface on it returns
            // the object itself. Without this, asInterface in the same process would wrap the stub
            // in a Proxy and parcel every call.
            this.attachInterface(this, "su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
        }

        /**
         * Returns null for a null binder. If the binder is a Stub in this process it returns that
         * object, so calls run as plain Java calls with the same argument instances. Otherwise it
         * wraps the binder in a new Proxy.
         */
        public static SkatStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
            // A local interface that is registered under this descriptor but is not a
            // SkatStatusCallback falls through to the Proxy branch.
            if (iin != null && iin instanceof SkatStatusCallback) {
                return (SkatStatusCallback) iin;
            }
            // The binder belongs to another process, so every call has to go through transact.
            return new SkatStatusCallback.Stub.Proxy(obj);
        }

        /**
         * Proxy methods fall back to this object when transact returns false, meaning the
         * receiving side did not handle the code.
         */
        public static SkatStatusCallback getDefaultImpl() {
            return SkatStatusCallback.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "su.zenlebex.client258_XanDriver.service.ISkatStatusCallback";
            // The single code tested here gets only the descriptor string written into the reply,
            // which lets a peer ask which interface this binder implements. Every other code goes
            // to the switch.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        // Reads the token that the Proxy wrote first and throws if it does not
                        // equal the descriptor. This also moves the read position past the token,
                        // so the next read lands on the first argument.
                        data.enforceInterface(descriptor);
                        this.onStart();
                        // Runs only if the handler returned normally, so the Proxy's readException
                        // finds a clean reply header. If the handler throws, this line is skipped.
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(descriptor);
                        int _arg0 = data.readInt();
                        this.onStateChanged(_arg0);
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(descriptor);
                        // Booleans travel as ints, and any nonzero value counts as true. The Proxy
                        // writes only 1 or 0.
                        boolean _arg0_1 = data.readInt() != 0;
                        // The read order is fixed, satellites used, satellites in view. For
                        // example, onGpsStatus(true, 7, 12) arrives as the ints 1, 7, 12.
                        int _arg1 = data.readInt();
                        int _arg2 = data.readInt();
                        this.onGpsStatus(_arg0_1, _arg1, _arg2);
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(descriptor);
                        String _arg0_2 = data.readString();
                        this.onBalance(_arg0_2);
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(descriptor);
                        int _arg0_3 = data.readInt();
                        this.onPrepaidTime(_arg0_3);
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface(descriptor);
                        int _arg0_4 = data.readInt();
                        this.onPreOrdersCount(_arg0_4);
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface(descriptor);
                        int _arg0_5 = data.readInt();
                        int _arg1_1 = data.readInt();
                        // The third int is the price-applied flag. The reason string comes last
                        // because the Proxy writes it last.
                        boolean _arg2_1 = data.readInt() != 0;
                        String _arg3 = data.readString();
                        this.onTariffApplied(_arg0_5, _arg1_1, _arg2_1, _arg3);
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface(descriptor);
                        User _arg0_6;
                        // A 1 means a User body follows and User.CREATOR reads it. A 0 means the
                        // sender passed null and nothing more was written for this argument.
                        if (data.readInt() != 0) {
                            _arg0_6 = User.CREATOR.createFromParcel(data);
                        } else {
                            _arg0_6 = null;
                        }
                        this.onDriverLogin(_arg0_6);
                        reply.writeNoException();
                        return true;
                    case 9:
                        data.enforceInterface(descriptor);
                        String _arg0_7 = data.readString();
                        int _arg1_2 = data.readInt();
                        this.onProfileProposed(_arg0_7, _arg1_2);
                        reply.writeNoException();
                        return true;
                    case 10:
                        data.enforceInterface(descriptor);
                        this.onLoginRequired();
                        reply.writeNoException();
                        return true;
                    case 11:
                        data.enforceInterface(descriptor);
                        this.onLocationPermissionDenied();
                        reply.writeNoException();
                        return true;
                    case 12:
                        data.enforceInterface(descriptor);
                        String _arg0_8 = data.readString();
                        this.onNotice(_arg0_8);
                        reply.writeNoException();
                        return true;
                    case 13:
                        data.enforceInterface(descriptor);
                        Order _arg0_9;
                        if (data.readInt() != 0) {
                            _arg0_9 = Order.CREATOR.createFromParcel(data);
                        } else {
                            _arg0_9 = null;
                        }
                        // The long is at the right offset only if Order.CREATOR consumed exactly
                        // the bytes Order.writeToParcel wrote. Any drift there corrupts the value
                        // passed as timeout.
                        long _arg1_3 = data.readLong();
                        this.onOrderOffered(_arg0_9, _arg1_3);
                        reply.writeNoException();
                        return true;
                    case 14:
                        data.enforceInterface(descriptor);
                        Order _arg0_10;
                        if (data.readInt() != 0) {
                            _arg0_10 = Order.CREATOR.createFromParcel(data);
                        } else {
                            _arg0_10 = null;
                        }
                        // Same layout as the offer case: presence flag, optional Order body, then
                        // the long. The long can be read only after Order.CREATOR has consumed the
                        // whole body.
                        long _arg1_4 = data.readLong();
                        this.onNextOrder(_arg0_10, _arg1_4);
                        reply.writeNoException();
                        return true;
                    case 15:
                        data.enforceInterface(descriptor);
                        String _arg0_11 = data.readString();
                        // The double follows the string. If the order of reads is swapped, the
                        // bytes of one value are taken for the other.
                        double _arg1_5 = data.readDouble();
                        this.onAmountChanged(_arg0_11, _arg1_5);
                        reply.writeNoException();
                        return true;
                    case 16:
                        data.enforceInterface(descriptor);
                        String _arg0_12 = data.readString();
                        double _arg1_6 = data.readDouble();
                        // Reads the distance first and the elapsed seconds second, matching
                        // onDistanceUpdate's parameter order.
                        int _arg2_2 = data.readInt();
                        this.onDistanceUpdate(_arg0_12, _arg1_6, _arg2_2);
                        reply.writeNoException();
                        return true;
                    case 17:
                        data.enforceInterface(descriptor);
                        String _arg0_13 = data.readString();
                        double _arg1_7 = data.readDouble();
                        // A second string follows the double, so the payment type is read only
                        // after the amount.
                        String _arg2_3 = data.readString();
                        this.onPaymentDone(_arg0_13, _arg1_7, _arg2_3);
                        reply.writeNoException();
                        return true;
                }
                // Codes outside 1 to 17 go to Binder.onTransact. It handles the framework's own
                // codes and otherwise returns false, which the sending Proxy sees as a false
                // transact result.
                return super.onTransact(code, data, reply, flags);
            }
            // This reply holds only the descriptor, with no exception header in front of it.
            reply.writeString(descriptor);
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending-side implementation used when the receiver lives in another process. Each method
         * blocks until the remote handler has run.
         */
        private static class Proxy implements SkatStatusCallback {
            /**
             * Static, so it is shared by every Proxy of this interface. When non-null, it receives
             * any call whose code the remote side rejected.
             */
            public static SkatStatusCallback sDefaultImpl;
            /**
             * The binder that transact calls go to. asBinder hands it back so the proxy can be
             * passed on or compared.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStart() throws RemoteException {
                // Both parcels come from a pool and must be returned with recycle, which the
                // finally block does on every path.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // Flags 0 makes the call synchronous: it returns only after the receiving side
                    // has run onStart and written its reply.
                    boolean _status = this.remote.transact(1, _data, _reply, 0);
                    // When transact returns false and a default implementation is set, the call is
                    // repeated locally and the reply is not read. With no default set, the code
                    // goes on to read the reply anyway.
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onStart();
                        return;
                    }
                    // Rethrows an exception that the receiving side recorded in the reply. After
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    // Runs even when transact throws RemoteException, so a dead peer does not leak
                    // either parcel.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // The state goes as a single int, matching the readInt in case 2 of
                    // onTransact.
                    _data.writeInt(state);
                    boolean _status = this.remote.transact(2, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onStateChanged(state);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGpsStatus(boolean fixed, int satellitesUsed, int satellitesInView) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // true becomes 1 and false becomes 0. onTransact treats any nonzero value as
                    // true.
                    _data.writeInt(fixed ? 1 : 0);
                    _data.writeInt(satellitesUsed);
                    _data.writeInt(satellitesInView);
                    boolean _status = this.remote.transact(3, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onGpsStatus(fixed, satellitesUsed, satellitesInView);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onBalance(String balance) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // A null balance is allowed: Parcel writes a null marker, and readString on
                    // the other side returns null.
                    _data.writeString(balance);
                    boolean _status = this.remote.transact(4, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onBalance(balance);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPrepaidTime(int prepaidTime) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // The prepaid time is sent as a plain int under code 5, with no unit
                    // conversion here.
                    _data.writeInt(prepaidTime);
                    boolean _status = this.remote.transact(5, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onPrepaidTime(prepaidTime);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPreOrdersCount(int count) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // The count is passed unchanged as an int under code 6.
                    _data.writeInt(count);
                    boolean _status = this.remote.transact(6, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onPreOrdersCount(count);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTariffApplied(int section, int order, boolean priceApplied, String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    _data.writeInt(section);
                    _data.writeInt(order);
                    // Writes section, order, the price flag as 1 or 0, then the reason. onTransact
                    // reads them back in exactly this order.
                    _data.writeInt(priceApplied ? 1 : 0);
                    _data.writeString(reason);
                    boolean _status = this.remote.transact(7, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onTariffApplied(section, order, priceApplied, reason);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDriverLogin(User driver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // The presence flag lets a null driver through: only 0 is written, and the
                    // receiver passes null to onDriverLogin.
                    if (driver != null) {
                        _data.writeInt(1);
                        // User writes its own fields after the flag. User.CREATOR must read back
                        // exactly the same bytes.
                        driver.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(8, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onDriverLogin(driver);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onProfileProposed(String cityName, int profileId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // The city name string is written before the profile id.
                    _data.writeString(cityName);
                    _data.writeInt(profileId);
                    boolean _status = this.remote.transact(9, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onProfileProposed(cityName, profileId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLoginRequired() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // No arguments, so the parcel holds only the interface token that
                    // enforceInterface checks.
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    boolean _status = this.remote.transact(10, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onLoginRequired();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLocationPermissionDenied() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // Code 11 carries no payload. Only the reply header is checked after the call.
                    boolean _status = this.remote.transact(11, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onLocationPermissionDenied();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNotice(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    // The message is the only argument and may be null.
                    _data.writeString(message);
                    boolean _status = this.remote.transact(12, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onNotice(message);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onOrderOffered(Order order, long timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    if (order != null) {
                        _data.writeInt(1);
                        order.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The timeout is written after the flag and any Order body, whether or not the
                    // order is null. With a null order the parcel holds 0 followed by the long.
                    _data.writeLong(timeout);
                    boolean _status = this.remote.transact(13, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onOrderOffered(order, timeout);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNextOrder(Order order, long timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    if (order != null) {
                        _data.writeInt(1);
                        order.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same layout as onOrderOffered but under code 14, so the receiver calls
                    // onNextOrder.
                    _data.writeLong(timeout);
                    boolean _status = this.remote.transact(14, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onNextOrder(order, timeout);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAmountChanged(String orderId, double newAmount) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    _data.writeString(orderId);
                    // The double is written after the order id, matching the read order in case
                    // 15.
                    _data.writeDouble(newAmount);
                    boolean _status = this.remote.transact(15, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onAmountChanged(orderId, newAmount);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDistanceUpdate(String orderId, double distanceKm, int elapsedSeconds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    _data.writeString(orderId);
                    // The distance comes before the elapsed seconds, as in case 16 of onTransact.
                    _data.writeDouble(distanceKm);
                    _data.writeInt(elapsedSeconds);
                    boolean _status = this.remote.transact(16, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onDistanceUpdate(orderId, distanceKm, elapsedSeconds);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPaymentDone(String orderId, double amount, String paymentType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("su.zenlebex.client258_XanDriver.service.ISkatStatusCallback");
                    _data.writeString(orderId);
                    // Amount, then payment type: the string-double-string sequence that case 17
                    // reads back.
                    _data.writeDouble(amount);
                    _data.writeString(paymentType);
                    boolean _status = this.remote.transact(17, _data, _reply, 0);
                    if (!_status && SkatStatusCallback.Stub.getDefaultImpl() != null) {
                        SkatStatusCallback.Stub.getDefaultImpl().onPaymentDone(orderId, amount, paymentType);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Transaction code 1. It carries no arguments.
     */
    void onStart() throws RemoteException;

    void onStateChanged(int state) throws RemoteException;

    void onGpsStatus(boolean fixed, int satellitesUsed, int satellitesInView) throws RemoteException;

    void onBalance(String balance) throws RemoteException;

    void onPrepaidTime(int prepaidTime) throws RemoteException;

    void onPreOrdersCount(int count) throws RemoteException;

    void onTariffApplied(int section, int order, boolean priceApplied, String reason) throws RemoteException;

    /**
     * Transaction code 8. The driver may be null and arrives as null on the other side.
     */
    void onDriverLogin(User driver) throws RemoteException;

    void onProfileProposed(String cityName, int profileId) throws RemoteException;

    void onLoginRequired() throws RemoteException;

    void onLocationPermissionDenied() throws RemoteException;

    void onNotice(String message) throws RemoteException;

    /**
     * Transaction code 13. The timeout is passed unchanged as a long.
     */
    void onOrderOffered(Order order, long timeout) throws RemoteException;

    void onNextOrder(Order order, long timeout) throws RemoteException;

    void onAmountChanged(String orderId, double newAmount) throws RemoteException;

    void onDistanceUpdate(String orderId, double distanceKm, int elapsedSeconds) throws RemoteException;

    /**
     * Transaction code 17, the last one the stub dispatches.
     */
    void onPaymentDone(String orderId, double amount, String paymentType) throws RemoteException;
}
