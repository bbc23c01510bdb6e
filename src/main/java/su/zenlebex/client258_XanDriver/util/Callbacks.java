/*
 * Keeps at most one broadcast receiver per context for connectivity and power-save changes, in a
 * static map shared by all callers. register replaces any receiver the context already had, and
 * unregister removes and unregisters it. Both methods lock on the class, so the map and the system
 * registrations stay in step.
 */
package su.zenlebex.client258_XanDriver.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a listener when the network state or the power save mode changes.
 */
public class Callbacks {

    public interface ChangeListener {
        void onNetworkChanged();
    }

    /**
     * Keyed by the registering context, because that same context must unregister the receiver.
     */
    private static final Map<Context, BroadcastReceiver> receivers = new HashMap<>();

    public static synchronized void register(Context context, final ChangeListener listener) {
        // Registering the same context again first drops its old receiver, so one context never
        // produces duplicate calls.
        unregister(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Both the connectivity broadcast and the power-save broadcast end up in
                // onNetworkChanged.
                listener.onNetworkChanged();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        context.registerReceiver(receiver, filter);
        receivers.put(context, receiver);
    }

    public static synchronized void unregister(Context context) {
        BroadcastReceiver receiver = receivers.remove(context);
        // A context with nothing registered is ignored.
        if (receiver != null)
            context.unregisterReceiver(receiver);
    }

    public static boolean isPowerSaveMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // False when the system returns no PowerManager.
        return pm != null && pm.isPowerSaveMode();
    }
}
