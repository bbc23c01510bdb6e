/*
 * Sends the user to a system settings screen for the draw-over-other-apps permission and then
 * leaves this screen. onCreate registers an activity-result launcher that is shared with the okay
 * button. When that settings screen returns, the launcher's callback pops the back stack. The okay
 * button uses a MIUI-specific intent when the device is MIUI and lacks MIUI's own overlay grant;
 * otherwise it uses the intent from OverlayManager. If the chosen screen cannot be found, it
 * retries with the standard intent. The cancel button stores an opt-out flag in shared preferences
 * before leaving. One block of the layout is hidden on API levels up to Q.
 */
package su.zenlebex.client258_XanDriver.foreground.not_authorized;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.annotation.Nullable;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.service.overlay.OverlayManager;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.DeviceUtils;

/**
 * Screen shown before the credentials screen to ask for the draw-over-other-apps permission. Both
 * buttons lead on to popBackStack, so the permission is never required to continue.
 */
public class OverlayPermissionFragment extends BaseFragment {

    View rootView;
    /**
     * Registered in onCreate because AndroidX launchers must be registered before the fragment
     * reaches STARTED; the okay button launches it later.
     */
    ActivityResultLauncher<Intent> overlayLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overlayLauncher = registerForActivityResult(new StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // The result code is never read, so the screen is left whether or not the
                // permission was granted.
                navController.popBackStack();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_overlay_permission, container, false);

        Button okayButton = rootView.findViewById(R.id.okButton);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = requireContext();
                Intent intent = null;

                // A MIUI device that already passes its own overlay check falls through to the
                // standard branch rather than stopping here.
                if (DeviceUtils.isMiui() && ! DeviceUtils.hasMiuiOverlayPermission(context)) {
                    CrashlyticsLogger.logInfo("OverlayPermissionFragment", "MiUi device: Screen Overlay request");
                    intent = DeviceUtils.miuiOverlayIntent(context, context.getPackageName());
                } else if (OverlayManager.overlayPermissionIntent(context) != null) {
                    CrashlyticsLogger.logInfo("OverlayPermissionFragment", "SDK_INT > 23: Screen Overlay request");
                    intent = OverlayManager.overlayPermissionIntent(context);
                }

                if (intent != null) {
                    try {
                        // launch throws ActivityNotFoundException when no installed activity
                        // handles the intent.
                        overlayLauncher.launch(intent);
                    } catch (ActivityNotFoundException e) {
                        CrashlyticsLogger.logWarning("OverlayPermissionFragment", "ActivityNotFoundException: " + e.toString());
                        // The MIUI screen may be absent on some builds, so this falls back to the
                        // standard intent. If that screen is missing too, the click does nothing.
                        intent = OverlayManager.overlayPermissionIntent(context);
                        // When the first attempt already used the standard intent, this repeats
                        // the same launch, and a second failure is only logged.
                        if (intent != null) {
                            try {
                                overlayLauncher.launch(intent);
                            } catch (ActivityNotFoundException e2) {
                                CrashlyticsLogger.logWarning("OverlayPermissionFragment", "ActivityNotFoundException: " + e2.toString());
                            }
                        }
                    }
                }
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the flag is stored before navigation; the lint
                // warning that prefers apply() is suppressed above.
                prefs.edit().putBoolean("overlay_do_not_ask", true).commit();
                navController.popBackStack();
            }
        });

        // Build.VERSION_CODES.Q is API 29, so the androidSdk30 block is shown only on API 30 and
        // above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            LinearLayout androidR = rootView.findViewById(R.id.androidSdk30);
            androidR.setVisibility(View.GONE);
        }

        return rootView;
    }
}
