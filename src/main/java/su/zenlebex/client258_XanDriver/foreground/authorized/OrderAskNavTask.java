package su.zenlebex.client258_XanDriver.foreground.authorized;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Objects;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;

/**
 * Opens the order question screen for an order from onOrderOffered. The mode here is always 1,
 * while onServiceReady passes the pending order's own mode.
 */
class OrderAskNavTask implements Runnable {
    final ServiceCallback callback;
    final Order order;
    final long timestamp;

    OrderAskNavTask(ServiceCallback callback, Order order, long timestamp) {
        this.callback = callback;
        this.order = order;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 1);
        bundle.putParcelable("order", order);
        bundle.putLong("timeoutTimestamp", timestamp);
        // findNavController throws IllegalStateException when no NavController is found, and that
        // is ignored. A null primary fragment means there is nothing to navigate, so the task
        // returns.
        try {
            Fragment fragment = callback.fragment.getChildFragmentManager().getPrimaryNavigationFragment();
            if (fragment == null) {
                return;
            }
            NavHostFragment.findNavController(Objects.requireNonNull(fragment)).navigate(R.id.orderAskFragment, bundle, NavOptionsHelper.defaultNavOptions());
        } catch (IllegalStateException ignored) {
        }
    }
}
