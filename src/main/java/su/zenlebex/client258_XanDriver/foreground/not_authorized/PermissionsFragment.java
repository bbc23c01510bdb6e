/*
 * Asks for runtime permissions one at a time: it shows an explanation layout for the first missing
 * permission and requests that permission when okay is tapped. Every onStart runs
 * checkPermissions. That method either shows the explanation for the first ungranted entry of
 * requiredPermissions or pops the back stack once all are granted. A granted result also pops the
 * back stack, while a denial or the cancel button finishes the host activity. currentPermission
 * survives recreation through the instance state, so onCreateView can redraw the same explanation.
 * allPermissionsGranted runs the same check statically against the application context.
 */
package su.zenlebex.client258_XanDriver.foreground.not_authorized;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;

public class PermissionsFragment extends BaseFragment {

    /**
     * Order matters, because checkPermissions acts on the first missing entry, so fine location is
     * asked for before background location. The list is built once at class load through an
     * anonymous ArrayList subclass.
     */
    private static final List<String> requiredPermissions = new ArrayList<String>() {
        {
            add(Manifest.permission.ACCESS_FINE_LOCATION);

            // ACCESS_BACKGROUND_LOCATION exists only from API 29, so the list holds three entries
            // below 29 and four from 29 up.
            if (Build.VERSION.SDK_INT >= 29) {
                add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            add(Manifest.permission.READ_EXTERNAL_STORAGE);
            add(Manifest.permission.READ_PHONE_STATE);
        }
    };

    /**
     * The permission whose explanation is on screen, which is also the one the okay button
     * requests; it is null until checkPermissions or a restore sets it.
     */
    private String currentPermission;
    private View rootView;
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Stops at the first ungranted entry; returns true only when every entry is granted. Using
     * App.getAppContext lets it run without a fragment instance.
     */
    public static boolean allPermissionsGranted() {
        for (String permission: requiredPermissions) {
            boolean isGranted = (ContextCompat.checkSelfPermission(App.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED);
            if (!isGranted) {
                return false;
            }
        }

        return true;
    }

    /**
     * Handles one permission per pass: the launcher callback leaves this screen either way, so
     * this pass never reaches a second missing permission.
     */
    public void checkPermissions() {
        for (String permission: requiredPermissions) {
            boolean isGranted = (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED);
            if (!isGranted) {
                showPermissionDialog(permission);
                return;
            }
        }

        // Reached only when every entry is granted, including on an onStart after the system
        // dialog closes.
        navController.popBackStack();
    }

    public void showPermissionDialog(String permission) {
        // 0 marks "no layout" because resource IDs are never 0; a permission outside the switch
        // returns early and leaves both the content and currentPermission unchanged.
        int contentRes = 0;

        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            // Both location permissions share one explanation layout.
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                contentRes = R.layout.fragment_permissions_dialog_location;
                break;

            case Manifest.permission.READ_EXTERNAL_STORAGE:
                contentRes = R.layout.fragment_permissions_dialog_disk;
                break;

            case Manifest.permission.READ_PHONE_STATE:
                contentRes = R.layout.fragment_permissions_dialog_calls;
                break;
        }

        if (contentRes == 0) {
            return;
        }

        FrameLayout permissionsContent = rootView.findViewById(R.id.permissionsContent);
        // Cleared first so only one explanation is ever inflated into the container.
        permissionsContent.removeAllViews();
        LayoutInflater.from(getContext()).inflate(contentRes, permissionsContent, true);

        // Set only after a layout was inflated, so the okay button requests the permission now
        // being explained.
        this.currentPermission = permission;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                // Denial finishes the whole host activity instead of returning to the previous
                // screen.
                if (!granted) {
                    requireActivity().finish();
                } else {
                    navController.popBackStack();
                }
            }
        });

        // A fresh creation has no saved permission to restore.
        if (savedInstanceState == null) {
            return;
        }

        currentPermission = savedInstanceState.getString("currentPermission", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_permissions, container, false);

        Button okayButton = rootView.findViewById(R.id.okButton);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer arrives in the callback registered in onCreate.
                permissionLauncher.launch(currentPermission);
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().finish();
            }
        });

        // After recreation this redraws the saved explanation; onStart then runs checkPermissions
        // and replaces it if a different permission is now the first one missing.
        if (currentPermission != null) {
            showPermissionDialog(currentPermission);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back in onCreate under the same key.
        outState.putString("currentPermission", currentPermission);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-checking on each start also covers a return from the system dialog or from settings
        // with changed grants.
        checkPermissions();
    }
}
