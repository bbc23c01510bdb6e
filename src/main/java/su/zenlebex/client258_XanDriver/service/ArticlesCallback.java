package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client258_XanDriver.model.Article;

public interface ArticlesCallback extends IInterface {
    /**
     * Binder stub for article callbacks. DESCRIPTOR and the transaction codes must match the other
     * side exactly, so the descriptor string must not follow renames of this interface.
     */
    abstract class Stub extends Binder implements ArticlesCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatArticlesCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ArticlesCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A caller in the same process gets the local object directly. Any other binder is
            // wrapped in a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ArticlesCallback)) {
                return new Proxy(iBinder);
            }
            return (ArticlesCallback) queryLocalInterface;
        }

        public static ArticlesCallback getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface(DESCRIPTOR);
                    onArticlesReceived(parcel.createTypedArrayList(Article.CREATOR));
                    parcel2.writeNoException();
                    return true;
                case 2:
                    parcel.enforceInterface(DESCRIPTOR);
                    // A leading int marks a null article: 0 means null, anything else means an
                    // Article follows. This must match the proxy's writeInt.
                    onArticleReceived(parcel.readInt() != 0 ? Article.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                // This value is IBinder.INTERFACE_TRANSACTION. The reply carries the descriptor so
                // callers can check the interface.
                case 1598968902:
                    parcel2.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        private static class Proxy implements ArticlesCallback {
            public static ArticlesCallback defaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onArticleReceived(Article article) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (article != null) {
                        obtain.writeInt(1);
                        article.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Flags 0 make a blocking call. If the remote does not handle the code and a
                    // default implementation is set, the call is made on it locally. Otherwise
                    // readException rethrows any exception from the remote side.
                    if (this.remote.transact(2, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onArticleReceived(article);
                } finally {
                    // Both parcels are recycled on every path, including when transact throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void onArticlesReceived(List<Article> list) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeTypedList(list);
                    if (this.remote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onArticlesReceived(list);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    void onArticleReceived(Article article) throws RemoteException;

    void onArticlesReceived(List<Article> list) throws RemoteException;
}
