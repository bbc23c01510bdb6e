/*
 * Single-method contract for receiving a parsed SkatCommand.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.RemoteException;

import su.zenlebex.client258_XanDriver.model.SkatCommand;

public interface SkatCommandListener {
    void onCommand(SkatCommand command) throws RemoteException;
}
