/*
 * Hands out a snapshot of the callbacks in a RemoteCallbackList while holding a ReentrantLock. The
 * lock is held from getBroadcastItems until finishBroadcast, so one broadcast runs at a time. The
 * same thread must make both calls, because finishBroadcast does nothing on a thread that does not
 * hold the lock. A thread that cannot get the lock within one second receives an empty list.
 */
package su.zenlebex.client258_XanDriver.service;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

// RemoteCallbackList broadcast guarded by a lock so only one broadcast runs at a time
public class CallbackBroadcaster<T extends IInterface> {

    /**
     * Public field, so callers register and unregister callbacks on it directly.
     */
    public RemoteCallbackList<T> callbacks;

    final private Lock broadcastLock;

    public CallbackBroadcaster() {
        callbacks = new RemoteCallbackList<>();
        broadcastLock = new ReentrantLock();
    }

    /**
     * Returns the callback count, or 0 if the lock was not taken or beginBroadcast threw. In the
     * throwing case the broadcast is finished and the lock released here, so the caller just gets
     * an empty list.
     */
    private int startBroadcast() {
        if (!tryLockBroadcast()) {
            CrashlyticsLogger.logDebug("SkatBroadcast", "Ignoring locked broadcast");
            return 0;
        }
        try {
            return callbacks.beginBroadcast();
        } catch (final Exception ee) {
            ee.printStackTrace();
            CrashlyticsLogger.logWarning("SkatBroadcast", "Broadcast already active");
            finishBroadcast();
            unlockBroadcast();
        }
        return 0;
    }

    /**
     * Waits at most one second for the lock, and an interrupt counts as a failed attempt.
     */
    private boolean tryLockBroadcast() {
        boolean success = false;
        try {
            success = broadcastLock.tryLock(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // nothing to do
        }
        if (!success) {
            new Exception("Can not lock broadcast").printStackTrace();
        }

        return success;
    }

    /**
     * IllegalMonitorStateException, thrown when this thread holds no lock, is swallowed without
     * logging.
     */
    private void unlockBroadcast() {
        try {
            broadcastLock.unlock();
        } catch (IllegalMonitorStateException ignored) {
        } catch (Exception ee) {
            CrashlyticsLogger.logWarning("SkatBroadcast", "Unlock broadcast failed");
        }
    }

    /**
     * The cast depends on the constructor creating a ReentrantLock. The lock is released in
     * finally even if finishBroadcast throws.
     */
    public void finishBroadcast() {
        if (!((ReentrantLock) broadcastLock).isHeldByCurrentThread()) {
            CrashlyticsLogger.logDebug("SkatBroadcast", "Finish without held broadcast lock");
            return;
        }
        try {
            callbacks.finishBroadcast();
        } catch (IllegalStateException ee) {
            CrashlyticsLogger.logWarning("SkatBroadcast", "Broadcast finish failed");
            ee.printStackTrace();
        } finally {
            unlockBroadcast();
        }
    }

    /**
     * The lock stays held even when the list is empty, so every call must be followed by
     * finishBroadcast on the same thread.
     */
    public ArrayList<T> getBroadcastItems() {
        int count = startBroadcast();
        ArrayList<T> out = new ArrayList<T>();
        for (int ii = 0; ii < count; ii++) {
            try {
                // A NullPointerException skips that slot instead of aborting the whole snapshot.
                out.add(callbacks.getBroadcastItem(ii));
            } catch (NullPointerException npe) {
                // callback is null
                npe.printStackTrace();
            }
        }

        return out;
    }

    public boolean hasRegisteredCallbacks() {
        return (callbacks.getRegisteredCallbackCount()>0);
    }
}
