/*
 * Declares chat events the UI receives: a changed channel, a new message object, or a system
 * message identified only by channel and message id strings. A listener extends the nested Stub
 * and is passed to registerChatListener and unregisterChatListener.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;

public interface SkatChatCallback extends IInterface {
    /**
     * Local binder stub: the service runs in the app's process, so asInterface returns the object
     * itself and calls are plain method calls.
     */
    abstract class Stub extends Binder implements SkatChatCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client258_XanDriver.service.ISkatChatCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatChatCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            return (SkatChatCallback) iBinder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    void onChannelChanged(ChatChannel channel) throws RemoteException;

    /**
     * Passes ids as strings rather than objects; the receiver resolves them itself, for example
     * via getChannelByName.
     */
    void onSystemMessage(String channelId, String messageId) throws RemoteException;

    void onMessageReceived(ChatMessage message) throws RemoteException;
}
