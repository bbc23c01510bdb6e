/*
 * Carries articles over Binder IPC to a callback that may live in this process or another one. A
 * caller gets an ArticlesCallback through Stub.asInterface. In the same process that is the Stub
 * itself; otherwise it is a Proxy that writes each call into a Parcel and transacts it on the
 * remote binder. On the receiving side, Stub.onTransact reads the Parcel by transaction code (1
 * for a list, 2 for a single article that may be null) and calls the abstract callback methods.
 * Both sides must write and check the same descriptor token.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client258_XanDriver.model.Article;

public interface ArticlesCallback extends IInterface {
    abstract class Stub extends Binder implements ArticlesCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatArticlesCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local object that implements this interface is returned
         * directly, so same-process calls skip parceling. Anything else is wrapped in a Proxy.
         */
        public static ArticlesCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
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

        /**
         * Code 1 reads a typed list. Code 2 reads a presence int and then the article, so this
         * layout must match what the Proxy writes. enforceInterface throws if the caller's token
         * differs from DESCRIPTOR. Unknown codes fall through to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onArticlesReceived(data.createTypedArrayList(Article.CREATOR));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onArticleReceived(data.readInt() != 0 ? Article.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query by writing the descriptor string into the reply.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ArticlesCallback {
            /**
             * Fallback used only when transact returns false. Nothing shown here assigns it, so it
             * stays null unless it is set from outside.
             */
            public static ArticlesCallback defaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Writes 1 followed by the article, or just 0 for null, matching case 2 of onTransact.
             * If transact returns false and a default implementation exists, the call goes to that
             * implementation instead. Otherwise readException rethrows any exception the remote
             * side reported. Both parcels are recycled in finally, even when an exception is
             * thrown.
             */
            public void onArticleReceived(Article article) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (article != null) {
                        data.writeInt(1);
                        article.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.remote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onArticleReceived(article);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same pattern as onArticleReceived, but it uses code 1 and writes a typed list, which
             * onTransact reads back with Article.CREATOR.
             */
            public void onArticlesReceived(List<Article> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeTypedList(list);
                    if (this.remote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onArticlesReceived(list);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onArticleReceived(Article article) throws RemoteException;

    void onArticlesReceived(List<Article> list) throws RemoteException;
}
