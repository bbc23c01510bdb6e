package su.zenlebex.client258_XanDriver.foreground.authorized;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;

/**
 * Opens the permissions screen after onLocationPermissionDenied, using the navController inherited from BaseFragment.
 */
class PermissionsNavTask implements Runnable {
    final ServiceCallback callback;

    PermissionsNavTask(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.fragment.navController.navigate(R.id.permissionsFragment, null, NavOptionsHelper.defaultNavOptions());
    }
}
