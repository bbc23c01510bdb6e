/*
 * Start-up router that runs each time the fragment resumes. It checks in order: privacy
 * acceptance, saved server settings, granted permissions and overlay permission. It navigates to
 * the first screen still needed, otherwise to the status panel. Notification channels are created
 * and the push token is sent only after privacy is accepted, before the remaining checks.
 */
package su.zenlebex.client258_XanDriver.foreground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.not_authorized.PermissionsFragment;
import su.zenlebex.client258_XanDriver.push.FCMessagingService;
import su.zenlebex.client258_XanDriver.service.overlay.OverlayManager;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.DeviceUtils;
import su.zenlebex.client258_XanDriver.util.NotificationChannels;

public class LoaderFragment extends BaseFragment {

    View rootView;

    protected boolean isPrivacyAccepted() {
        return prefs.getBoolean("privacyAccepted", false);
    }

    /**
     * All four of mainServer, mainPort, login and password must be non-empty; the first empty one
     * makes the result false.
     */
    protected boolean isServerConfigured() {
        if (CommonUtils.isEmpty(prefs.getString("mainServer", ""))) {
            return false;
        } else
        if (CommonUtils.isEmpty(prefs.getString("mainPort", ""))) {
            return false;
        } else
        if (CommonUtils.isEmpty(prefs.getString("login", ""))) {
            return false;
        } else
        if (CommonUtils.isEmpty(prefs.getString("password", ""))) {
            return false;
        }

        return true;
    }

    protected void routeToNextScreen() {
        // Privacy is checked first, so nothing else happens until it is accepted, including the
        // push-token upload.
        if (!isPrivacyAccepted()) {
            navController.navigate(R.id.action_loaderFragment_to_privacyFragment);
            return;
        }

        NotificationChannels.createNotificationChannels(getContext(), getParentFragmentManager());

        try {
            // A NullPointerException from sending the token is logged and routing continues.
            FCMessagingService.sendPushToken();
        } catch (NullPointerException ignored) {
            CrashlyticsLogger.logError("LoaderFragment", "Fcm push token is not sent");
        }

        if (!isServerConfigured()) {
            navController.navigate(R.id.action_loaderFragment_to_welcomeFragment);
            return;
        }

        if (!PermissionsFragment.allPermissionsGranted()) {
            navController.navigate(R.id.action_loaderFragment_to_permissionsFragment);
            return;
        }

        // Skipped entirely once overlay_do_not_ask is true. Otherwise two cases go to the overlay
        // screen: a device where DeviceUtils.isMiui holds but its overlay permission is missing,
        // and any device for which OverlayManager returns a permission intent.
        if(!prefs.getBoolean("overlay_do_not_ask", false)) {

            if (DeviceUtils.isMiui() && !DeviceUtils.hasMiuiOverlayPermission(requireContext())) {
                CrashlyticsLogger.logInfo("LoaderFragment", "MiUi device: Screen Overlay Not allowed");
                navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);
                return;
            } else if (OverlayManager.overlayPermissionIntent(getContext()) != null) {
                CrashlyticsLogger.logInfo("LoaderFragment", "SDK_INT > 23: Screen Overlay Not allowed");
                navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);
                return;
            }
        }

        // Only this final path goes through runOnActivity and navigateTo instead of navController,
        // and only it hides the activity's loading indicator.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                navigateTo(R.id.action_loaderFragment_to_statusPanelFragment);
            }
        });
        hideActivityLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_loader, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Routing on every resume repeats all checks whenever this fragment becomes visible again.
        routeToNextScreen();
    }
}
